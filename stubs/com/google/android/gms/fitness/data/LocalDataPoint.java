// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls.
// A data point holds one value per field of its type over [start, end).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class LocalDataPoint {
    private final LocalDataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final int steps;

    public LocalDataPoint(LocalDataType dataType, long startMillis, long endMillis, int steps) {
        this.dataType = dataType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.steps = steps;
    }

    public LocalDataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public LocalValue getValue(LocalField field) {
        if (!dataType.getFields().contains(field)) {
            throw new IllegalArgumentException(field.getName() + " is not a field of " + dataType.getName());
        }
        return new LocalValue(steps);
    }
}
