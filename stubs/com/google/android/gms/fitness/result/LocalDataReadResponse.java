// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.LocalBucket;
import java.util.Collections;
import java.util.List;

public class LocalDataReadResponse {
    private final List<LocalBucket> buckets;

    public LocalDataReadResponse(List<LocalBucket> buckets) {
        this.buckets = Collections.unmodifiableList(buckets);
    }

    public List<LocalBucket> getBuckets() {
        return buckets;
    }
}
