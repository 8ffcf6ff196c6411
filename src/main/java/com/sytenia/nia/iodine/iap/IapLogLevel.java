package com.sytenia.nia.iodine.iap;

/**
 * Level of a billing log message. The ordinal crosses to the game, so the order is fixed.
 */
public enum IapLogLevel {
    Verbose,
    Debug,
    Info,
    Warning,
    Error,
}
