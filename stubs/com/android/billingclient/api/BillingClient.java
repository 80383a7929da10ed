// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which can't
// be had here. It holds both the older (sku) and newer (product) forms the app calls. It connects,
// lists no purchases, answers detail queries with the ids asked at a placeholder price, and a
// purchase flow ends unpaid (USER_CANCELED). Callbacks run on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** Set only from test code: a purchase flow then ends paid. Nothing in the app sets it. */
    public static volatile boolean answerPaidInTests = false;

    /** The account's purchases, shared by every client as the store's are. */
    private static final List<Purchase> OWNED = new CopyOnWriteArrayList<>();
    static final String PRICE = "$0.99";
    static final long PRICE_MICROS = 990_000L;

    private final PurchasesUpdatedListener listener;
    private volatile int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, and build() accepts a missing listener; the real builder throws
     * IllegalArgumentException without a valid context or a purchases-updated listener.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; the real builder throws on build() unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public int getConnectionState() {
        return state;
    }

    /**
     * The real client binds to the Play service and can report failure. This one always reports OK
     * on the next main-looper turn, and it never calls the listener if endConnection ran first.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        state = ConnectionState.CONNECTING;
        post(() -> {
            if (state != ConnectionState.CONNECTING) return;
            state = ConnectionState.CONNECTED;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(notReady() != null ? new ArrayList<>() : owned(type));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        BillingResult notReady = notReady();
        List<Purchase> list = notReady != null ? new ArrayList<>() : owned(params.productType);
        post(() -> l.onQueryPurchasesResponse(notReady != null ? notReady : result(BillingResponseCode.OK, ""), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        BillingResult notReady = notReady();
        List<ProductDetails> list = new ArrayList<>();
        if (notReady == null) {
            for (QueryProductDetailsParams.Product p : params.products) {
                list.add(new ProductDetails(p.productId, p.productType));
            }
        }
        post(() -> l.onProductDetailsResponse(notReady != null ? notReady : result(BillingResponseCode.OK, ""), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        BillingResult notReady = notReady();
        List<SkuDetails> list = new ArrayList<>();
        if (notReady == null) {
            for (String sku : params.skus) list.add(new SkuDetails(sku, params.type));
        }
        post(() -> l.onSkuDetailsResponse(notReady != null ? notReady : result(BillingResponseCode.OK, ""), list));
    }

    /**
     * Unlike the real client, this one shows no purchase screen and ignores the activity. It
     * returns OK at once, and the outcome reaches the listener on a later main-looper turn.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult notReady = notReady();
        if (notReady != null) return notReady;
        String productId = params.productId();
        String type = params.productType();
        List<Purchase> bought = null;
        BillingResult outcome;
        if (!answerPaidInTests) {
            outcome = result(BillingResponseCode.USER_CANCELED, "The purchase was not paid");
        } else if (owns(productId)) {
            outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        } else {
            Purchase purchase = new Purchase(productId, type, UUID.randomUUID().toString(),
                    "GPA." + UUID.randomUUID(), Purchase.PurchaseState.PURCHASED);
            OWNED.add(purchase);
            bought = new ArrayList<>();
            bought.add(purchase);
            outcome = result(BillingResponseCode.OK, "");
        }
        List<Purchase> purchases = bought;
        if (listener != null) post(() -> listener.onPurchasesUpdated(outcome, purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult notReady = notReady();
        Purchase purchase = notReady != null ? null : find(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        BillingResult answer = notReady != null ? notReady : purchase != null
                ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> l.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        BillingResult notReady = notReady();
        Purchase purchase = notReady != null ? null : find(params.purchaseToken);
        if (purchase != null) OWNED.remove(purchase);
        BillingResult answer = notReady != null ? notReady : purchase != null
                ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> l.onConsumeResponse(answer, params.purchaseToken));
    }

    private BillingResult notReady() {
        return state == ConnectionState.CONNECTED ? null
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private static List<Purchase> owned(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : OWNED) if (p.type.equals(type)) list.add(p);
        return list;
    }

    private static boolean owns(String productId) {
        for (Purchase p : OWNED) if (p.getProducts().contains(productId)) return true;
        return false;
    }

    private static Purchase find(String token) {
        for (Purchase p : OWNED) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
