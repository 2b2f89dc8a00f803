/*
 * Holds at most one handler for view-account-numbers analytics; each report builds an event and
 * passes it to that handler, or is dropped when none is set.
 */
package com.shopify.banking.foundation.analytics

object NativeAnalyticsCoordinator {
    @Volatile
    private var viewAccountNumbersHandler: ((ViewAccountNumbersEvent) -> Unit)? = null

    fun setViewAccountNumbersHandler(handler: ((ViewAccountNumbersEvent) -> Unit)?) {
        synchronized(this) {
            viewAccountNumbersHandler = handler
        }
    }

    fun clearViewAccountNumbersHandler(handler: (ViewAccountNumbersEvent) -> Unit) {
        synchronized(this) {
            // Compares by identity, so an older owner cannot clear a newer handler.
            if (viewAccountNumbersHandler === handler) {
                viewAccountNumbersHandler = null
            }
        }
    }

    fun reportViewAccountNumbers(
        durationSeconds: Double,
        status: ViewAccountNumbersStatus,
    ) {
        val handler = viewAccountNumbersHandler ?: return
        // Rounds to two decimals, so 1.236 seconds gives round(123.6) / 100 = 1.24.
        handler(
            ViewAccountNumbersEvent(
                duration = kotlin.math.round(durationSeconds * 100.0) / 100.0,
                status = status,
            ),
        )
    }
}
