// Stand-in for Stripe's push provisioning SDK (com.stripe.android.pushProvisioning, not served by
// Maven Central): receives the ephemeral key JSON from a PushProvisioningEphemeralKeyProvider.
package com.stripe.android.pushProvisioning

interface EphemeralKeyUpdateListener {
    fun onKeyUpdate(keyJson: String)
}
