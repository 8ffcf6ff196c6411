// Stand-in for the Google Fit client (not served): recording subscriptions, kept in
// FitnessStore.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class RecordingClient {
    RecordingClient() {
    }

    public Task<Void> subscribe(DataType dataType) {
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
