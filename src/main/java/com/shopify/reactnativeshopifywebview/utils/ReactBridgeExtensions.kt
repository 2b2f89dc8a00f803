package com.shopify.reactnativeshopifywebview.utils

import com.facebook.react.bridge.ReadableMap

@Throws(LocalParseException::class)
internal fun ReadableMap.requireString(name: String): String {
    // Throws both when the key is absent and when it holds null, so callers never see null.
    return this.getString(name) ?: throw LocalParseException("""Cannot find string value with key ${name}""")
}

// returns the map with the specified name if it exists, otherwise returns null
internal fun ReadableMap.getOptionalMap(name: String): ReadableMap? {
    if (hasKey(name)) {
        // A key that is present but holds null still yields null here.
        return getMap(name)
    }

    return null
}

// returns the string with the specified name if it exists, otherwise returns null
internal fun ReadableMap.getOptionalString(name: String): String? {
    if (hasKey(name)) {
        return getString(name)
    }

    return null
}
