package com.example.iaplibrary.model

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.example.iaplibrary.IapConnectorV2

/** A configured product, with its store details (when loaded) and whether it is owned. */
data class IapModel(
    val productId: String,
    val type: String,
    var inAppDetails: InAppDetails? = null,
    var subscriptionDetails: List<SubModel>? = null,
    var purchaseState: PurchaseState = PurchaseState.NOT,
    var isPurchase: Boolean = false,
) {
    /** Sets this model's state from the purchase (null: not bought) and returns this model. */
    fun applyPurchase(purchase: Purchase?): IapModel {
        purchaseState = PurchaseState.toMyPurchaseState(purchase?.purchaseState)
        isPurchase = purchaseState == PurchaseState.PURCHASED
        return this
    }

    companion object {
        fun convertDataToProductPremium(productList: List<IapIdModel>): List<IapModel> = productList.map { id ->
            val details = IapConnectorV2.findProductDetails(id.idProduct)
            IapModel(
                productId = id.idProduct,
                type = id.type,
                inAppDetails = details?.oneTimePurchaseOfferDetails?.let { InAppDetails(it.formattedPrice) },
                subscriptionDetails = details?.subscriptionOfferDetails?.map { SubModel(typeOf(it), it.offerToken) },
            )
        }

        /** The base plan has no offer id; an offer with a free phase is a trial; any other is a sale. */
        private fun typeOf(offer: ProductDetails.SubscriptionOfferDetails): TypeSub = when {
            offer.offerId == null -> TypeSub.Base
            offer.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L } -> TypeSub.Trail
            else -> TypeSub.Sale
        }
    }
}

/** The price of a one-time product, as the store formats it. */
data class InAppDetails(val formattedPrice: String)
