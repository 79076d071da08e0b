/*
 * Checks the background retrieval path under Robolectric. The tests confirm that the settings
 * switch and a package-replaced broadcast schedule or cancel the periodic job. They also confirm
 * that running the job stores the sample feed's events and posts a keyword notification only when
 * a new event matches. Job runs go against a local feed server, and tearDown stops it and clears
 * the feed URL property so tests stay independent.
 */
package com.solnetor.android.dmsnewevents;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.solnetor.android.dmsnewevents.ui.MainActivity;
import com.solnetor.android.dmsnewevents.ui.SettingsActivity;
import com.solnetor.android.dmsnewevents.utils.MyDBHandler;
import com.solnetor.android.dmsnewevents.utils.RetrieveDmsEventsFromNewFeedFirebaseJobService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.solnetor.android.dmsnewevents.ui.MainActivityTest.idleUntil;
import static com.solnetor.android.dmsnewevents.ui.MainActivityTest.serveSampleFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRetrievalTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's scheduler keeps the pending jobs, so the assertions read back what the app
     * scheduled.
     */
    private final JobScheduler jobScheduler =
            (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private HttpServer feedServer;

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting, and clearing dms.feed.url keeps a later test
        // from reaching a stopped server.
        if (feedServer != null) feedServer.stop(0);
        System.clearProperty("dms.feed.url");
    }

    private void assertRetrievalJobScheduled(boolean scheduled) {
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        // Exactly one pending job is expected when scheduled, so a second job under another id
        // would fail here.
        assertEquals(scheduled ? 1 : 0, jobs.size());
        if (scheduled) {
            // These checks match the settings built in
            // JobSchedulerUtilities.scheduleRetrieveDmsEvents.
            assertEquals(RetrieveDmsEventsFromNewFeedFirebaseJobService.class.getName(),
                    jobs.get(0).getService().getClassName());
            assertTrue(jobs.get(0).isPeriodic());
            assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        }
    }

    @Test
    public void settingsNotifySwitchSchedulesAndCancelsTheJob() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling runs the committed fragment transaction and the preference inflation before the
        // lookups.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference("event_highlight_keywords") != null);
        // The switch starts off in a fresh app, so the first click turns it on and schedules the
        // job, and the second turns it off and cancels it.
        fragment.findPreference("search_notify_event_keywords").performClick();
        assertRetrievalJobScheduled(true);
        fragment.findPreference("search_notify_event_keywords").performClick();
        assertRetrievalJobScheduled(false);
    }

    @Test
    public void packageReplacedFollowsTheNotifyPreference() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("search_notify_event_keywords", true).apply();
        // The preference is written first so the receiver sees it, and the broadcast is only
        // delivered once the main looper idles.
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertRetrievalJobScheduled(true);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("search_notify_event_keywords", false).apply();
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertRetrievalJobScheduled(false);
    }

    /** Runs the job as the scheduler would and returns the notifications it left. */
    private List<Notification> runRetrievalJob(String keywords) throws Exception {
        feedServer = serveSampleFeed();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("event_highlight_keywords", keywords).apply();
        final RetrieveDmsEventsFromNewFeedFirebaseJobService service =
                Robolectric.setupService(RetrieveDmsEventsFromNewFeedFirebaseJobService.class);
        // A true result means the job keeps running after the call, so the test then waits for the
        // shadow to report it finished.
        assertTrue(service.onStartJob((android.app.job.JobParameters) null));
        idleUntil(() -> shadowOf(service).getIsJobFinished());
        // The sample feed yields two events, both stored as new, whether or not a notification is
        // posted.
        assertEquals(2, new MyDBHandler(context, null, null, 3).getData().size());
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notificationManager).getAllNotifications();
    }

    @Test
    public void jobStoresNewEventsAndNotifiesOfKeywordsInAnyCase() throws Exception {
        // Only "BASICS" can match, against "Laser Cutter Basics" in another case. One notification
        // results, and tapping it opens MainActivity.
        List<Notification> notifications = runRetrievalJob("pottery, BASICS");
        assertEquals(1, notifications.size());
        assertEquals("There are new events with your keywords",
                shadowOf(notifications.get(0)).getContentText().toString());
        Intent opened = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void jobPostsNothingWhenNoNewEventMatches() throws Exception {
        // No new event contains "pottery", so nothing is posted even though both events are still
        // stored.
        assertEquals(0, runRetrievalJob("pottery").size());
    }
}
