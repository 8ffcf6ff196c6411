// Stand-in for firebase-jobdispatcher (not served): the backend that runs jobs on the device.
package com.firebase.jobdispatcher;

public interface Driver {
    /** Starts the job's service with the job's tag. */
    void start(Job job);
}
