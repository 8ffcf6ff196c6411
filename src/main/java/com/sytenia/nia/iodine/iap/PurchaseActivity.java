/*
 * Hosts the purchase UI step for the billing provider and makes sure the provider hears at most
 * one result. On resume it hands itself to the provider through startBuyIntent, or relaunches the
 * app if no provider is reachable. A result for request 10009 is forwarded and the activity
 * finishes; if nothing was forwarded by destroy time, a fallback is sent instead.
 */
package com.sytenia.nia.iodine.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

public class PurchaseActivity extends Activity {
    private static final String TAG = "PurchaseActivity";
    protected static final int REQUEST_PURCHASE_RESULT = 10009;
    private boolean hasForwardedOnActivityResult;
    private SamsungBillingProvider billingProvider;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.hasForwardedOnActivityResult = false;
        this.billingProvider = null;
        // getInstance can return null and the weak reference can already be cleared, so
        // billingProvider may stay null for the whole lifetime of the activity.
        WeakReference<SamsungBillingProvider> weak = SamsungBillingProvider.getInstance();
        if (weak != null) {
            this.billingProvider = weak.get();
        }

    }

    protected void onDestroy() {
        // The flag stops a second forward. This fallback passes 10009 in the result-code slot with
        // null data.
        if (!this.hasForwardedOnActivityResult) {
            this.hasForwardedOnActivityResult = true;
            if (this.billingProvider != null) {
                this.billingProvider.forwardedOnActivityResult(10009, null);
            }
        }

        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        if (this.billingProvider == null) {
            // Without a provider there is no purchase to run, so the app's own launch intent is
            // started instead.
            Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            this.startActivity(intent);
        } else {
            this.billingProvider.startBuyIntent(this);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 10009) {
            Log.e("PurchaseActivity", "Unhandled requestCode: " + requestCode);
        } else {
            this.hasForwardedOnActivityResult = true;
            if (this.billingProvider != null) {
                this.billingProvider.forwardedOnActivityResult(resultCode, data);
            }
        }

        // Runs for every request code, including unhandled ones, so the activity never stays open
        // after a result.
        this.finish();
    }
}
