// Stand-in for the Samsung in-app purchase SDK (not served): checks whether the store app is installed.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HelperUtil {
    private static final String STORE_PACKAGE = "com.sec.android.app.samsungapps";

    private HelperUtil() {
    }

    public static boolean isInstalledAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
