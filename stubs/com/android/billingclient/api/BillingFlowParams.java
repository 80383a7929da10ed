// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing); see BillingClient.java.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, build does no checks and returns the builder's own object, so later builder
 * calls change the built params. With no sku and an empty product list, productId and productType
 * throw IndexOutOfBoundsException.
 */
public final class BillingFlowParams {
    private SkuDetails skuDetails;
    private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The product being bought: the sku, or the first product of the list. */
    String productId() {
        return skuDetails != null ? skuDetails.sku : productDetailsParamsList.get(0).productDetails.getProductId();
    }

    String productType() {
        return skuDetails != null ? skuDetails.type : productDetailsParamsList.get(0).productDetails.getProductType();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            params.productDetailsParamsList = new ArrayList<>(list);
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                params.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return params;
            }
        }
    }
}
