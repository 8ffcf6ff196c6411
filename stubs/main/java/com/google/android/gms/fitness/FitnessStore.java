// Stand-in for the Google Fit client (not served): the device's Fit data for this process, the
// recorded history and the recording subscriptions. Host control: add() puts a data point into
// the history, setReadError() makes history reads fail, reset() clears all three.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FitnessStore {
    private static final List<DataPoint> HISTORY = new ArrayList<>();
    private static final Set<DataType> SUBSCRIPTIONS = new LinkedHashSet<>();
    private static Exception readError;

    private FitnessStore() {
    }

    /** Host control: records a data point in the history. */
    public static synchronized void add(DataPoint point) {
        HISTORY.add(point);
    }

    /**
     * Host control: while set, history reads fail with this error, as they do when the Fit service
     * has a temporary fault. Null ends it.
     */
    public static synchronized void setReadError(Exception error) {
        readError = error;
    }

    /** Host control: clears the history, the subscriptions and the read error. */
    public static synchronized void reset() {
        HISTORY.clear();
        SUBSCRIPTIONS.clear();
        readError = null;
    }

    /** The recorded data points, in the order they were added. */
    public static synchronized List<DataPoint> points() {
        return new ArrayList<>(HISTORY);
    }

    /** The subscribed data types, in the order they were subscribed. */
    public static synchronized List<DataType> subscriptions() {
        return new ArrayList<>(SUBSCRIPTIONS);
    }

    static synchronized Exception readError() {
        return readError;
    }

    static synchronized void subscribe(DataType dataType) {
        SUBSCRIPTIONS.add(dataType);
    }
}
