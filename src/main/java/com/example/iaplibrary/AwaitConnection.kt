/*
 * Suspends to pass a finished billing connection to IapConnectorV2.handleBillingConnected.
 */
package com.example.iaplibrary

internal suspend fun awaitConnection(){
    IapConnectorV2.handleBillingConnected()

}
