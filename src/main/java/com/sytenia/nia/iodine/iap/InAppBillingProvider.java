/*
 * Declares what a billing manager calls on a store's billing service and, in the nested Delegate,
 * what the service reports back. getPurchasableItems and purchaseItem return void, so their
 * results reach the manager only through the Delegate given to setDelegate.
 */
package com.sytenia.nia.iodine.iap;

import java.util.Collection;
import java.util.List;

/**
 * A store's billing service as the billing manager sees it. Results come back through the
 * Delegate set with setDelegate.
 */
public interface InAppBillingProvider {
    void setDelegate(Delegate delegate);

    boolean isBillingAvailable();

    boolean isTransactionInProgress();

    void onResume();

    void onPause();

    void getPurchasableItems(List<String> ids);

    void purchaseItem(String sku, String userId);

    void onProcessedSamsungBillingTransaction(String purchaseTxId, boolean success, String receiptId);

    /**
     * Receives the provider's events.
     */
    interface Delegate {
        void purchasableItemsResult(Collection<PurchasableItemDetails> purchasableItems);

        void purchaseResult(PurchaseResult result);

        void processReceipt(String vendorItemId, String jsonString, String purchaseId, String currency, long locMicros);

        /**
         * Unlike processReceipt's currency and long micros, the price arrives here as a float,
         * with consumable as an int.
         */
        void recordPurchase(String vendorItemId, String jsonString, String purchaseId, int consumable, float locPrice);

        void IapLogHandler(IapLogLevel level, String message);

        void ConsumePurchaseCompleted(boolean result);

        void onConnectionStateChanged(boolean isConnected);
    }
}
