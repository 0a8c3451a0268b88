// Stand-in for Google Play services' Recording API (com.google.android.gms:play-services-fitness is
// served by no registry): only what the app calls.
package com.google.android.gms.fitness.data;

public final class LocalField {
    public static final int FORMAT_INT32 = 1;
    public static final LocalField FIELD_STEPS = new LocalField("steps", FORMAT_INT32);

    private final String name;
    private final int format;

    private LocalField(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }
}
