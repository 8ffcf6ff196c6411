// Stand-in for the Samsung in-app purchase SDK (not served): a store that is never paid. A payment
// always ends as cancelled and nothing is ever owned, so a consume request finds no purchase.
// Product details come from a catalogue the host fills with addProduct. Every listener is answered
// later, on the main looper.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IapHelper {
    private static final Map<String, ProductVo> catalogue = new LinkedHashMap<>();
    private static IapHelper instance;

    private HelperDefine.OperationMode operationMode;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** Host control: offers the product, replacing one with the same item id. */
    public static void addProduct(ProductVo product) {
        synchronized (catalogue) {
            catalogue.put(product.getItemId(), product);
        }
    }

    /** Host control: removes every product from the catalogue. */
    public static void clearCatalogue() {
        synchronized (catalogue) {
            catalogue.clear();
        }
    }

    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    /**
     * Answers the catalogue's products for the comma-separated item ids, in the order asked, or the
     * whole catalogue for "". Ids the catalogue lacks are left out.
     */
    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> products = new ArrayList<>();
        synchronized (catalogue) {
            if (itemIds.isEmpty()) {
                products.addAll(catalogue.values());
            } else {
                for (String itemId : itemIds.split(",")) {
                    ProductVo product = catalogue.get(itemId.trim());
                    if (product != null) {
                        products.add(product);
                    }
                }
            }
        }
        answer(() -> listener.onGetProducts(new ErrorVo(HelperDefine.ERROR_NONE), products));
    }

    /** The payment is never made: it always ends as cancelled by the user, with no purchase. */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                             OnPaymentListener listener) {
        answer(() -> listener.onPayment(new ErrorVo(HelperDefine.ERROR_PAYMENT_CANCELED), null));
    }

    /** Nothing is ever owned. */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        answer(() -> listener.onGetOwnedProducts(
                new ErrorVo(HelperDefine.ERROR_NONE), new ArrayList<OwnedProductVo>()));
    }

    /** Nothing is ever owned, so no purchase id names a purchase to consume. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        answer(() -> listener.onConsumePurchasedItems(
                new ErrorVo(HelperDefine.ERROR_NOT_OWNED), new ArrayList<ConsumeVo>()));
    }
}
