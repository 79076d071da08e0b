/*
 * Shows stored calendar events in a swipeable RecyclerView list and fills the database from an
 * iCalendar feed downloaded in the background. The menu starts RetrieveDmsEventsFromNewFeed, which
 * streams the feed to a cache file and splits it into VEVENT chunks. The static extractors pull
 * id, name, description, URL and start time from each chunk, and only ids the database lacks are
 * added. The fields eventList, adapter, showFavoritesOnly and rvEventsPosition are shared by the
 * lifecycle callbacks, menu handlers, swipe callback and task. onAttach must set mContext and
 * onResume must build the adapter before any handler calls replaceEvents.
 */
package com.solnetor.android.dmsnewevents.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solnetor.android.dmsnewevents.R;
import com.solnetor.android.dmsnewevents.adapter.DmsEventArrayAdapter;
import com.solnetor.android.dmsnewevents.model.DmsEvent;
import com.solnetor.android.dmsnewevents.utils.MyDBHandler;
import com.solnetor.android.dmsnewevents.utils.NotificationUtilities;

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
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The adapter is built with this fragment, so it can call refreshFavoritesList back after a
 * favorite changes.
 */
public class DmsEventsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        SearchView.OnQueryTextListener, DmsEventArrayAdapter.AdapterFavoritesRefreshCallback {

    /**
     * Bundle key for the index of the first completely visible row, so the scroll point survives
     * recreation.
     */
    private static final String PRESERVE_RV_EVENTS_POSITION = "PRESERVE_RV_EVENTS_POSITION";
    private static final String TAG = "DmsEventsFragment";
    private ProgressBar progressBar;
    RecyclerView recyclerView;
    DmsEventArrayAdapter adapter;
    /**
     * Reassigned by every reload and handed to the adapter through replaceEvents or a new adapter.
     */
    List<DmsEvent> eventList;
    /**
     * Rebuilt from preferences in onResume and again whenever the highlight keyword preference
     * changes.
     */
    public ArrayList<String> preferenceEventHighlightKeywordsList;
    /**
     * Set in onAttach; every MyDBHandler and the preference lookup depend on it.
     */
    Context mContext;
    /**
     * Kept from onCreateOptionsMenu so setMenu can toggle item visibility after later mode
     * changes.
     */
    private Menu menu;
    /**
     * Chooses getFavorites over getData in onResume, the swipe callback and onPostExecute.
     */
    private boolean showFavoritesOnly;
    /**
     * Written in onPause and restored from the Bundle in onCreateView, then used once in onResume
     * to scroll.
     */
    private int rvEventsPosition = 0;

    /**
     * Inner, non-static task, so it reads and writes the fragment's progress bar, list and adapter
     * directly; each progress update carries the pair (chunk index, chunk count).
     */
    class RetrieveDmsEventsFromNewFeed extends AsyncTask<Void, Integer, Void> {
        /**
         * Used only when the system property "dms.feed.url" is not set.
         */
        final static String DMS_EVENT_FEED_URL = "https://calendar.events-hub.example/events/feed";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar is reset and shown on the UI thread before the background work starts.
            DmsEventsFragment.this.progressBar.setProgress(0);
            DmsEventsFragment.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            MyDBHandler dbHandler = new MyDBHandler(DmsEventsFragment.this.mContext, null, null, 3);
            // The new flag is cleared for every stored event before downloading, so it is cleared
            // even if the download or parsing fails.
            dbHandler.setAllIsNewEventToFalse();

            String icsFeedText = null;

            // Construct the URL for the DMS ics feed query
            final String DMS_EVENT_FEED_BASE_URL = System.getProperty("dms.feed.url", DMS_EVENT_FEED_URL);

            // The feed address goes through Uri and then URL; only URL can open the connection.
            Uri builtUri = Uri.parse(DMS_EVENT_FEED_BASE_URL).buildUpon().build();
            URL url = null;
            try {
                url = new URL(builtUri.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Create the request to the DMS Calendar, and open the connection
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Download the ICS feed into the cache directory, then read it back
            try {
                // The feed is streamed to the cache file in 1024-byte chunks; FileOutputStream
                // without append replaces any earlier copy.
                urlConnection.connect();

                // download the file
                InputStream input = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                OutputStream output = new FileOutputStream(new File(mContext.getCacheDir(), "dmsFeedIcsFile"));

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // Read the cached file into a String
                try {
                    File file = new File(mContext.getCacheDir(), "dmsFeedIcsFile");
                    // readLine drops line terminators, so each line is re-ended with "\n"; the
                    // extractors treat "\n" as the end of a property line.
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        stringBuffer.append(line + "\n");
                    }
                    in.close();
                    icsFeedText = stringBuffer.toString();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("urlConnection", "urlConnection getInputStream failed");
            } finally {
                // The connection is released in finally, whether or not the download succeeded.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            // if you've got the string, break up the file into chunks to process the events
            if (icsFeedText != null && !icsFeedText.equals("")) {

                // Dropping END:VEVENT and splitting on BEGIN:VEVENT leaves one chunk per event
                // plus the text before the first event. For "HDR BEGIN:VEVENT A END:VEVENT
                // BEGIN:VEVENT B END:VEVENT" the array is "HDR ", " A ", " B ".
                icsFeedText = icsFeedText.replace("END:VEVENT", "");
                String[] events = icsFeedText.split("BEGIN:VEVENT");

                String eventId = "", eventName = "", eventDescription = "", eventUrl = "";
                long eventLongDate;

                String thisEventRawString;
                Log.d("Number of Events: ", Integer.toString(events.length));
                for (int i = 0; i < events.length; i++) {
                    Log.d("iterating", Integer.toString(i));
                    thisEventRawString = events[i];
                    eventId = getEventIdFromRawEventText(thisEventRawString);
                    // A chunk without a "UID:...@" id, such as a header chunk without one, yields
                    // "" and is skipped; known ids are not parsed again.
                    if (!eventId.equals("") && !dbHandler.eventExists(eventId)) {
                        Log.d("eventExists?", "false for: " + eventId);
                        // Backslashes are removed from the text for the name and description only;
                        // the URL and date are read from the unmodified chunk.
                        eventName = getEventNameFromRawEventText(thisEventRawString.replace("\\", ""));
                        eventDescription = getEventDescriptionFromRawEventText(thisEventRawString.replace("\\", ""));
                        eventUrl = getEventUrlFromRawEventText(thisEventRawString);
                        eventLongDate = getEventDateFromRawEventText(thisEventRawString);

                        // An event is stored only with an id, name, URL and positive start time;
                        // an empty description is allowed.
                        if (!eventId.equals("") && !eventName.equals("") && !eventUrl.equals("") && eventLongDate > 0)
                            dbHandler.addEvent(new DmsEvent(
                                    eventId,
                                    eventName,
                                    eventDescription,
                                    eventUrl,
                                    eventLongDate));

                    }
                    // This is how you can update the progress bar
                    publishProgress(i, events.length);

                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // calculate the progress
            int percentComplete  = percentComplete(progress[0], progress[1]);
            DmsEventsFragment.this.progressBar.setProgress(percentComplete);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Runs on the UI thread after doInBackground returns, so the list refresh happens
            // after all inserts.
            MyDBHandler dbHandler = new MyDBHandler(DmsEventsFragment.this.mContext, null, null, 3);

            // The list is only reloaded when onResume has already created it, in the mode it shows.
            // The adapter is updated with the same reference.
            if (eventList != null) eventList = showFavoritesOnly ? dbHandler.getFavorites() : dbHandler.getData();
            if (adapter != null) adapter.replaceEvents(eventList);

        }

        @Override
        protected void onCancelled(Void result){
            super.onCancelled(result);
            // A cancelled task skips onPostExecute, so the bar has to be hidden here as well.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attach comes before onCreateView and onResume, so mContext is set before any database or
        // preference use.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_events, container, false);

        // Without this flag onCreateOptionsMenu is not called and the mode and search items never
        // appear.
        setHasOptionsMenu(true);

        recyclerView = v.findViewById(R.id.rvEvents);
        progressBar = v.findViewById(R.id.progressBar);

        // A recreated fragment gets its scroll index back; a fresh one keeps 0 and does not
        // scroll.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PRESERVE_RV_EVENTS_POSITION)) {
                this.rvEventsPosition = savedInstanceState.getInt(PRESERVE_RV_EVENTS_POSITION);
            }
        }

        // Each new view starts in all-events mode, which setMenu then reflects.
        showFavoritesOnly = false;
        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        //get user's Highlight Keyword preference
        preferenceEventHighlightKeywordsList = getHighlightKeywordsFromSharedPreferences();
        if (preferenceEventHighlightKeywordsList != null)
            Log.d("EventHighlightKeywordsL", preferenceEventHighlightKeywordsList.toString());

        MyDBHandler dbHandler = new MyDBHandler(mContext, null, null, 3);

        // The list is read from the database on every resume, so changes made while paused show
        // up.
        if (!showFavoritesOnly) eventList = dbHandler.getData();
        else eventList = dbHandler.getFavorites();

        // An empty result gets a single informational row, so the list is never blank.
        if (eventList.size() <= 0) {
            eventList.add(new DmsEvent(
                    "event id",
                    "No New Events",
                    "Press \"Retrieve New Events\" to check for new events",
                    "https://calendar.events-hub.example/",
                    System.currentTimeMillis()));
        }

        //Initialize the adapter with the events
        adapter = new DmsEventArrayAdapter(this, eventList, mContext);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(adapter);


        final DmsEventsFragment fragment = this;

        // Drag directions are 0 and onMove returns false, so rows can only be swiped, left or
        // right.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Set the view as not a new event in the db
                String eventId = (String) viewHolder.itemView.getTag();
                MyDBHandler dbHandler = new MyDBHandler(mContext, null, null, 3);
                dbHandler.setIsNewEventToFalse(eventId);
                // The whole list is reloaded in the current mode instead of removing one row.
                eventList = showFavoritesOnly ? dbHandler.getFavorites() : dbHandler.getData();

                // A new adapter and layout manager replace the old ones, so the list starts again
                // from its first row.
                adapter = new DmsEventArrayAdapter(fragment, eventList, mContext);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                recyclerView.setAdapter(adapter);
            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Index 0 needs no scroll, and the lower bound also excludes the -1 that
        // LinearLayoutManager returns when no row is completely visible.
        if (rvEventsPosition > 0 && rvEventsPosition <= eventList.size()) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
            layoutManager.scrollToPosition(this.rvEventsPosition);
        }

        // Opening the list dismisses every notification posted by NotificationUtilities.
        NotificationUtilities.clearAllNotifications(mContext);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_dms_events_fragment, menu);
        // Kept so that setMenu can change item visibility outside this callback.
        this.menu = menu;

        SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        // Each change in the search text goes to onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        // Matches the items to the current mode, for example after recreation.
        setMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setMenu() {
        // Exactly one of the two mode items is visible; search is offered only in all-events mode.
        if(!showFavoritesOnly) {
            this.menu.findItem(R.id.action_showFavorites).setVisible(true);
            this.menu.findItem(R.id.action_showAll).setVisible(false);
            this.menu.findItem(R.id.action_search).setVisible(true);
        } else {
            this.menu.findItem(R.id.action_showFavorites).setVisible(false);
            this.menu.findItem(R.id.action_showAll).setVisible(true);
            this.menu.findItem(R.id.action_search).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_retrieveNewEvents:
                actionRetrieveNewEventsClickHandler();
                return true;
            case R.id.action_reset:
                actionResetClickHandler();
                return true;
            case R.id.action_showFavorites:
                actionShowFavoritesClickHandler();
                return true;
            case R.id.action_showAll:
                // The flag is cleared before the handler runs, so its setMenu call shows the
                // favorites item again.
                showFavoritesOnly = false;
                actionShowAllClickHandler();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void actionRetrieveNewEventsClickHandler() {
        // first check for network connectivity and display an error to the user if it doesn't work
        if (!isConnectedToNetwork()) {
            Toast.makeText(getActivity(), "Please check your network connection", Toast.LENGTH_SHORT).show();
        } else {
            new RetrieveDmsEventsFromNewFeed().execute();
        }
    }

    public void actionResetClickHandler() {
        MyDBHandler dbHandler = new MyDBHandler(mContext, null, null, 3);
        // Marks every stored event new again and reloads the full list through the existing
        // adapter.
        dbHandler.setAllIsNewEventToTrue();
        eventList = dbHandler.getData();
        this.adapter.replaceEvents(eventList);
    }

    public void actionShowFavoritesClickHandler() {
        MyDBHandler dbHandler = new MyDBHandler(mContext, null, null, 3);
        eventList = dbHandler.getFavorites();
        this.adapter.replaceEvents(eventList);
        // The flag is set after the list swap and before setMenu, which reads it to hide the
        // favorites and search items.
        this.showFavoritesOnly = true;
        setMenu();
    }

    public void actionShowAllClickHandler() {
        MyDBHandler dbHandler = new MyDBHandler(mContext, null, null, 3);
        // Reloads every event; the caller has already cleared showFavoritesOnly.
        eventList = dbHandler.getData();
        this.adapter.replaceEvents(eventList);
        setMenu();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored for recreation and read back in onCreateView.
        outState.putInt(PRESERVE_RV_EVENTS_POSITION,
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition());
    }

    @Override
    public void onPause() {
        // Covers a pause and resume without recreation, where no Bundle is restored.
        this.rvEventsPosition =
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String query) {
        actionSearch(query);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    public void actionSearch(String query) {
        MyDBHandler dbHandler = new MyDBHandler(mContext, null, null, 3);
        // An empty query restores the full list; any other text goes to the database search.
        if (!query.equals("")) eventList = dbHandler.search(query);
        else eventList = dbHandler.getData();
        // When nothing matches, a single "No Matching Events" row is shown in place of a blank
        // list.
        if (eventList.size() > 0) this.adapter.replaceEvents(eventList);
        else {
            eventList.add(new DmsEvent(
                    "event id",
                    "No Matching Events",
                    " View All Events",
                    "https://calendar.events-hub.example/",
                    System.currentTimeMillis()));
            this.adapter.replaceEvents(eventList);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    // Gather user's highlight notification keywords String from SharedPreferences
    public ArrayList<String> getHighlightKeywordsFromSharedPreferences() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        String preferenceEventHighlightKeywords = sharedPreferences.getString(
                "event_highlight_keywords", "").trim();
        // Registering here means any later preference change calls onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        ArrayList<String> foundPreferenceEventHighlightKeywordsList =
                new ArrayList<String>();

        if (!preferenceEventHighlightKeywords.equals("")) {
            // Splits on commas and drops blank entries. For example " music, ,art " trims to
            // "music, ,art", splits to "music", " ", "art" and keeps "music" and "art".
            String[] foundKeywords = preferenceEventHighlightKeywords.split(",");
            for (String fk : foundKeywords) {
                if (!fk.trim().equals(""))
                    foundPreferenceEventHighlightKeywordsList.add(fk.trim());
            }
        }

        return foundPreferenceEventHighlightKeywordsList;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("onStartJob", "preference change in fragment, " +
                "onSharedPreferenceChanged preference string: " + key);
        // Only the highlight keyword preference triggers a rebuild; other keys are just logged.
        if (key.equals("event_highlight_keywords")) {
            preferenceEventHighlightKeywordsList = getHighlightKeywordsFromSharedPreferences();
        }
    }
    @Override
    public void refreshFavoritesList() {
        // In favorites mode the list is queried again, so an event that is no longer a favorite
        // drops out; otherwise the same rows are only redrawn.
        if(showFavoritesOnly) actionShowFavoritesClickHandler();
        else adapter.notifyDataSetChanged();
    }

    // String extractor method to return the first occurrence of the DMS Calendar event Id
    // in a String between "UID:" and "@"
    public static String getEventIdFromRawEventText(String eventRawString) {
        // When "UID:" is absent indexOf gives -1, so the start is 3, and the check below needs
        // more than 3. For example "UID:abc123@host" gives "abc123".
        int eventIdStart = eventRawString.indexOf("UID:")+4;
        int eventIdEnd = eventRawString.indexOf("@", eventIdStart);

        if (eventIdStart > 3 && eventIdEnd > -1) {
            return eventRawString.substring(eventIdStart, eventIdEnd).trim();

        } else return "";
    }

    // String extractor method to return the first occurrence of the DMS Calendar event name
    // in a String between "SUMMARY:" and "DESCRIPTION:"
    public static String getEventNameFromRawEventText(String eventRawString) {
        // The name runs up to a later DESCRIPTION:, or else to the end of its line.
        int eventNameStart = eventRawString.indexOf("SUMMARY:")+8;
        // For "SUMMARY:Talk\nDESCRIPTION:Info" the name is the text between the two markers,
        // trimmed to "Talk".
        int eventNameEnd = eventRawString.indexOf("DESCRIPTION:", eventNameStart);
        if (eventNameEnd < 0) eventNameEnd = eventRawString.indexOf("\n", eventNameStart);

        String normalizedEventName = eventRawString
                .substring(eventNameStart, eventNameEnd).trim();
        normalizedEventName.replace("\\","");

        return normalizedEventName;
    }

    // String extractor method to return the first occurrence of the DMS Calendar event description
    // in a String between "DESCRIPTION:" and "Event details"
    public static String getEventDescriptionFromRawEventText(String eventRawString) {

        // The description runs up to the literal text "Event details", or else to the end of its
        // line. An event without DESCRIPTION: has an empty one.
        int eventDescriptionStart = eventRawString.indexOf("DESCRIPTION:")+12;
        int eventDescriptionEnd = eventRawString.indexOf("Event details", eventDescriptionStart);
        // A missing "DESCRIPTION:" gives -1 + 12 = 11, so any start below 12 means there is no
        // description.
        if (eventDescriptionStart < 12) return "";
        if (eventDescriptionEnd < 0) eventDescriptionEnd = eventRawString.indexOf("\n", eventDescriptionStart);

        String normalizedEventDescription = eventRawString
                .substring(eventDescriptionStart, eventDescriptionEnd).trim();
        normalizedEventDescription.replace("\\","");

        return normalizedEventDescription;
    }

    // String extractor method to return the first occurrence of the DMS Calendar event url
    // in a String between "URI:" and the following \n
    public static String getEventUrlFromRawEventText(String eventRawString) {
        // The URL runs from after "URI:" to the next "\n", which the line re-termination during
        // download guarantees for each line.
        int eventUrlStart = eventRawString.indexOf("URI:")+4;
        int eventUrlEnd = eventRawString.indexOf("\n", eventUrlStart);

        return eventRawString.substring(eventUrlStart, eventUrlEnd).trim();
    }

    // Long extractor method to return the DMS Calendar event long date:
    // 1. the 8 chars after the ":" that ends "DTSTART" and its parameters (this yields the YYYYMMDD)
    // 2. the HHMM after a following "T"; a date alone (an all-day event) starts at midnight
    public static long getEventDateFromRawEventText(String eventRawString) {

        // This expects "DTSTART", its value after the next ":" as YYYYMMDD, then optionally "T",
        // HHMMSS and a "Z" for UTC. For example, time text "183000" gives hour 18 and minute 30.
        int eventDateStart = eventRawString.indexOf(":", eventRawString.indexOf("DTSTART"))+1;
        // The value is read at fixed offsets from its start: characters 0-7 are the date, 8 is 'T'
        // when a time follows, 9-14 are the time and 15 is 'Z' for UTC (eventTimeStart + 6).
        String eventDateText = eventRawString.substring(eventDateStart, eventDateStart+8);
        String eventYear = eventDateText.substring(0,4);
        String eventMonth = eventDateText.substring(4,6);
        String eventDay= eventDateText.substring(6,8);

        int eventTimeStart = eventDateStart + 9;
        // A date alone has no 'T' at offset 8, so "0000" is used and the event starts at midnight.
        boolean hasTime = eventRawString.charAt(eventDateStart + 8) == 'T';
        // Only a time ending in "Z" is UTC; others are read as local time.
        boolean isUtc = hasTime && eventRawString.charAt(eventTimeStart + 6) == 'Z';
        String eventDateAndTimeText = hasTime ? eventRawString.substring(eventTimeStart, eventTimeStart + 4) : "0000";
        String eventHour = eventDateAndTimeText.substring(0,2);
        Log.d("eventDateText hour: ", eventHour);
        String eventMinute = eventDateAndTimeText.substring(2,4);
        Log.d("eventDateText minute: ", eventMinute);

        Calendar cal = Calendar.getInstance();

        // Calendar months are zero-based, so the text "03" becomes month 2.
        cal.set(Calendar.MONTH, Integer.parseInt(eventMonth)-1);
        cal.set(Calendar.YEAR, Integer.parseInt(eventYear));
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(eventDay));
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(eventHour));
        cal.set(Calendar.MINUTE, Integer.parseInt(eventMinute));

        // shift a UTC time by the device's time zone offset
        long localInMillis = cal.getTimeInMillis();
        Time eventTime=new Time();

        // For a UTC time, the device zone's offset at that instant is added; for a zone two hours
        // ahead that is 7,200,000 ms. Local times are passed through unchanged.
        eventTime.set(localInMillis + (isUtc ? TimeZone.getDefault().getOffset(localInMillis) : 0));

        // toMillis turns the Time value back into epoch milliseconds, the value stored with the
        // event.
        return eventTime.toMillis(true);
    }

    public int percentComplete(int progress, int max)
    {
        // A progress or max of 0 gives 0, which also avoids dividing by zero. Otherwise the value
        // is rounded, so 2 of 3 gives 67.
        int p = 0;
        if (progress > 0 && max > 0)
            p = Math.round((float) progress / max * 100);
        return p;
    }

    // Check for network connectivity- if not connected we'll only display events in the database
    public boolean isConnectedToNetwork(){
        // getActivity must be non-null, so this works only while the fragment is attached, as it
        // is when a menu item is clicked.
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // not connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        return isConnected;
    }

}
