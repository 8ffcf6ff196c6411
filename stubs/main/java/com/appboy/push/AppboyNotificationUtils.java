// Stand-in for the Braze/Appboy push utilities (not served): tells uninstall-tracking pushes,
// which carry no message for the user, from the others.
package com.appboy.push;

import android.os.Bundle;

public class AppboyNotificationUtils {
    /**
     * The marker of an uninstall-tracking push: a data key of this name, whatever its value. Chosen
     * for this stand-in.
     */
    public static final String UNINSTALL_TRACKING_KEY = "appboy_uninstall_tracking";

    public static boolean isUninstallTrackingPush(Bundle bundle) {
        return bundle.containsKey(UNINSTALL_TRACKING_KEY);
    }
}
