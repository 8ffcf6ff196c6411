// Stand-in for the Google Fit client (not served): recording subscriptions, kept in
// FitnessStore. As the Fit service does from Android 10, it refuses to record for an app that
// has not been granted ACTIVITY_RECOGNITION.
package com.google.android.gms.fitness;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class RecordingClient {
    private final Context context;

    RecordingClient(Context context) {
        this.context = context;
    }

    public Task<Void> subscribe(DataType dataType) {
        if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("ACTIVITY_RECOGNITION not granted"));
        }
        FitnessStore.subscribe(dataType);
        return Tasks.forResult(null);
    }

    /** The subscriptions to the given data type. */
    public Task<List<Subscription>> listSubscriptions(DataType dataType) {
        List<Subscription> subscriptions = new ArrayList<>();
        for (DataType subscribed : FitnessStore.subscriptions()) {
            if (subscribed.equals(dataType)) {
                subscriptions.add(new Subscription(subscribed));
            }
        }
        return Tasks.forResult(subscriptions);
    }
}
