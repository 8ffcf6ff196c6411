package com.sytenia.nia.iodine.iap;

/**
 * Outcome of a purchase. The ordinal crosses to the game, so the order is fixed.
 */
public enum PurchaseResult {
    SUCCESS,
    FAILURE,
    USER_CANCELLED,
}
