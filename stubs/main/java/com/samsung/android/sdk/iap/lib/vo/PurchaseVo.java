// Stand-in for the Samsung in-app purchase SDK (not served): a completed payment, whose product
// the user then owns.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends OwnedProductVo {
    public PurchaseVo(String itemId, String purchaseId, double itemPrice, String currencyCode, String jsonString) {
        super(itemId, purchaseId, itemPrice, currencyCode, jsonString);
    }
}
