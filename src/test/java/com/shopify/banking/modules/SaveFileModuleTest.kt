/*
 * Checks saveFile. The module starts a create-document activity for result; when the JS-side
 * context delivers that result, the module copies the source file to the chosen Uri and settles
 * the promise. The promise resolves true after a copy, resolves false on cancel, and is rejected
 * when the source file does not exist. The started activity and the settled promise are polled
 * for, so a save handled on another thread is still seen.
 */
package com.shopify.banking.modules

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.shopify.testing.JsSideContext
import com.shopify.testing.appModule
import com.shopify.testing.PromiseResult
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

@RunWith(RobolectricTestRunner::class)
class SaveFileModuleTest {
  @get:Rule val folder = TemporaryFolder()
  private val js = JsSideContext(ApplicationProvider.getApplicationContext())
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = js.appModule<SaveFileNativeModule>("SaveFileModule").also { js.modules += it }
    .let { js.getNativeModule("SaveFileModule") as SaveFileNativeModule }

  init {
    js.onHostResume(activity)
  }

  /** JS calls saveFile; the system save dialog answers with [resultCode] and [chosen]. */
  private fun save(path: String, resultCode: Int, chosen: Uri?): Pair<IntentForResult, PromiseResult> {
    val result = PromiseResult()
    module.saveFile(path, result.promise)
    // The test polls until the module has started the save dialog.
    val dialog = waitFor { shadowOf(activity).nextStartedActivityForResult }
    // The request code is taken from the started request, so the result matches what the module
    // asked for.
    js.onActivityResult(activity, dialog.requestCode, resultCode, Intent().setData(chosen))
    waitFor { result.takeIf { it.settled } }
    return dialog to result
  }

  @Test
  fun saveFileCopiesThePdfByteForByteToThePlaceChosenInTheSaveDialog() {
    // The 256 bytes run from 0 to 255, so any changed, lost or reordered byte makes the arrays
    // differ.
    val pdf = folder.newFile("statement.pdf").apply { writeBytes(ByteArray(256) { it.toByte() }) }
    val chosen = File(folder.root, "Downloads-statement.pdf")

    val (dialog, result) = save(pdf.path, Activity.RESULT_OK, Uri.fromFile(chosen))

    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.action)
    assertEquals("statement.pdf", dialog.intent.getStringExtra(Intent.EXTRA_TITLE))
    assertEquals(true, result.resolved)
    assertArrayEquals(pdf.readBytes(), chosen.readBytes())
  }

  @Test
  fun saveFileResolvesFalseOnCancelAndRejectsOnError() {
    val pdf = folder.newFile("statement.pdf")
    // Cancelling resolves false rather than rejecting.
    assertEquals(false, save(pdf.path, Activity.RESULT_CANCELED, null).second.resolved)

    // The dialog returns OK, but the source file does not exist, so the copy has to fail and the
    // promise is rejected.
    val missing = save(File(folder.root, "missing.pdf").path, Activity.RESULT_OK, Uri.fromFile(File(folder.root, "out.pdf")))
    assertTrue(missing.second.isRejected)
  }

  private fun <T : Any> waitFor(get: () -> T?): T {
    // Up to 500 tries 10 ms apart, about five seconds, before the test fails.
    repeat(500) { get()?.let { return it }; Thread.sleep(10) }
    throw AssertionError("timed out")
  }
}
