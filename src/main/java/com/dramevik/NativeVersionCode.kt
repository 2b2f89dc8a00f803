/*
 * Supplies the fixed native version code that TestifyNativeModule.getNativeVersion resolves for
 * JavaScript.
 */
package com.dramevik

@Suppress("unused")
fun getNativeVersionCode(): Int = 5
