package com.shopify.banking.foundation.nativescreen

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Host-driven navigation bridge handed into native Compose screens
 * via [LocalNativeScreenNavigator]. Screens read it from a Composable
 * with `LocalNativeScreenNavigator.current` and call its suspend /
 * callback methods to push, replace, pop, or hand a result back.
 * Parameters and results are passed to the host as JSON strings.
 */
public class NativeScreenNavigator {

    /** Host callback invoked by [navigate]. */
    public var onNavigate: ((screenName: String, paramsJson: String) -> Unit)? = null

    /** Host callback invoked by [replace]. */
    public var onReplace: ((screenName: String, paramsJson: String) -> Unit)? = null

    /** Host callback invoked by [navigateAndPop]. */
    public var onNavigateAndPop: ((screenName: String, paramsJson: String) -> Unit)? = null

    /** Host callback invoked by [pop]. */
    public var onPop: (() -> Unit)? = null

    /** Host callback invoked by [popToTop]. */
    public var onPopToTop: (() -> Unit)? = null

    /** Host callback invoked by [navigateForResult]. */
    public var onNavigateForResult: ((requestId: String, screenName: String, paramsJson: String) -> Unit)? =
        null

    /** Host callback invoked by [finish]. */
    public var onFinishWithResult: ((resultJson: String) -> Unit)? = null

    /** Host callback invoked by [trackSheetDismiss]. */
    public var onSheetDismiss: ((componentId: String) -> Unit)? = null

    /**
     * Keyed by request id. Entries leave only through resolve or cancelAll, not when
     * navigateForResult returns.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Any?>>()
    private val counter = AtomicInteger(0)

    /** Pushes another screen onto the host stack. */
    public fun navigate(name: String, params: Map<String, Any?> = emptyMap()) {
        onNavigate?.invoke(name, encode(params))
    }

    /** Replaces the current screen on the active navigation stack. */
    public fun replace(name: String, params: Map<String, Any?> = emptyMap()) {
        onReplace?.invoke(name, encode(params))
    }

    /** Navigates to [name] and removes the current screen in a single step. */
    public fun navigateAndPop(name: String, params: Map<String, Any?> = emptyMap()) {
        onNavigateAndPop?.invoke(name, encode(params))
    }

    /** Pops the current screen and returns to the previous screen on the stack. */
    public fun pop() { onPop?.invoke() }

    /** Pops back to the root screen of the active navigation stack. */
    public fun popToTop() { onPopToTop?.invoke() }

    /** Tells the host that [name] was dismissed without going through [pop]. */
    public fun trackSheetDismiss(name: String) { onSheetDismiss?.invoke(name) }

    /**
     * Pushes [name] with [params] onto the host stack and suspends
     * until the request is resolved. Resolves to `null` when the request
     * fails or is cancelled.
     */
    public suspend fun navigateForResult(
        name: String,
        params: Map<String, Any?> = emptyMap(),
    ): Any? {
        // Ids are unique only within this navigator instance, for example ns-1, ns-2.
        val requestId = "ns-${counter.incrementAndGet()}"
        val deferred = CompletableDeferred<Any?>()
        // Stored before invoking the host so a synchronous resolve finds it. If
        // onNavigateForResult is null, this suspends until cancelAll or a resolve for this id.
        pending[requestId] = deferred
        onNavigateForResult?.invoke(requestId, name, encode(params))
        return deferred.await()
    }

    /** Hands [result] back to the host as JSON. */
    public fun finish(result: Any?) {
        onFinishWithResult?.invoke(encode(result))
    }

    /**
     * Resolves a pending `navigateForResult` request. A non-empty [error]
     * completes it with `null`.
     */
    public fun resolve(requestId: String, resultJson: String, error: String?) {
        val deferred = pending.remove(requestId) ?: return
        // A null error and an empty error both count as success.
        if (!error.isNullOrEmpty()) {
            deferred.complete(null)
            return
        }
        // Unparseable resultJson also yields null, so a null result cannot tell a failure from an
        // explicit JSON null.
        deferred.complete(decode(resultJson))
    }

    /**
     * Completes every still-pending `navigateForResult` with `null` so
     * suspend callers don't hang forever.
     */
    public fun cancelAll() {
        // Each entry is removed as it is taken, so one registered meanwhile is never dropped
        // uncompleted. A resolve racing this finds no entry, and completing an already completed
        // deferred has no effect.
        val toCancel = pending.keys.toList().mapNotNull { pending.remove(it) }
        for (deferred in toCancel) {
            deferred.complete(null)
        }
    }

    private fun encode(value: Any?): String {
        // Null is sent as the JSON literal null, never as an empty string.
        if (value == null) return "null"
        // Other objects are sent as their quoted toString(). Examples: 3 -> 3, true -> true, "a"
        // -> "\"a\"".
        return when (value) {
            is Map<*, *> -> if (value.isEmpty()) "{}" else JSONObject(value).toString()
            is List<*> -> if (value.isEmpty()) "[]" else JSONArray(value).toString()
            is String -> JSONObject.quote(value)
            is Number, is Boolean -> value.toString()
            else -> JSONObject.quote(value.toString())
        }
    }

    private fun decode(json: String): Any? {
        return try {
            // Only the first JSON value is read. Objects and arrays are converted recursively into
            // Map and List.
            when (val parsed = JSONTokener(json).nextValue()) {
                JSONObject.NULL -> null
                is JSONObject -> parsed.toMap()
                is JSONArray -> parsed.toList()
                else -> parsed
            }
        } catch (_: Exception) {
            null
        }
    }
}

// JSON helpers used by the navigator to turn parsed JSON back into native values.

/**
 * Compose CompositionLocal carrying the current [NativeScreenNavigator].
 * Reading it without a provided value throws.
 */
public val LocalNativeScreenNavigator: ProvidableCompositionLocal<NativeScreenNavigator> =
    staticCompositionLocalOf {
        // There is no default navigator, so a screen composed without a provided value fails fast.
        error("LocalNativeScreenNavigator not provided")
    }

internal fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, unwrapJson(opt(key)))
    }
}

internal fun JSONArray.toList(): List<Any?> = buildList {
    for (i in 0 until length()) {
        add(unwrapJson(opt(i)))
    }
}

/**
 * JSONObject.NULL becomes Kotlin null, so decoded values never contain the org.json null sentinel.
 */
private fun unwrapJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> value.toList()
    else -> value
}
