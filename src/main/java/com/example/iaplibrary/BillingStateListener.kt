/*
 * Forwards billing service connection events to IapConnectorV2. A successful setup resets its
 * retry counter and runs the connected handling in a coroutine on its scopeState. A disconnect or
 * a failed setup asks it to retry the connection.
 */
package com.example.iaplibrary

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.launch
import logging.Log

class BillingStateListener : BillingClientStateListener {
    override fun onBillingServiceDisconnected() {
        Log.print("IapConnectorV2", "Billing Service  disconnected ... !")
        IapConnectorV2.retryConnection()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.print("IapConnectorV2", "Billing Service setup finished OK !")
            IapConnectorV2.retryCount =
                0 // Reset retry count when successfully connected
            // This is launched instead of called directly because this callback is not a suspend
            // function and awaitConnection suspends.
            IapConnectorV2.scopeState.launch {
                awaitConnection()
            }
        } else {
            IapConnectorV2.retryConnection()
            Log.print(
                "IapConnectorV2",
                "Billing Service setup failed state =  ${IapConnectorV2.billingClient?.connectionState} and response ${billingResult.debugMessage} !"
            )

        }
    }
}
