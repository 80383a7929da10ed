/*
 * Collects purchase-list emissions and makes the provider rebuild its cache, ignoring the value,
 * even null.
 */
package com.example.iaplibrary.utils

import com.example.iaplibrary.model.IapModel
import kotlinx.coroutines.flow.FlowCollector

class IapListCollector(private val debug: ProviderBridgeDebug) : FlowCollector<List<IapModel>?> {
    override suspend fun emit(value: List<IapModel>?) {
        debug.cacheAllInfo()
    }
}
