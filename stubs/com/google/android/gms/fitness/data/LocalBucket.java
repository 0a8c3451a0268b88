// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls.
// A bucket is one time interval of an aggregated read, with one data set per aggregated type.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalBucket {
    private final long startMillis;
    private final long endMillis;
    private final List<LocalDataSet> dataSets;

    public LocalBucket(long startMillis, long endMillis, List<LocalDataSet> dataSets) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<LocalDataSet> getDataSets() {
        return dataSets;
    }
}
