/*
 * Implements InAppBillingProvider on top of the Samsung IAP helper and turns its asynchronous
 * listener callbacks into Delegate calls. A purchase runs in order: purchaseItem sets the static
 * in-progress flag and starts payment, and onPayment reports the receipt through processReceipt.
 * The caller then calls onProcessedSamsungBillingTransaction, which consumes the item, and
 * onConsumePurchasedItems clears the flag and reports ConsumePurchaseCompleted. A product lookup
 * delivers item details and, when no purchase is in progress, also fetches owned items and reports
 * each one through processReceipt. The helper, the transaction flag and the availability flag are
 * static, so every instance and the nested listener share them.
 */
package com.sytenia.nia.iodine.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungBillingProvider implements InAppBillingProvider {
    private static final boolean DEBUG = false;
    private static final String TAG = "SamsungBillingProvider";
    private static final String PRODUCT_TYPE = "item";
    /**
     * Static so the static nested listener can call getOwnedList; every constructor call reassigns
     * it.
     */
    private static IapHelper mIapHelper;
    /**
     * Set in purchaseItem and cleared by every failing listener path and by a finished consume. A
     * successful payment leaves it set until the consume completes, which also stops onGetProducts
     * from fetching owned items during a purchase.
     */
    private static boolean mIsTransactionInProgress;
    /**
     * Recomputed by every constructor call from HelperUtil.isInstalledAppsPackage and read only by
     * isBillingAvailable.
     */
    private static boolean mIsBillingAvailable;
    /**
     * Null until setDelegate runs. Every SDK call below passes this listener, so results go to the
     * delegate captured when it was built.
     */
    private SamsungBillingProvider.PaymentAdapterListener mPaymentAdapterListener = null;
    private InAppBillingProvider.Delegate delegate;


    private String mConsumablePurchaseIDs;
    /**
     * JSON holding the app's package name, sent with every startPayment; it stays empty if
     * building it throws.
     */
    private String mPassThroughParam = "";



    private static WeakReference<SamsungBillingProvider> instance;

    public SamsungBillingProvider(Context context) {
        mIsBillingAvailable = HelperUtil.isInstalledAppsPackage(context);
        mIapHelper = IapHelper.getInstance(context.getApplicationContext());
        mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);

        try {
            JSONObject passThroughParamObject = new JSONObject();
            passThroughParamObject.put("packageName", context.getApplicationContext().getPackageName());
            mPassThroughParam = passThroughParamObject.toString();
        } catch (JSONException e) {
            mPassThroughParam = "";
        }
    }

    /**
     * Lets PurchaseActivity reach the provider without holding it strongly. Callers must handle
     * both a null field and a cleared reference.
     */
    public static WeakReference<SamsungBillingProvider> getInstance() {
        return instance;
    }

    @Override
    public void setDelegate(Delegate delegate) {
        // Replacing the delegate builds a new listener, and callbacks still pending on the old
        // listener go to the old delegate.
        this.delegate = delegate;
        mPaymentAdapterListener = new SamsungBillingProvider.PaymentAdapterListener(delegate);
    }

    @Override
    public boolean isBillingAvailable() {
        return mIsBillingAvailable;
    }

    @Override
    public boolean isTransactionInProgress() {
        return mIsTransactionInProgress;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void getPurchasableItems(List<String> ids) {
        // With no delegate there is nowhere to send results, so the request is skipped. The log
        // call is dropped as well, since delegateIapLogHandler needs a delegate.
        if (this.delegate == null) {
            delegateIapLogHandler(IapLogLevel.Error, String.format("Delegate not ready"));
            return;
        }

        delegateIapLogHandler(IapLogLevel.Verbose, String.format("get purchasable items"));

        // The helper takes one comma-separated string, e.g. ["gems", "coins"] becomes
        // "gems,coins"; an empty list gives an empty string.
        String itemString = TextUtils.join(",", ids);
        try {
            mIapHelper.getProductsDetails(itemString, mPaymentAdapterListener);
        }
        catch (Exception e){
            delegateIapLogHandler(IapLogLevel.Error, String.format("Get Products Detail failed with exceiption"));
        }
    }

    @Override
    public void purchaseItem(String sku, String userId) {
        if (this.delegate == null) {
            delegateIapLogHandler(IapLogLevel.Error, String.format("Delegate not ready"));
            return;
        }

        delegateIapLogHandler(IapLogLevel.Verbose, String.format("purchaseItem transaction of %s", sku));

        // Set before startPayment so isTransactionInProgress reads true while payment is pending.
        mIsTransactionInProgress = true;
                // The result arrives later in PaymentAdapterListener.onPayment.
                mIapHelper.startPayment(
                        sku, mPassThroughParam, false, mPaymentAdapterListener);
    }

    @Override
    public void onProcessedSamsungBillingTransaction(String purchaseTxId, boolean success, String receiptId) {

        if (this.delegate != null) {
            delegateIapLogHandler(IapLogLevel.Verbose, String.format("process transaction of %s", purchaseTxId));
        }

            // Consumes by receiptId; purchaseTxId appears only in the log. The outcome arrives in
            // onConsumePurchasedItems.
            mIapHelper.consumePurchasedItems(receiptId, mPaymentAdapterListener);
    }

    /**
     * A static nested class, so it can reach the outer static helper and flags but not the outer
     * instance; it keeps its own copy of the delegate.
     */
    static class PaymentAdapterListener implements OnPaymentListener,
            OnConsumePurchasedItemsListener,
            OnGetOwnedListListener,
            OnGetProductsDetailsListener {
        private final Delegate delegate;

        PaymentAdapterListener(Delegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onPayment(ErrorVo errorVo, PurchaseVo results) {

            if (this.delegate == null) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("Delegate not ready"));
                mIsTransactionInProgress = false;
                return;
            }

            // A null errorVo or error code 0 counts as success. Any other code ends the
            // transaction and reports a result.
            if (null != errorVo && errorVo.getErrorCode() != 0) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("purchase error code = %d.", errorVo.getErrorCode()));
                mIsTransactionInProgress = false;
                // error code 1 is reported as a user cancellation
                if (errorVo.getErrorCode() != 1) {
                    this.delegate.purchaseResult(PurchaseResult.FAILURE);
                }
                else {
                    this.delegate.purchaseResult(PurchaseResult.USER_CANCELLED);
                }
                return;
            }

            if (results == null) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("purchase not ready"));
                mIsTransactionInProgress = false;
                this.delegate.purchaseResult(PurchaseResult.FAILURE);
                return;
            }

            String sku = results.getItemId();
            String jsonString = results.getJsonString();
            String purchaseId = results.getPurchaseId();
            // The price is scaled to millionths and the cast truncates toward zero, e.g. 2.25
            // becomes 2250000. The transaction flag stays set here until the purchase is consumed.
            long microPrice = (long) (results.getItemPrice() * 1000000);
            String locCurrencyCode = results.getCurrencyCode();
            delegateIapLogHandler(IapLogLevel.Verbose, String.format("process receipt of %s", sku));

            this.delegate.processReceipt(sku, jsonString, purchaseId, locCurrencyCode, microPrice);
        }

        @Override
        public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> results) {

            if (this.delegate == null) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("Delegate not ready"));
                mIsTransactionInProgress = false;
                this.delegate.ConsumePurchaseCompleted(false);
                return;
            }

            if (null != errorVo && errorVo.getErrorCode() != 0) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("consume purchased items error code = %d.", errorVo.getErrorCode()));
                mIsTransactionInProgress = false;
                this.delegate.ConsumePurchaseCompleted(false);
                return;
            }

            if (results == null) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("consume list no avaiable."));
                mIsTransactionInProgress = false;
                this.delegate.ConsumePurchaseCompleted(false);
                return;
            }

            delegateIapLogHandler(IapLogLevel.Verbose, String.format("Found %d consume purchased items",
                    results.size()));

            // The flag is cleared before the callback, so a caller that checks
            // isTransactionInProgress inside it sees false. The size of results does not matter:
            // an empty list still reports true.
            mIsTransactionInProgress = false;
            this.delegate.ConsumePurchaseCompleted(true);
        }

        @Override
        public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> results) {

            if (this.delegate == null) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("Delegate not ready"));
                mIsTransactionInProgress = false;
                return;
            }

            if (null != errorVo && errorVo.getErrorCode() != 0) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("Get owned Products error code = %d.", errorVo.getErrorCode()));
                mIsTransactionInProgress = false;
                return;
            }

            if (results == null) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("Owned list no avaiable."));
                mIsTransactionInProgress = false;
                return;
            }

            delegateIapLogHandler(IapLogLevel.Verbose, String.format("Found %d owned products",
                    results.size()));

            // Each owned item reaches the caller through the same processReceipt path as a receipt
            // from a fresh payment, with the same price scaling.
            for (OwnedProductVo product : results) {
                String sku = product.getItemId();
                String jsonString = product.getJsonString();
                String purchaseId = product.getPurchaseId();
                long microPrice = (long) (product.getItemPrice() * 1000000);
                String locCurrencyCode = product.getCurrencyCode();
                this.delegate.processReceipt(sku, jsonString, purchaseId, locCurrencyCode, microPrice);
            }
        }

        @Override
        public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> results) {

            if (this.delegate == null) {
                delegateIapLogHandler(IapLogLevel.Error, String.format("Delegate not ready"));
                mIsTransactionInProgress = false;
                return;
            }

            // Created before the error checks so that a failed lookup still answers with an empty
            // list instead of no callback.
            List<PurchasableItemDetails> purchasableItems = new ArrayList<>();

            if (null != errorVo && errorVo.getErrorCode() != 0) {
                this.delegate.purchasableItemsResult(purchasableItems);
                delegateIapLogHandler(IapLogLevel.Error, String.format("get product error code = %d.", errorVo.getErrorCode()));
                mIsTransactionInProgress = false;
                return;
            }

            if (results == null) {
                this.delegate.purchasableItemsResult(purchasableItems);
                delegateIapLogHandler(IapLogLevel.Error, String.format("product list no avaiable."));
                mIsTransactionInProgress = false;
                return;
            }

            for (ProductVo product : results) {
                // Same scaling as in onPayment but sent as a string, e.g. a price of 1.5 gives
                // "1500000".
                long microPrice = (long) (product.getItemPrice() * 1000000);
                PurchasableItemDetails item = new PurchasableItemDetails(
                        product.getItemId(),
                        product.getItemName(),
                        product.getItemDesc(),
                        Long.toString(microPrice),
                        product.getItemPriceString(),
                        product.getCurrencyCode()
                );
                purchasableItems.add(item);
            }

            delegateIapLogHandler(IapLogLevel.Verbose, String.format("Found %d product", results.size()));
            this.delegate.purchasableItemsResult(purchasableItems);

            // Owned items are fetched only when no purchase is underway. This listener is passed
            // so the results land in onGetOwnedProducts.
            if (!mIsTransactionInProgress) {
                mIapHelper.getOwnedList(PRODUCT_TYPE, this);
            }
        }

        /**
         * Separate from the outer method because this static class cannot reach the outer
         * instance. Messages are dropped when its delegate is null.
         */
        private void delegateIapLogHandler(IapLogLevel level, String message) {
            if (this.delegate != null) {
                this.delegate.IapLogHandler(level, message);
            }
        }
    }

    private void delegateIapLogHandler(IapLogLevel level, String message) {
        if (this.delegate != null) {
            this.delegate.IapLogHandler(level, message);
        }
    }

    public void startBuyIntent(Activity activity) {

    }

    public void forwardedOnActivityResult(int resultCode, Intent data) {


    }
}
