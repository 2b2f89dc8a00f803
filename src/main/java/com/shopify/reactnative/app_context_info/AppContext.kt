package com.shopify.reactnative.app_context_info

import android.content.Context

/**
 * The app's build identity, as this package's BuildConfig records it.
 */
class AppContext(context: Context) {
    val buildIdentifier: String = BuildConfig.BUILD_IDENTIFIER

    val buildFlavour: String = BuildConfig.BUILD_FLAVOUR
}
