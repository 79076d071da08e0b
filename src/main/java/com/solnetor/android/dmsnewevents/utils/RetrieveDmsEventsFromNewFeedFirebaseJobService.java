/*
 * Downloads the events calendar feed in the background, saves events not yet in the local
 * database, and posts a notification if any newly saved event mentions one of the user's keywords.
 * onStartJob starts an AsyncTask, and its doInBackground does the work in order. It reads the
 * keywords from default shared preferences and clears the new-event flag on all stored events. It
 * then streams the feed into a cache file, reads it back as text, splits it into per-event chunks
 * and parses each chunk with the static DmsEventsFragment helpers. onPostExecute reports
 * completion to the dispatcher, and onStopJob cancels the task held in the shared field.
 */
package com.solnetor.android.dmsnewevents.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.solnetor.android.dmsnewevents.model.DmsEvent;
import com.solnetor.android.dmsnewevents.ui.DmsEventsFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Firebase {@link JobService} that downloads the events feed in the background, stores new events
 * in the database and notifies the user when new events match the highlight keywords.
 */
public class RetrieveDmsEventsFromNewFeedFirebaseJobService extends JobService{

    /**
     * Set only in onStartJob, so that onStopJob can cancel the running download.
     */
    private AsyncTask mBackgroundRetrieveDmsEvents;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        Log.d("onStartJob", "RetrieveDmsEventsFromNewFeedFirebaseJobService");
        // The anonymous subclass overrides onPostExecute, which runs on the main thread after
        // doInBackground returns, to tell the dispatcher the job is done; passing false asks for
        // no reschedule.
        mBackgroundRetrieveDmsEvents = new RetrieveDmsEventsFromNewFeed(){
            @Override
            protected void onPostExecute(Void result){
                jobFinished(jobParameters, false);
            }
        };
        mBackgroundRetrieveDmsEvents.execute();

        // True tells the dispatcher that work continues on another thread, so the job stays open
        // until jobFinished is called.
        return true;
    }

    /**
     * An inner, non-static class, so it can use the enclosing service as its Context.
     */
    class RetrieveDmsEventsFromNewFeed extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            Log.d("onStartJob", "doInbackground");

            Context context = RetrieveDmsEventsFromNewFeedFirebaseJobService.this;
            // Load the user's highlight keywords to filter notifications.
            int numNewKeywordEvents = 0;
            String rawKeywords = "";
            ArrayList<String> keywordArray = new ArrayList<String>();
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String keywordsKey = "event_highlight_keywords";
            // The keywords are stored as one comma-separated string; for example " Laser, ,3D
            // Print " becomes ["laser", "3d print"], because blank entries are dropped and each
            // entry is trimmed and lowercased so the matching below ignores case.
            rawKeywords = sharedPreferences.getString(keywordsKey, "");
            rawKeywords = rawKeywords.trim();
            if (!rawKeywords.equals("")) {
                String[] keywordSplitArray = rawKeywords.split(",");
                for (String element : keywordSplitArray) {
                    if (!element.trim().equals("")) {
                        keywordArray.add(element.trim().toLowerCase());
                    }
                }
            }

            boolean keywordsArrayNotEmpty = false;
            if (!keywordArray.isEmpty()) keywordsArrayNotEmpty = true;


            // Open feed to retrieve events
            //  for each event that doesn't exist in the DB, add to the DB
            MyDBHandler dbHandler = new MyDBHandler(RetrieveDmsEventsFromNewFeedFirebaseJobService.this,
                    null,
                    null,
                    3);

            // This writes false to the new event column for all events in the db
            dbHandler.setAllIsNewEventToFalse();

            // The system property "dms.feed.url" overrides the feed address when it is set;
            // otherwise the built-in default is used.
            final String FEED_BASE_URL = System.getProperty("dms.feed.url",
                    "https://calendar.dallasmakerspace.org/events/feed");

            Uri builtUri = Uri.parse(FEED_BASE_URL).buildUpon().build();

            URL urlFeed = null;
            try {
                urlFeed = new URL(builtUri.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) urlFeed.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String icsFeedText = null;
            try {
                // The stream comes from urlConnection, which the finally block disconnects.
                urlConnection.connect();
                // The response is copied in 1024-byte chunks to a cache file, which is overwritten
                // on each run and then read back in full below.
                InputStream urlInputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                OutputStream urlOutputStream = new FileOutputStream(
                        new File(context.getCacheDir(), "dmsFeedIcsFile"));

                byte data[] = new byte[1024];
                int count;
                while ((count = urlInputStream.read(data)) != -1) {
                    urlOutputStream.write(data, 0, count);
                }
                urlOutputStream.flush();
                urlOutputStream.close();
                urlInputStream.close();
                try {
                    File fileToRead = new File(context.getCacheDir(), "dmsFeedIcsFile");
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileToRead)));
                    String line;
                    StringBuffer buffer = new StringBuffer();
                    while ((line = br.readLine()) != null) {
                        // readLine strips line terminators, so "\n" is added back to keep the
                        // event fields on separate lines for the parsers.
                        buffer.append(line + "\n");
                    }
                    br.close();
                    icsFeedText = buffer.toString();
                } catch (IOException e){
                    e.printStackTrace();
                }


            } catch (IOException e) {
                e.printStackTrace();
                Log.d("urlConnection", "urlConnection getInputStream failed");

            } finally {
                // Runs whether the download succeeded or threw.
                urlConnection.disconnect();

            }
            // icsFeedText stays null if the download or the read-back failed, so in that case
            // nothing is parsed and no notification is posted.
            if (icsFeedText != null && !icsFeedText.equals("")) {
                // Split the feed text into the raw text of each event
                icsFeedText = icsFeedText.replace("END:VEVENT", "");

                // After END:VEVENT is removed, splitting on BEGIN:VEVENT gives one chunk per event
                // plus a leading header chunk; for example "H BEGIN:VEVENT a END:VEVENT
                // BEGIN:VEVENT b END:VEVENT" gives ["H ", " a ", " b "].
                String[] eventsText = icsFeedText.split("BEGIN:VEVENT");

                // for each event, verify existence, if not exist then add to DB
                for (String eventText : eventsText) {

                    // saves eventid as eventuid here
                    String eventUid = DmsEventsFragment.getEventIdFromRawEventText(eventText);
                    // Only chunks with an id that is not already stored are parsed, so repeated
                    // runs do not add duplicate rows.
                    if (!eventUid.equals("") &&
                            !dbHandler.eventExists(eventUid)) {

                        // Backslashes are removed before the name and description are parsed, so
                        // "Wood\, Metal" becomes "Wood, Metal".
                        String eventName = DmsEventsFragment.getEventNameFromRawEventText(eventText.replace("\\", ""));
                        String eventDescription = DmsEventsFragment.getEventDescriptionFromRawEventText(eventText.replace("\\", ""));
                        String eventUrl = DmsEventsFragment.getEventUrlFromRawEventText(eventText);
                        long eventDateTime = DmsEventsFragment.getEventDateFromRawEventText(eventText);

                        // An event is stored only if it has an id, a name, a URL and a positive
                        // date; an empty description is allowed.
                        if (!eventUid.equals("") &&
                                !eventName.equals("") &&
                                !eventUrl.equals("") &&
                                eventDateTime > 0) {

                            DmsEvent dmsEvent = new DmsEvent(eventUid,
                                    eventName,
                                    eventDescription,
                                    eventUrl,
                                    eventDateTime
                            );
                            dbHandler.addEvent(dmsEvent);

                            // For keyword filtering.
                            if (keywordsArrayNotEmpty) {
                                for (String keyword : keywordArray) {
                                    // The count rises once per matching keyword, so an event that
                                    // matches two keywords adds 2; below, only whether the count
                                    // is above zero matters.
                                    if (eventName.toLowerCase().contains(keyword)
                                            || eventDescription.toLowerCase().contains(keyword)) {
                                        numNewKeywordEvents += 1;
                                    }
                                }
                            }
                        }

                    }
                } // end of for-loop

            } // end of if response != null for feed
            if (numNewKeywordEvents > 0) {
                Log.d("onStartJob", " numNewKeywordEvents > 0 ");

                // A single notification covers all matches, and because its ID is fixed it
                // replaces any earlier one.
                NotificationUtilities.notifyUserNewEvents(context);
            } else {
                Log.d("onStartJob", " numNewKeywordEvents = 0 ");
            }



            return null;
        }
    }
    @Override
    public boolean onStopJob(JobParameters job) {

        // Cancel the running feed retrieval.
        if (mBackgroundRetrieveDmsEvents !=null){
            // cancel(true) may interrupt the worker thread; a cancelled AsyncTask does not run
            // onPostExecute, so jobFinished is not called from there.
            mBackgroundRetrieveDmsEvents.cancel(true);
        }
        // True asks the dispatcher to reschedule the stopped job.
        return true;
    }
}
