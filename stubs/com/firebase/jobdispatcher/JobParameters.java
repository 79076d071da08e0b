/*
 * Stand-in for the Firebase JobDispatcher's JobParameters, which no registry here serves: it
 * carries Android's own job parameters to the stand-in JobService.
 */
package com.firebase.jobdispatcher;

public final class JobParameters {
    final android.app.job.JobParameters params;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
    }
}
