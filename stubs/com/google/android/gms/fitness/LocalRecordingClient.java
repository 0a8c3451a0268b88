// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls. Subscriptions and the step deltas recorded under
// them are kept in memory per application, as Play services keeps them per app; recordSteps (stand-in
// only) is how a test plays the device's step sensor feeding Play services. Data is collected only
// while subscribed, and unsubscribing drops what was collected, as the real API documents.
package com.google.android.gms.fitness;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import com.google.android.gms.fitness.data.LocalBucket;
import com.google.android.gms.fitness.data.LocalDataPoint;
import com.google.android.gms.fitness.data.LocalDataSet;
import com.google.android.gms.fitness.data.LocalDataType;
import com.google.android.gms.fitness.request.LocalDataReadRequest;
import com.google.android.gms.fitness.result.LocalDataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class LocalRecordingClient {
    /** The minimum version of Google Play services that the client requires. */
    public static final int LOCAL_RECORDING_CLIENT_MIN_VERSION_CODE = 241500000;

    private static final Map<Context, Recordings> RECORDINGS = new WeakHashMap<>();

    private final Context context;

    LocalRecordingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> subscribe(LocalDataType dataType) {
        if (!permitted()) return Tasks.forException(new SecurityException("ACTIVITY_RECOGNITION not granted"));
        Recordings recordings = recordings(context);
        synchronized (recordings) {
            recordings.subscribed.add(dataType.getName());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(LocalDataType dataType) {
        Recordings recordings = recordings(context);
        synchronized (recordings) {
            if (recordings.subscribed.remove(dataType.getName())
                    && dataType.getName().equals(LocalDataType.TYPE_STEP_COUNT_DELTA.getName())) {
                recordings.steps.clear();
            }
        }
        return Tasks.forResult(null);
    }

    public Task<LocalDataReadResponse> readData(LocalDataReadRequest request) {
        if (!permitted()) return Tasks.forException(new SecurityException("ACTIVITY_RECOGNITION not granted"));
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        long width = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<LocalBucket> buckets = new ArrayList<>();
        if (width > 0 && request.getAggregatedDataTypes().contains(LocalDataType.TYPE_STEP_COUNT_DELTA)) {
            Recordings recordings = recordings(context);
            synchronized (recordings) {
                for (long from = start; from < end; from += width) {
                    long to = Math.min(from + width, end);
                    int sum = 0;
                    for (long[] delta : recordings.steps) {
                        if (delta[0] >= from && delta[0] < to) sum += (int) delta[1];
                    }
                    List<LocalDataPoint> points = new ArrayList<>();
                    if (sum > 0) {
                        points.add(new LocalDataPoint(LocalDataType.AGGREGATE_STEP_COUNT_DELTA, from, to, sum));
                    }
                    List<LocalDataSet> sets = new ArrayList<>();
                    sets.add(new LocalDataSet(LocalDataType.AGGREGATE_STEP_COUNT_DELTA, points));
                    buckets.add(new LocalBucket(from, to, sets));
                }
            }
        }
        return Tasks.forResult(new LocalDataReadResponse(buckets));
    }

    /**
     * Stand-in only: the device's step sensor hands Play services {@code steps} taken at
     * {@code atMillis}. Kept only while step counts are subscribed; answers whether it was kept.
     */
    public static boolean recordSteps(Context context, long atMillis, int steps) {
        Recordings recordings = recordings(context.getApplicationContext());
        synchronized (recordings) {
            if (!recordings.subscribed.contains(LocalDataType.TYPE_STEP_COUNT_DELTA.getName())) return false;
            recordings.steps.add(new long[] {atMillis, steps});
            return true;
        }
    }

    private boolean permitted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private static Recordings recordings(Context appContext) {
        synchronized (RECORDINGS) {
            Recordings recordings = RECORDINGS.get(appContext);
            if (recordings == null) {
                recordings = new Recordings();
                RECORDINGS.put(appContext, recordings);
            }
            return recordings;
        }
    }

    private static final class Recordings {
        final Set<String> subscribed = new HashSet<>();
        final List<long[]> steps = new ArrayList<>();
    }
}
