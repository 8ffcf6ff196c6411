/*
 * Connects a C# caller and the Samsung-backed billing provider in both directions. Commands from
 * C# go through runOnServiceHandler and then to the provider: initialize, item lookup, purchase
 * and receipt redemption. The provider reports back through the Delegate methods, and each of
 * these forwards to CSharpCallbacks while holding the inherited callbackLock. initialize must run
 * first, because it registers this object as the provider's delegate, and the provider skips
 * lookups and purchases until it has one. Pause and resume are passed straight to the provider.
 */
package com.sytenia.nia.iodine.iap;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.sytenia.nia.contextservice.ContextService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class NianticBillingManager extends ContextService implements InAppBillingProvider.Delegate {
    private static HelperDefine.OperationMode IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private InAppBillingProvider inAppBillingProvider;
    private NianticBillingManager.CSharpCallbacks callbacks;
    private boolean initializing;
    private IapHelper mIapHelper = null;

    public NianticBillingManager(Context context, NianticBillingManager.CSharpCallbacks callbacks) {
        super(context);
        // The provider has no delegate yet; it gets one only when initialize runs.
        this.inAppBillingProvider = new SamsungBillingProvider(context);
        this.callbacks = callbacks;
        mIapHelper = IapHelper.getInstance(context.getApplicationContext());
    }

    protected void onPause() {
        this.inAppBillingProvider.onPause();
    }

    protected void onResume() {
        this.inAppBillingProvider.onResume();
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    public boolean isBillingAvailable() {
        return this.inAppBillingProvider.isBillingAvailable();
    }

    /**
     * The delegate is registered before InitCompleteCallback is queued, so provider results can
     * already reach C# when it hears that init is complete. Calling this again re-registers the
     * same delegate, which also rebuilds the provider's SDK listener.
     */
    public void initialize() {
        this.initializing = true;
        this.inAppBillingProvider.setDelegate(this);
        runOnServiceHandler(new Runnable() {
            public void run() {
                NianticBillingManager.this.callbacks.InitCompleteCallback();
            }
        });
    }

    public boolean isTransactionInProgress() {
        return this.inAppBillingProvider.isTransactionInProgress();
    }

    /**
     * Arrays.asList wraps the array rather than copying it. Changes made to skuIds before the
     * queued runnable runs are seen by the provider.
     */
    public void getPurchasableItems(String[] skuIds) {
        List<String> ids = Arrays.asList(skuIds);
        runOnServiceHandler(new Runnable() {
            public void run() {
                NianticBillingManager.this.inAppBillingProvider.getPurchasableItems(ids);
            }
        });
    }

    public void purchaseVendorItem(String sku, String userId) {
        runOnServiceHandler(new Runnable() {
            public void run() {
                NianticBillingManager.this.inAppBillingProvider.purchaseItem(sku, userId);

            }
        });
    }

    /**
     * Second half of a purchase. After C# has handled the receipt from PurchaseItemCallback, the
     * provider is asked to consume by receiptId, and the outcome returns through
     * ConsumePurchaseCompleted.
     */
    public void redeemReceiptResult(String vendorTransactionId, boolean success, String receiptId) {
        runOnServiceHandler(new Runnable() {
            public void run() {
                NianticBillingManager.this.inAppBillingProvider.onProcessedSamsungBillingTransaction(vendorTransactionId, success, receiptId);
            }
        });
    }

    /**
     * Unlike the other delegate methods, this one posts to the service handler first and takes the
     * lock inside the runnable, so the callback runs later rather than on the caller's thread.
     */
    public void onConnectionStateChanged(boolean isConnected) {
        runOnServiceHandler(new Runnable() {
            public void run() {
                synchronized(NianticBillingManager.this.callbackLock) {
                    NianticBillingManager.this.callbacks.OnConnectionStateChangedCallback(isConnected);
                }

            }
        });
    }

    /**
     * The callback interface takes an ArrayList, so the collection is copied into one; an empty
     * input gives an empty list.
     */
    public void purchasableItemsResult(Collection<PurchasableItemDetails> purchasableItems) {
        synchronized(this.callbackLock) {
            ArrayList itemDetails = new ArrayList(purchasableItems);
            this.callbacks.GetPurchasableItemsCallback(itemDetails);
        }
    }

    /**
     * The enum ordinal is passed, so the numbers C# receives depend on the declaration order of
     * PurchaseResult.
     */
    public void purchaseResult(PurchaseResult result) {
        synchronized(this.callbackLock) {
            this.callbacks.PurchaseResultCallback(result.ordinal());
        }
    }

    public void processReceipt(String vendorItemId, String jsonString, String purchaseId, String currency, long locMicros) {
        synchronized(this.callbackLock) {
            this.callbacks.PurchaseItemCallback(vendorItemId, jsonString, purchaseId, currency, locMicros);
        }
    }

    public void recordPurchase(String vendorItemId, String jsonString, String purchaseId, int consumable, float locPrice) {
        synchronized(this.callbackLock) {
            this.callbacks.RecordPurchaseCallback(vendorItemId, jsonString, purchaseId, consumable, locPrice);
        }
    }

    /**
     * The level is sent as its ordinal, so the constant order of IapLogLevel is part of the
     * contract with C#.
     */
    public void IapLogHandler(IapLogLevel level, String message) {
        synchronized(this.callbackLock) {
            this.callbacks.IapLogHandlerCallback(level.ordinal(), message);
        }
    }

    public void ConsumePurchaseCompleted(boolean result) {
        synchronized(this.callbackLock) {
            this.callbacks.ConsumePurchaseCallback(result);
        }
    }

    /**
     * Implemented on the C# side. Every method except InitCompleteCallback is invoked while
     * holding callbackLock.
     */
    public interface CSharpCallbacks {
        void InitCompleteCallback();

        void OnConnectionStateChangedCallback(boolean isConnected);

        void GetPurchasableItemsCallback(ArrayList<PurchasableItemDetails> itemDetails);

        void PurchaseResultCallback(int result);

        void IapLogHandlerCallback(int level, String message);

        void PurchaseItemCallback(String vendorItemId, String jsonString, String purchaseId, String currency, long locMicros);

        void RecordPurchaseCallback(String vendorItemId, String jsonString, String purchaseId, int consumable, float locPrice);

        void ConsumePurchaseCallback(boolean result);
    }
}
