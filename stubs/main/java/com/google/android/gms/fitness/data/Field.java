// Stand-in for the Google Fit client (not served): a field of a data point, with its format.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;

    public static final Field FIELD_STEPS = new Field(FORMAT_INT32);
    public static final Field FIELD_DISTANCE = new Field(FORMAT_FLOAT);
    public static final Field FIELD_CALORIES = new Field(FORMAT_FLOAT);

    private final int format;

    private Field(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }
}
