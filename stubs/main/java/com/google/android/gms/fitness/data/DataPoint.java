// Stand-in for the Google Fit client (not served): one reading of one field over a time range.
// The host builds points with the constructor and adds them to FitnessStore.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource originalDataSource;
    private final long startTimeMs;
    private final long endTimeMs;
    private final Field field;
    private final Value value;

    /** A point of the data source's type, read by that source from startTimeMs to endTimeMs. */
    public DataPoint(DataSource originalDataSource, long startTimeMs, long endTimeMs, Field field,
            double value) {
        this.originalDataSource = originalDataSource;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.field = field;
        this.value = new Value(value);
    }

    public DataType getDataType() {
        return originalDataSource.getDataType();
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startTimeMs, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endTimeMs, TimeUnit.MILLISECONDS);
    }

    /** The value of the given field; null when the point has another field. */
    public Value getValue(Field field) {
        return field == this.field ? value : null;
    }
}
