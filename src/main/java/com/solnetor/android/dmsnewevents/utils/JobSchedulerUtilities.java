/*
 * Wraps the system JobScheduler for one periodic job that runs
 * RetrieveDmsEventsFromNewFeedFirebaseJobService. Scheduling and cancelling both go through the
 * same fixed job id, so a later schedule replaces the pending job and a cancel removes it.
 */
package com.solnetor.android.dmsnewevents.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Schedules and cancels the periodic background retrieval of the events feed.
 */
public class JobSchedulerUtilities {

    /**
     * This single id ties schedule and cancel to the same job, and it must differ from any other
     * job id the app schedules.
     */
    private static final int RETRIEVE_DMS_EVENTS_JOB_ID = 1300;

    /**
     * Six hours, which is 21,600,000 ms.
     */
    private static final long RETRIEVE_DMS_EVENTS_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(6);

    /** Runs RetrieveDmsEventsFromNewFeedFirebaseJobService every few hours, whenever a network is up. */
    public static void scheduleRetrieveDmsEvents(Context context) {
        JobInfo jobInfo = new JobInfo.Builder(RETRIEVE_DMS_EVENTS_JOB_ID,
                new ComponentName(context, RetrieveDmsEventsFromNewFeedFirebaseJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(RETRIEVE_DMS_EVENTS_INTERVAL_MILLIS)
                .build();
        jobScheduler(context).schedule(jobInfo);
    }

    public static void cancelRetrieveDmsEvents(Context context) {
        jobScheduler(context).cancel(RETRIEVE_DMS_EVENTS_JOB_ID);
    }

    private static JobScheduler jobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
