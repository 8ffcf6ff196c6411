// Stand-in for the Google Fit client (not served): reads the history kept in FitnessStore.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public final class HistoryClient {
    HistoryClient() {
    }

    /**
     * Answers with the points of the request's input types that lie in its time range. Points
     * whose times overlap or touch form one activity segment and one bucket; a segment shorter
     * than the request's minimum duration gets no bucket. Each bucket holds one data set per
     * output type. Fails with the store's read error while one is set.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        Exception error = FitnessStore.readError();
        if (error != null) {
            return Tasks.forException(error);
        }
        long start = request.getStartTime(MILLISECONDS);
        long end = request.getEndTime(MILLISECONDS);
        List<DataPoint> points = new ArrayList<>();
        for (DataPoint point : FitnessStore.points()) {
            if (request.getAggregates().containsKey(point.getDataType())
                    && point.getStartTime(MILLISECONDS) >= start
                    && point.getEndTime(MILLISECONDS) <= end) {
                points.add(point);
            }
        }
        points.sort(Comparator.comparingLong(point -> point.getStartTime(MILLISECONDS)));

        List<Bucket> buckets = new ArrayList<>();
        List<DataPoint> segment = new ArrayList<>();
        long segmentStart = 0;
        long segmentEnd = 0;
        for (DataPoint point : points) {
            if (!segment.isEmpty() && point.getStartTime(MILLISECONDS) > segmentEnd) {
                addBucket(request, segment, segmentEnd - segmentStart, buckets);
                segment = new ArrayList<>();
            }
            if (segment.isEmpty()) {
                segmentStart = point.getStartTime(MILLISECONDS);
                segmentEnd = point.getEndTime(MILLISECONDS);
            }
            segment.add(point);
            segmentEnd = Math.max(segmentEnd, point.getEndTime(MILLISECONDS));
        }
        if (!segment.isEmpty()) {
            addBucket(request, segment, segmentEnd - segmentStart, buckets);
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }

    private static void addBucket(DataReadRequest request, List<DataPoint> segment,
            long durationMs, List<Bucket> buckets) {
        if (durationMs < request.getMinSegmentDuration(MILLISECONDS)) {
            return;
        }
        List<DataSet> dataSets = new ArrayList<>();
        for (Map.Entry<DataType, DataType> aggregate : request.getAggregates().entrySet()) {
            List<DataPoint> typePoints = new ArrayList<>();
            for (DataPoint point : segment) {
                if (point.getDataType().equals(aggregate.getKey())) {
                    typePoints.add(point);
                }
            }
            dataSets.add(new DataSet(aggregate.getValue(), typePoints));
        }
        buckets.add(new Bucket(dataSets));
    }
}
