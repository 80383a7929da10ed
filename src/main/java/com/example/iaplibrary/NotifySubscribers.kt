/*
 * Passes a successful subscription model to each registered subscribe listener, in list order.
 */
package com.example.iaplibrary

import com.example.iaplibrary.model.IapModel

internal suspend fun notifySubscribers(model: IapModel) {
    IapConnectorV2.subscribeListeners.forEach {
        it.subscribeSuccess(model)
    }
}
