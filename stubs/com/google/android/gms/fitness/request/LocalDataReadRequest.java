// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.LocalDataType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalDataReadRequest {
    private final long startMillis;
    private final long endMillis;
    private final long bucketMillis;
    private final List<LocalDataType> aggregatedDataTypes;

    private LocalDataReadRequest(Builder builder) {
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        bucketMillis = builder.bucketMillis;
        aggregatedDataTypes = Collections.unmodifiableList(new ArrayList<>(builder.aggregated));
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public List<LocalDataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    public static class Builder {
        private long startMillis;
        private long endMillis;
        private long bucketMillis;
        private final List<LocalDataType> aggregated = new ArrayList<>();

        public Builder aggregate(LocalDataType dataType) {
            if (!aggregated.contains(dataType)) aggregated.add(dataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            if (duration <= 0) throw new IllegalArgumentException("Bucket duration must be positive");
            bucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(start);
            endMillis = timeUnit.toMillis(end);
            return this;
        }

        public LocalDataReadRequest build() {
            if (startMillis <= 0 || endMillis <= startMillis) {
                throw new IllegalStateException("Invalid time range");
            }
            if (aggregated.isEmpty()) throw new IllegalStateException("No data type to aggregate");
            return new LocalDataReadRequest(this);
        }
    }
}
