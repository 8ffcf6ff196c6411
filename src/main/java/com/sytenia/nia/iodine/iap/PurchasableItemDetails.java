package com.sytenia.nia.iodine.iap;

/**
 * One product as the store offers it. The price is given twice: in micros as a decimal string, and
 * as the store's formatted text.
 */
public class PurchasableItemDetails {
    private final String itemId;
    private final String itemName;
    private final String itemDescription;
    private final String priceMicros;
    private final String priceString;
    private final String currencyCode;

    public PurchasableItemDetails(String itemId, String itemName, String itemDescription,
                                  String priceMicros, String priceString, String currencyCode) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDescription = itemDescription;
        this.priceMicros = priceMicros;
        this.priceString = priceString;
        this.currencyCode = currencyCode;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public String getPriceString() {
        return priceString;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
