// Stand-in for Stripe's push provisioning SDK (com.stripe.android.pushProvisioning, not served by
// Maven Central): starts the provisioning activity for a result with request code 8000. The result
// (RESULT_OK, RESULT_CANCELED or 500 with an error) is the device wallet's.
package com.stripe.android.pushProvisioning

import android.app.Activity
import android.content.Intent

class PushProvisioningActivityStarter(
    private val activity: Activity,
    private val args: Args,
) {
    class Args(
        val cardDescription: String,
        val ephemeralKeyProvider: PushProvisioningEphemeralKeyProvider,
        val testEnv: Boolean,
    )

    /** The error that a result with code 500 carries in its intent. */
    class Error(val code: String, val message: String) {
        companion object {
            const val EXTRA_CODE = "push_provisioning_error_code"
            const val EXTRA_MESSAGE = "push_provisioning_error_message"

            fun fromIntent(intent: Intent): Error? =
                intent.getStringExtra(EXTRA_CODE)?.let { Error(it, intent.getStringExtra(EXTRA_MESSAGE) ?: "") }
        }
    }

    fun startForResult() {
        val intent = Intent(activity, PushProvisioningActivity::class.java)
            .putExtra("card_description", args.cardDescription)
            .putExtra("ephemeral_key_provider", args.ephemeralKeyProvider)
            .putExtra("test_env", args.testEnv)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 8000
    }
}

/** The wallet's provisioning screen; the device wallet sets its result. */
class PushProvisioningActivity : Activity()
