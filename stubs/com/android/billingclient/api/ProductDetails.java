// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing); see BillingClient.java.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Made from just an id and type, not parsed like the library's: prices are fixed placeholders, and
 * a subscription has one base offer with a single phase, so product "gold" gets offer token
 * "gold:base".
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;

    /** A one-time product at the placeholder price, or a subscription with one base offer at it. */
    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + ":base")) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return BillingClient.PRICE;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        /** Null for a base plan. */
        public String getOfferId() {
            return null;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public static final class PricingPhase {
        public long getPriceAmountMicros() {
            return BillingClient.PRICE_MICROS;
        }
    }
}
