package com.shopify.banking.designsystem.button

/**
 * Stateful helper that drops calls arriving within [waitMillis] of the
 * previous call.
 */
public class PressDebouncer(private val waitMillis: Long = NeobankButtonDefaults.pressDebounceWaitMillis) {

    /**
     * Null until the first call, so that call always fires.
     */
    private var lastCallMillis: Long? = null

    /**
     * Records [nowMillis] as the last call and fires [action] only if at
     * least [waitMillis] has elapsed since the previous call.
     */
    public fun fire(nowMillis: Long, action: () -> Unit) {
        val last = lastCallMillis
        val shouldFire = !(last != null && nowMillis - last < waitMillis)
        // Also set for dropped calls, so with 750, calls at 0, 500, 1000 fire once.
        lastCallMillis = nowMillis
        if (shouldFire) action()
    }
}
