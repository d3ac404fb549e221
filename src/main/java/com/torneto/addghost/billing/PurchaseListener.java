/*
 * Callbacks BillingManager fires for connection, restore, product-detail and purchase events.
 */
package com.torneto.addghost.billing;

public interface PurchaseListener {
    void onSkuDetailsLoaded(String productId, String prize, long prizeMicros);
    void onPurchaseHandled();
    void onPurchaseFailed();
    void onConnectionFailed();
    void onConnected();
    void onDisconnected();
    void onNoPurchases();
}
