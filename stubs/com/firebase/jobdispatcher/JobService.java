/*
 * Stand-in for the Firebase JobDispatcher's JobService, which no registry here serves: only the
 * members this app calls. It is an Android job service that hands the job's start, stop and
 * finish on to Android's own JobService, so Android's JobScheduler runs it.
 */
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.params, needsReschedule);
    }
}
