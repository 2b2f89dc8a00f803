// Stand-in for Stripe's push provisioning SDK (com.stripe.android.pushProvisioning, not served by
// Maven Central): the provider that hands the SDK an ephemeral key for the card.
package com.stripe.android.pushProvisioning

import android.os.Parcelable

interface PushProvisioningEphemeralKeyProvider : Parcelable {
    fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener)
}
