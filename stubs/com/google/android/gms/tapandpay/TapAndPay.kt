// Stand-in for Google's TapAndPay (com.google.android.gms.tapandpay, not served by Maven Central),
// which WalletProvisioningModule reaches by reflection: `TapAndPay.getClient(activity).tokenize(...)`
// starts the wallet's tokenize activity for a result with the given request code.
package com.google.android.gms.tapandpay

import android.app.Activity
import android.content.Intent

object TapAndPay {
    const val ACTION_TOKENIZE = "com.google.android.gms.tapandpay.TOKENIZE"

    @JvmStatic
    fun getClient(activity: Activity): TapAndPayClient = TapAndPayClient()
}

class TapAndPayClient {
    fun tokenize(
        activity: Activity,
        tokenReferenceId: String,
        tokenServiceProvider: Int,
        displayName: String,
        network: Int,
        requestCode: Int,
    ) {
        val intent = Intent(TapAndPay.ACTION_TOKENIZE)
            .putExtra("token_reference_id", tokenReferenceId)
            .putExtra("token_service_provider", tokenServiceProvider)
            .putExtra("display_name", displayName)
            .putExtra("network", network)
        activity.startActivityForResult(intent, requestCode)
    }
}
