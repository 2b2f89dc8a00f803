package com.shopify.banking.cards.walletProvisioning.rn

import android.os.Parcel
import android.os.Parcelable
import com.stripe.android.pushProvisioning.EphemeralKeyUpdateListener
import com.stripe.android.pushProvisioning.PushProvisioningEphemeralKeyProvider

/**
 * Hands an ephemeral key that was already obtained elsewhere to the Stripe
 * push provisioning SDK.
 */
internal class EphemeralKeyProvider(private val ephemeralKeyJson: String) :
    PushProvisioningEphemeralKeyProvider {
    override fun createEphemeralKey(
        apiVersion: String,
        keyUpdateListener: EphemeralKeyUpdateListener
    ) {
        // The key JSON is passed in ready-made, so it is delivered as is.
        keyUpdateListener.onKeyUpdate(ephemeralKeyJson)
    }

    /**
     * Reads back the one string that writeToParcel writes. A null from the parcel becomes an empty
     * key string.
     */
    private constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    /**
     * Writes only the key JSON. The private constructor must read the same single field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ephemeralKeyJson)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so Android can rebuild this provider when the Stripe Args carrying it are
     * unparcelled.
     */
    companion object CREATOR : Parcelable.Creator<EphemeralKeyProvider> {
        override fun createFromParcel(parcel: Parcel) = EphemeralKeyProvider(parcel)

        override fun newArray(size: Int) = arrayOfNulls<EphemeralKeyProvider>(size)
    }
}
