// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls.
package com.google.android.gms.fitness.data;

public final class LocalValue {
    private final int value;

    LocalValue(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
