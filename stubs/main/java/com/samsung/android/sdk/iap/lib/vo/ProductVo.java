// Stand-in for the Samsung in-app purchase SDK (not served): a product the store offers.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final double itemPrice;
    private final String itemPriceString;
    private final String currencyCode;

    /**
     * Unlike the SDK's class, which parses a JSON string, this stub takes each field as given.
     */
    public ProductVo(String itemId, String itemName, String itemDesc, double itemPrice, String itemPriceString, String currencyCode) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
