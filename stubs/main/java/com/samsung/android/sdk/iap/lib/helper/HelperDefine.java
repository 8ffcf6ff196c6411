// Stand-in for the Samsung in-app purchase SDK (not served): the operation mode the app sets and
// the error codes this stand-in answers with.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    private HelperDefine() {
    }

    /** Error code of a call that succeeded. */
    public static final int ERROR_NONE = 0;
    /** Error code of a payment the user cancelled. */
    public static final int ERROR_PAYMENT_CANCELED = 1;
    /** Error code of a consume request for a purchase that is not owned. */
    public static final int ERROR_NOT_OWNED = 2;

    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
    }
}
