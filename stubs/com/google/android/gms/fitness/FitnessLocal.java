// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls. The real entry point hands out a client bound to
// Play services; this one hands out a client whose recordings live in memory (see LocalRecordingClient).
package com.google.android.gms.fitness;

import android.content.Context;

public class FitnessLocal {
    private FitnessLocal() {}

    public static LocalRecordingClient getLocalRecordingClient(Context context) {
        return new LocalRecordingClient(context);
    }
}
