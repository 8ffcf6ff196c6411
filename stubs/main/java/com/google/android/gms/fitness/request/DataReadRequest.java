// Stand-in for the Google Fit client (not served): a history read, built with
// DataReadRequest.Builder: the aggregated data types, the time range and the minimum activity
// segment duration.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final Map<DataType, DataType> aggregates;
    private final long minSegmentMs;
    private final long startTimeMs;
    private final long endTimeMs;

    private DataReadRequest(Builder builder) {
        aggregates = builder.aggregates;
        minSegmentMs = builder.minSegmentMs;
        startTimeMs = builder.startTimeMs;
        endTimeMs = builder.endTimeMs;
    }

    /** Input data type to output (aggregate) data type. */
    public Map<DataType, DataType> getAggregates() {
        return aggregates;
    }

    public long getMinSegmentDuration(TimeUnit unit) {
        return unit.convert(minSegmentMs, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startTimeMs, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endTimeMs, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final Map<DataType, DataType> aggregates = new LinkedHashMap<>();
        private long minSegmentMs;
        private long startTimeMs;
        private long endTimeMs;

        /**
         * Keys by the source's data type, so any source of that type counts, unlike the library,
         * which reads the given source only.
         */
        public Builder aggregate(DataSource dataSource, DataType outputDataType) {
            aggregates.put(dataSource.getDataType(), outputDataType);
            return this;
        }

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            aggregates.put(inputDataType, outputDataType);
            return this;
        }

        public Builder bucketByActivitySegment(int minDuration, TimeUnit timeUnit) {
            minSegmentMs = timeUnit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startTimeMs = timeUnit.toMillis(start);
            endTimeMs = timeUnit.toMillis(end);
            return this;
        }

        /**
         * Unchecked here, unlike the library, where build() throws without a time range or any
         * data to read.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
