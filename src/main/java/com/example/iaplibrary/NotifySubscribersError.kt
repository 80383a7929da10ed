/*
 * Passes a billing error code and message to every registered subscribe listener.
 */
package com.example.iaplibrary

internal fun notifySubscribersError(billingError: Int, errorMessage: String?) = with(IapConnectorV2) {
    subscribeListeners.forEach { listener ->
        listener.subscribeError(billingError, errorMessage)
    }
}
