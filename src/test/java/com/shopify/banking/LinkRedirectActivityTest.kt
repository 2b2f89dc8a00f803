/*
 * Checks under Robolectric that launching LinkRedirectActivity with a browsable view intent starts
 * MainActivity with the same action, data, category and extras, adds the new-task and clear-top
 * flags, and then finishes the redirect activity.
 */
package com.shopify.banking

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkRedirectActivityTest {
    @Test
    fun forwardsTheLinkToMainActivityAndFinishes() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("balance://accounts/42"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .putExtra("source", "email")
        // setup() runs the activity through create, start and resume, so any forwarding done in
        // those callbacks has already happened when the checks below run.
        val activity = Robolectric.buildActivity(LinkRedirectActivity::class.java, link).setup().get()

        val forwarded = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals(Intent.ACTION_VIEW, forwarded.action)
        assertEquals(Uri.parse("balance://accounts/42"), forwarded.data)
        assertTrue(forwarded.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("email", forwarded.getStringExtra("source"))
        // The whole flag set is compared, so adding any other flag when forwarding would fail this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, forwarded.flags)
        assertTrue(activity.isFinishing)
    }
}
