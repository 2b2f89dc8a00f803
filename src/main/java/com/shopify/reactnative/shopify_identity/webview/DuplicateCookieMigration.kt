package com.shopify.reactnative.shopify_identity.webview

import android.content.SharedPreferences

/**
 * Clears all WebView cookies once and records in the preferences that this was done.
 */
internal class DuplicateCookieMigration(
  private val cookieSyncer: WebviewCookieSyncer,
  private val preferences: SharedPreferences,
) {
  companion object {
    private const val MIGRATION_KEY = "duplicate_cookie_migration_done"
  }

  suspend fun migrateIfNeeded() {
    if (preferences.getBoolean(MIGRATION_KEY, false)) return

    cookieSyncer.clearAllCookies()
    // The flag is written only after clearAllCookies returns, so a clear that throws leaves it
    // unset and the clear is tried again on the next call.
    preferences.edit().putBoolean(MIGRATION_KEY, true).apply()
  }
}
