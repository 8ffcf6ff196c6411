// Stand-in for firebase-jobdispatcher (not served): when a job is due, as a window in seconds
// from the time it is scheduled.
package com.firebase.jobdispatcher;

public final class Trigger {
    /** Due at once. */
    public static final Trigger NOW = new Trigger(0, 0);

    private final int windowStart;
    private final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** Due between windowStart and windowEnd seconds from now. */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }

    public int getWindowStart() {
        return windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }
}
