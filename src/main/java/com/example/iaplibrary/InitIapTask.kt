/*
 * Starts IAP setup by reading the product config, arming a timeout that falls back to an empty
 * purchase list, and then opening the billing connection.
 */
package com.example.iaplibrary

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logging.IapLogger

fun CoroutineScope.initIapTask(application: Application, strMapIapProduct: String, timeoutMs: Long) = with(IapConnectorV2) {

    IapLogger.log("IapConnectorV2", "Start init IAP")
    readIapConfig(
        application = application,
        strMapIapProduct = strMapIapProduct
    )
    // Any earlier timeout job is cancelled, so repeated init calls leave only one running.
    IapConnectorV2.checkTimeoutJob?.cancel()
    IapConnectorV2.checkTimeoutJob = this@initIapTask.launch {
            delay(timeoutMs)
            // Null means no check result has arrived yet; after timeoutMs, for example 5000 ms, an
            // empty list is set, which the log treats as not premium.
            if (purchaseCheckState.value == null) {
                IapLogger.log("IapConnectorV2", "Timeout check IAP after $timeoutMs -> default value not premium")
                purchaseCheckState.update { listOf() }
            }
    }

    startBillingConnection()
}
