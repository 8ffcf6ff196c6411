// Stand-in for firebase-jobdispatcher (not served): how long a scheduled job is kept.
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** Kept across reboots until cancelled. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
