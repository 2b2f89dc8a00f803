@file:JvmName("NativeScreenNavigatorKt")

package com.shopify.banking.foundation.nativescreen

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import org.json.JSONArray
import org.json.JSONObject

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
        val k = keys.next()
        put(k, unwrapJson(opt(k)))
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
