package com.shopify.testing

import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsSideTest {
  @Test
  fun nativeMapsHoldTheirValuesAndPromisesSettle() {
    val map = Arguments.createMap()
    map.putString("a", "b")
    map.putInt("n", 3)
    map.putArray("list", Arguments.createArray().apply { pushString("x") })
    assertEquals("b", map.getString("a"))
    assertEquals(3, map.getInt("n"))
    assertEquals("x", map.getArray("list")!!.getString(0))
    val context = JsSideContext(ApplicationProvider.getApplicationContext())
    context.emitDeviceEvent("hello", map)
    assertEquals(listOf("hello" to map), context.deviceEvents)
    val result = PromiseResult()
    result.promise.reject("E_X", "boom")
    assertEquals("E_X", result.rejectCode)
  }
}
