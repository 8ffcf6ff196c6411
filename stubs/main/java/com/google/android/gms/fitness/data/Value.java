// Stand-in for the Google Fit client (not served): the value of a data point's field.
package com.google.android.gms.fitness.data;

public final class Value {
    private final double value;

    Value(double value) {
        this.value = value;
    }

    public int asInt() {
        return (int) value;
    }

    public float asFloat() {
        return (float) value;
    }
}
