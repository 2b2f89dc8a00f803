/*
 * Haptic kinds with fixed integer codes. fromInt looks a code up in a map built once from the
 * entries: 5 returns InventoryBarcodeScanned, and 6 returns null.
 */
package com.shopify.reactnativepolaris.hapticFeedback

enum class Vibration(val integerType: Int) {
    // Integer values accepted by requestHapticFeedback
    NotificationSuccess(0),
    NotificationError(1),
    Selection(2),
    ScrubTick(3),
    ScrubEdge(4),
    InventoryBarcodeScanned(5);

    companion object {
        private val mapping: Map<Int, Vibration> = entries.associateBy(Vibration::integerType)

        fun fromInt(integer: Int): Vibration? {
            return mapping[integer]
        }
    }
}
