/*
 * Drives WalletProvisioningModule.present from a fake JS side against a real Robolectric activity.
 * Each call must start Stripe's PushProvisioningActivity for a result, which the test answers
 * through the React context's activity-result path before checking how the promise settles. With a
 * token, a successful provisioning goes on to a TapAndPay tokenize screen, and the promise settles
 * only after that second answer. Failures map to a reject code from the wallet's error extra, or
 * to failed, cancelled or no_activity.
 */
package com.shopify.banking.cards

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.gms.tapandpay.TapAndPay
import com.shopify.banking.cards.walletProvisioning.rn.WalletProvisioningModule
import com.stripe.android.pushProvisioning.PushProvisioningActivity
import com.stripe.android.pushProvisioning.PushProvisioningActivityStarter
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import com.shopify.testing.PromiseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletProvisioningModuleTest {
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())
  private val controller = Robolectric.buildActivity(Activity::class.java).setup()
  private val activity = controller.get()
  /**
   * The module is created, added to the JS side's module list and fetched back by name, so the
   * test calls the instance the context hands out.
   */
  private val module = js.appModule<WalletProvisioningModule>("WalletProvisioningModule").also { js.modules += it }
    .let { js.getNativeModule("WalletProvisioningModule") as WalletProvisioningModule }
  private val card = JavaOnlyMap.of("description", "Balance Card")

  init {
    // Resuming the host gives the context a current activity; once the host is destroyed, present
    // rejects with no_activity, as the second test shows.
    js.onHostResume(activity)
  }

  /** JS calls present; the wallet's screen answers with [resultCode] and [data]. */
  private fun provision(resultCode: Int, data: Intent? = null, token: JavaOnlyMap? = null): PromiseResult {
    val result = PromiseResult()
    module.present("""{"id":"ephkey_1"}""", card, true, token, result.promise)
    // nextStartedActivityForResult removes the started intent from the shadow's queue, so each
    // call to present is checked against its own start.
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(PushProvisioningActivity::class.java.name, started.intent.component!!.className)
    assertEquals("Balance Card", started.intent.getStringExtra("card_description"))
    answer(started.requestCode, resultCode, data)
    return result
  }

  /** The wallet's screen finishes with [resultCode]; the app's window gets the focus back. */
  private fun answer(requestCode: Int, resultCode: Int, data: Intent? = null) {
    // The result arrives while the window has no focus, and focus returns only after the looper
    // has run, in the order a return from another screen takes.
    controller.windowFocusChanged(false)
    js.onActivityResult(activity, requestCode, resultCode, data)
    shadowOf(Looper.getMainLooper()).idle()
    controller.windowFocusChanged(true)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun presentProvisionsTheCardAndTokenizesWhenGivenAToken() {
    val provisioned = provision(Activity.RESULT_OK)
    assertTrue(provisioned.settled)
    assertFalse(provisioned.isRejected)

    val token = JavaOnlyMap.of("id", "tok_1", "serviceProvider", 3, "network", 4)
    val tokenized = provision(Activity.RESULT_OK, token = token)
    // Not settled yet: with a token, the first OK starts the tokenize screen and the promise waits
    // for that answer.
    assertFalse(tokenized.settled)
    val tokenize = shadowOf(activity).nextStartedActivityForResult
    assertEquals(TapAndPay.ACTION_TOKENIZE, tokenize.intent.action)
    assertEquals("tok_1", tokenize.intent.getStringExtra("token_reference_id"))
    answer(tokenize.requestCode, Activity.RESULT_OK)
    assertTrue(tokenized.settled)
    assertFalse(tokenized.isRejected)
  }

  @Test
  fun presentRejectsWithTheWalletsCodes() {
    // A code is only read from this extra on a failing result.
    val error = Intent()
      .putExtra(PushProvisioningActivityStarter.Error.EXTRA_CODE, "TAP_AND_PAY_UNAVAILABLE")
      .putExtra(PushProvisioningActivityStarter.Error.EXTRA_MESSAGE, "No wallet")
    // 500 is neither OK nor cancelled; with the error extra its code becomes the reject code, and
    // without one the code is failed.
    assertEquals("TAP_AND_PAY_UNAVAILABLE", provision(500, error).rejectCode)
    assertEquals("failed", provision(500).rejectCode)
    assertEquals("cancelled", provision(Activity.RESULT_CANCELED).rejectCode)

    val token = JavaOnlyMap.of("id", "tok_1", "serviceProvider", 3, "network", 4)
    val declined = provision(Activity.RESULT_OK, token = token)
    // 7 is a result code other than OK on the tokenize screen, which rejects the promise with
    // failed.
    answer(shadowOf(activity).nextStartedActivityForResult.requestCode, 7)
    assertEquals("failed", declined.rejectCode)

    // Destroying the host leaves the context without a current activity for the next call.
    js.onHostDestroy()
    val noActivity = PromiseResult()
    module.present("{}", card, false, null, noActivity.promise)
    assertEquals("no_activity", noActivity.rejectCode)
  }
}
