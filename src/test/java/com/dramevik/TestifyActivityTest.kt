/*
 * Checks that TestifyActivity hosts ReactNativeTestifyRunner and copies useTestifyServer from its
 * intent into the root component's launch options, defaulting to true without the extra.
 */
package com.dramevik

import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.ReactActivityDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestifyActivityTest {
  /**
   * Builds a fresh activity per intent and reads the delegate's non-public getLaunchOptions
   * through reflection.
   */
  private fun launchOptions(intent: Intent): Bundle {
    val activity = Robolectric.buildActivity(TestifyActivity::class.java, intent).setup().get()
    val delegate = activity.reactActivityDelegate
    assertEquals("ReactNativeTestifyRunner", delegate.mainComponentName)
    // What the delegate hands React Native as the root component's launch options.
    return ReactActivityDelegate::class.java.getDeclaredMethod("getLaunchOptions")
      .apply { isAccessible = true }.invoke(delegate) as Bundle
  }

  @Test
  fun hostsTheRunnerWithTheServerOptionFromItsIntent() {
    val intent = Intent(ApplicationProvider.getApplicationContext(), TestifyActivity::class.java)
    assertTrue(launchOptions(intent).getBoolean("useTestifyServer"))
    // The copied intent keeps its target, so only the false extra differs.
    assertFalse(launchOptions(Intent(intent).putExtra("useTestifyServer", false)).getBoolean("useTestifyServer"))
  }
}
