@file:JvmName("KeystoreWrapperKt")

package com.shopify.reactnative.shopify_identity.crypto

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Returns the created WritableMap with current state of the object
 * @param values List<Pair<String, *>>
 * @return WritableMap
 */
fun writableMapOf(vararg values: Pair<String, *>): WritableMap {
    val newMap = Arguments.createMap()

    // A repeated key keeps the later value. Long, Float or any other type throws
    // IllegalArgumentException, and the partly built map is discarded.
    values.forEach { (key, value) ->
        when (value) {
            null -> newMap.putNull(key)
            is Boolean -> newMap.putBoolean(key, value)
            is Double -> newMap.putDouble(key, value)
            is Int -> newMap.putInt(key, value)
            is String -> newMap.putString(key, value)
            is WritableMap -> newMap.putMap(key, value)
            is WritableArray -> newMap.putArray(key, value)
            else -> throw IllegalArgumentException("Unsupported value type ${value::class.java.name} for key [$key]")
        }
    }
    return newMap
}
