/*
 * Checks that pausing the React host, advancing the main looper clock and resuming recreates the
 * activity only when more than ten minutes have passed, and never while the module is marked as
 * authenticating. Recreation is detected by the activity controller holding a different activity
 * instance after resume.
 */
package com.shopify.banking.modules

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundModuleTest {
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())
  private val controller = Robolectric.buildActivity(Activity::class.java).setup()
  /**
   * The module is added to the context's module list and then fetched back by name, so the test
   * works on the instance the context returns.
   */
  private val module = js.appModule<BackgroundNativeModule>("BackgroundModule").also { js.modules += it }
    .let { js.getNativeModule("BackgroundModule") as BackgroundNativeModule }

  /** The app goes to the background for [duration] and comes back; true when the activity was recreated. */
  private fun backgroundFor(duration: Duration): Boolean {
    val activity = controller.get()
    js.onHostResume(activity)
    js.onHostPause()
    // The time in the background is simulated by advancing the main looper's clock rather than by
    // sleeping.
    shadowOf(Looper.getMainLooper()).idleFor(duration)
    js.onHostResume(activity)
    // Idling runs any recreation posted during resume before the instances are compared.
    shadowOf(Looper.getMainLooper()).idle()
    return controller.get() !== activity
  }

  @Test
  fun resumeAfterMoreThanTenMinutesInTheBackgroundRecreatesTheActivity() {
    assertFalse(backgroundFor(Duration.ofMinutes(9)))
    // Nine minutes stays under the limit; ten minutes and one second is just over it.
    assertTrue(backgroundFor(Duration.ofMinutes(10).plusSeconds(1)))
  }

  @Test
  fun aSignInInProgressIsNotRecreated() {
    module.setAuthenticating(true)
    // Thirty minutes is far past the limit, so only the authenticating flag can prevent the
    // recreation here.
    assertFalse(backgroundFor(Duration.ofMinutes(30)))
    module.setAuthenticating(false)
    assertTrue(backgroundFor(Duration.ofMinutes(30)))
  }
}
