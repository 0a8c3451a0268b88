// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls.
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public final class LocalDataSet {
    private final LocalDataType dataType;
    private final List<LocalDataPoint> dataPoints;

    public LocalDataSet(LocalDataType dataType, List<LocalDataPoint> dataPoints) {
        this.dataType = dataType;
        this.dataPoints = Collections.unmodifiableList(dataPoints);
    }

    public LocalDataType getDataType() {
        return dataType;
    }

    public List<LocalDataPoint> getDataPoints() {
        return dataPoints;
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }
}
