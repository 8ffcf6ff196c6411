// Stand-in for the Samsung in-app purchase SDK (not served): a purchase the user owns.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final String itemId;
    private final String purchaseId;
    private final double itemPrice;
    private final String currencyCode;
    private final String jsonString;

    /**
     * Unlike the SDK's class, which parses its fields from jsonString, this stub takes each as
     * given.
     */
    public OwnedProductVo(String itemId, String purchaseId, double itemPrice, String currencyCode, String jsonString) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getJsonString() {
        return jsonString;
    }
}
