/*
 * Drives MainActivity under Robolectric against a real events database and, where needed, a
 * loopback feed server. Tests seed rows through MyDBHandler and start the activity. They then read
 * the shown rows' texts and backgrounds, press toolbar menu items or send touch gestures, idling
 * the main looper after each step so posted work is laid out before asserting.
 * BackgroundRetrievalTest reuses the feed and waiting helpers here.
 */
package com.solnetor.android.dmsnewevents.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solnetor.android.dmsnewevents.R;
import com.solnetor.android.dmsnewevents.model.DmsEvent;
import com.solnetor.android.dmsnewevents.utils.MyDBHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import feedserver.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private HttpServer feedServer;

    @After
    public void tearDown() {
        if (feedServer != null) feedServer.stop(0);
        System.clearProperty("dms.feed.url");
    }

    static void store(Context context, String id, String name, String description, long date) {
        // The page address is built from the id, so event "2" opens the address ending in
        // /events/view/2, which tappingARowOpensTheEventPage checks.
        new MyDBHandler(context, null, null, 3).addEvent(
                new DmsEvent(id, name, description, "https://calendar.events-hub.example/events/view/" + id, date));
    }

    /** Serves stubs/feed.ics on loopback and points both downloads at it. */
    public static HttpServer serveSampleFeed() throws java.io.IOException {
        return serveFeed(Paths.get("stubs/feed.ics"));
    }

    static HttpServer serveFeed(Path feed) throws java.io.IOException {
        // Port 0 lets the system pick a free port, and the property then carries the port actually
        // bound.
        HttpServer server = FeedServer.start(feed, 0);
        System.setProperty("dms.feed.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/events/feed");
        return server;
    }

    /** Idles the main looper until the condition holds, while background tasks run. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The wait has a ten-second deadline. Each pass advances the main looper's clock by 50 ms
        // so posted and delayed work runs, then sleeps 10 ms of real time so background threads
        // can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Stores three events; the two that stay new are the laser and the woodshop ones. */
    private MainActivity startWithEvents() {
        // The events are stored out of date order. Old Meetup (1800000000000) comes before Laser
        // (1900000000000), which comes before Woodshop (2000000000000), so any shown order comes
        // from the date sort and not from insertion.
        store(context, "2", "Woodshop Safety", "Table saw class", 2000000000000L);
        store(context, "1", "Laser Cutter Basics", "Cut acrylic", 1900000000000L);
        store(context, "3", "Old Meetup", "Gone by", 1800000000000L);
        // Old Meetup stays stored but is no longer new, so it is hidden from the main list yet
        // still reachable by search, favorites and reset.
        new MyDBHandler(context, null, null, 3).setIsNewEventToFalse("3");
        return start();
    }

    private MainActivity start() {
        // setup runs the activity through create, start, resume and visible, and idling then
        // flushes any pending work before the checks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.rvEvents);
    }

    private List<View> rows() {
        // Only attached child views are read, so rows below the screen are not counted; idling
        // first lays out any pending adapter change.
        idle();
        RecyclerView recyclerView = list();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) rows.add(recyclerView.getChildAt(i));
        return rows;
    }

    private List<String> names() {
        return texts(R.id.tvEventName);
    }

    /** The text of the given view in each shown row. */
    private List<String> texts(int viewId) {
        List<String> texts = new ArrayList<String>();
        for (View row : rows()) texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        return texts;
    }

    private static int background(View row) {
        // A result of 0 means no solid color background, which the tests treat as neither
        // highlighted nor favorite.
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
    }

    private Menu menu() {
        Toolbar toolbar = controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu();
    }

    private void clickMenu(int id) {
        // performIdentifierAction returns false when nothing handled the item, which fails the
        // test.
        assertTrue(menu().performIdentifierAction(id, 0));
        idle();
    }

    @Test
    public void startShowsNewEventsInDateOrderAndClearsNotifications() {
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before start must be gone once the activity is up.
        com.solnetor.android.dmsnewevents.utils.NotificationUtilities.notifyUserNewEvents(context);
        startWithEvents();
        assertEquals(Arrays.asList("Laser Cutter Basics", "Woodshop Safety"), names());
        View first = rows().get(0);
        assertEquals("Cut acrylic", ((TextView) first.findViewById(R.id.tvEventDescription)).getText().toString());
        // The expected date text comes from DmsEvent's own formatter, so the check does not rely
        // on a hard-coded date string.
        assertEquals(new DmsEvent("1", "", "", "", 1900000000000L).getEventDateString(),
                ((TextView) first.findViewById(R.id.tvEventDate)).getText().toString());
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void aParcelledEventKeepsItsDate() {
        DmsEvent event = new DmsEvent("1", "Laser Cutter Basics", "Cut acrylic", "https://calendar.events-hub.example/", 1900000000000L);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinding the parcel makes reading start where writing began.
        parcel.setDataPosition(0);
        assertEquals(event.getEventDateString(), DmsEvent.CREATOR.createFromParcel(parcel).getEventDateString());
    }

    @Test
    public void startWithNothingStoredShowsTheNoNewEventsRow() {
        start();
        // With no stored new event, the list shows a single placeholder row instead of being
        // empty.
        assertEquals(Arrays.asList("No New Events"), names());
    }

    @Test
    public void keywordsInAnyCaseHighlightMatchingRows() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("event_highlight_keywords", " pottery, ,ACRYLIC").apply();
        startWithEvents();
        List<View> rows = rows();
        assertEquals(context.getResources().getColor(R.color.colorKeywordHighlight), background(rows.get(0)));
        assertEquals(0, background(rows.get(1)));
    }

    @Test
    public void tappingARowOpensTheEventPage() {
        MainActivity activity = startWithEvents();
        // Row 1 is Woodshop Safety with id 2. The captured intent is replayed into
        // EventWebViewActivity, whose WebView is the only child of its content view.
        rows().get(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EventWebViewActivity page = Robolectric.buildActivity(EventWebViewActivity.class, intent).setup().get();
        assertEquals("Woodshop Safety", page.getTitle().toString());
        android.view.ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals("https://calendar.events-hub.example/events/view/2",
                shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void longPressTogglesFavoriteWithTheHandlersToastAndLayout() {
        startWithEvents();
        // A long press flips the stored flag and the row's background to the favorite color, and a
        // second long press turns both back.
        rows().get(0).performLongClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getResources().getColor(R.color.colorFavorite), background(rows().get(0)));
        rows().get(0).performLongClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, background(rows().get(0)));
    }

    @Test
    public void showFavoritesThenShowAll() {
        startWithEvents();
        // The favorite flag is set on the non-new event directly in the database, which shows that
        // favorites mode ignores the new flag.
        new MyDBHandler(context, null, null, 3).toggleIsFavorite("3");
        clickMenu(R.id.action_showFavorites);
        assertEquals(Arrays.asList("Old Meetup"), names());
        // In favorites mode, search and show-favorites are hidden and show-all is offered;
        // show-all reverses that.
        assertFalse(menu().findItem(R.id.action_search).isVisible());
        assertTrue(menu().findItem(R.id.action_showAll).isVisible());
        assertFalse(menu().findItem(R.id.action_showFavorites).isVisible());
        // Unmarking the last favorite in this mode leaves the placeholder row.
        rows().get(0).performLongClick();
        assertEquals(Arrays.asList("No Matching Events"), names());

        clickMenu(R.id.action_showAll);
        // Show-all returns to the new events only, so Old Meetup drops out.
        assertEquals(Arrays.asList("Laser Cutter Basics", "Woodshop Safety"), names());
        assertTrue(menu().findItem(R.id.action_search).isVisible());
        assertFalse(menu().findItem(R.id.action_showAll).isVisible());
    }

    @Test
    public void swipingARowDismissesItAndResetBringsEveryEventBack() {
        startWithEvents();
        // Swiping Laser, the first row, removes it from the new list.
        swipe(rows().get(0));
        assertEquals(Arrays.asList("Woodshop Safety"), names());

        clickMenu(R.id.action_reset);
        // Reset makes every stored event new again, so all three show in date order.
        assertEquals(Arrays.asList("Old Meetup", "Laser Cutter Basics", "Woodshop Safety"), names());

        // A swipe in favorites mode keeps showing the favorites.
        new MyDBHandler(context, null, null, 3).toggleIsFavorite("3");
        clickMenu(R.id.action_showFavorites);
        swipe(rows().get(0));
        assertEquals(Arrays.asList("Old Meetup"), names());
    }

    private void swipe(View row) {
        long now = SystemClock.uptimeMillis();
        RecyclerView recyclerView = list();
        // The gesture runs through the row's vertical middle. It goes down at x 10, moves every 30
        // px to 300 and lifts at 300 after 400 ms, then two seconds of looper time let the swipe
        // animation and removal finish.
        float y = row.getTop() + row.getHeight() / 2f;
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 30; x <= 300; x += 30) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 300, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void searchFiltersByNameOrDescriptionInAnyCase() {
        startWithEvents();
        SearchView searchView = (SearchView) menu().findItem(R.id.action_search).getActionView();
        // "GONE" matches only Old Meetup's description, so search covers events that are no longer
        // new and ignores case. Clearing the query restores the new-events list.
        searchView.setQuery("GONE", false);
        assertEquals(Arrays.asList("Old Meetup"), names());
        searchView.setQuery("woodshop", false);
        assertEquals(Arrays.asList("Woodshop Safety"), names());
        searchView.setQuery("pottery", false);
        assertEquals(Arrays.asList("No Matching Events"), names());
        searchView.setQuery("", false);
        assertEquals(Arrays.asList("Laser Cutter Basics", "Woodshop Safety"), names());
    }

    @Test
    public void retrieveNewEventsStoresTheFeedsUnseenEventsOnce() throws Exception {
        feedServer = serveSampleFeed();
        // This event is stored as new beforehand but is not listed after retrieval, so the list
        // then holds only the events the retrieval added.
        store(context, "3", "Old Meetup", "Gone by", 1700000000000L);
        start();
        final View progressBar = controller.get().findViewById(R.id.progressBar);
        clickMenu(R.id.action_retrieveNewEvents);
        // The progress bar shows while the download runs and goes away when it ends, which is the
        // signal idleUntil waits for.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        idleUntil(() -> progressBar.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Laser Cutter Basics", "Woodshop Safety"), names());
        assertEquals("Learn to run the laser cutter safely, from file to finished part.",
                ((TextView) rows().get(0).findViewById(R.id.tvEventDescription)).getText().toString());

        clickMenu(R.id.action_retrieveNewEvents);
        idleUntil(() -> progressBar.getVisibility() == View.GONE);
        // A second run adds nothing, so the placeholder shows. Reset then lists each event once,
        // so the repeated feed entries were not stored twice.
        assertEquals(Arrays.asList("No Matching Events"), names());
        clickMenu(R.id.action_reset);
        assertEquals(Arrays.asList("Old Meetup", "Laser Cutter Basics", "Woodshop Safety"), names());
    }

    @Test
    public void retrieveReadsAllDayAndZonedEventsAndThoseWithoutDetailsText() throws Exception {
        Path feed = Files.createTempFile("feed", ".ics");
        // The feed holds an all-day date, a start time with a zone, and an event with no
        // DESCRIPTION line.
        Files.write(feed, ("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:2001@host\nDTSTART;VALUE=DATE:20270115\n"
                + "SUMMARY:Open Shop Night\nURL;VALUE=URI:https://calendar.events-hub.example/2001\nEND:VEVENT\n"
                + "BEGIN:VEVENT\nUID:2002@host\nDTSTART;TZID=America/Chicago:20270116T190000\n"
                + "SUMMARY:Welding Basics\nDESCRIPTION:MIG welding for beginners.\n"
                + "URL;VALUE=URI:https://calendar.events-hub.example/2002\nEND:VEVENT\nEND:VCALENDAR\n").getBytes());
        feedServer = serveFeed(feed);
        start();
        final View progressBar = controller.get().findViewById(R.id.progressBar);
        clickMenu(R.id.action_retrieveNewEvents);
        idleUntil(() -> progressBar.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Open Shop Night", "Welding Basics"), names());
        // The all-day event shows at midnight, and rows are sorted by start, so 15 January comes
        // before 16 January.
        assertEquals(Arrays.asList("Fri, 15 Jan 2027 12:00 AM", "Sat, 16 Jan 2027 07:00 PM"), texts(R.id.tvEventDate));
        // The missing description shows as empty text.
        assertEquals(Arrays.asList("", "MIG welding for beginners."), texts(R.id.tvEventDescription));
    }

    @Test
    public void retrieveWithoutNetworkOnlyWarns() {
        startWithEvents();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, retrieval only shows a toast, leaves the progress bar hidden and
        // keeps the list as it was.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        clickMenu(R.id.action_retrieveNewEvents);
        assertEquals("Please check your network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progressBar).getVisibility());
        assertEquals(Arrays.asList("Laser Cutter Basics", "Woodshop Safety"), names());
    }

    @Test
    public void scrollPositionSurvivesPauseResumeAndRotation() {
        // Thirty events with distinct dates (ids 10 to 39) give a fixed order that runs longer
        // than the screen.
        for (int i = 10; i < 40; i++) store(context, "" + i, "Event " + i, "Class", 1900000000000L + i);
        start();
        list().scrollToPosition(20);
        idle();
        int first = ((android.support.v7.widget.LinearLayoutManager) list().getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
        // The scroll must have moved, or the restore checks below would pass without proving
        // anything.
        assertTrue(first > 0);
        controller.pause().resume();
        idle();
        assertEquals(first, ((android.support.v7.widget.LinearLayoutManager) list().getLayoutManager())
                .findFirstCompletelyVisibleItemPosition());
        // recreate rebuilds the activity as a configuration change would, and the position must
        // come back.
        controller.recreate();
        idle();
        assertEquals(first, ((android.support.v7.widget.LinearLayoutManager) list().getLayoutManager())
                .findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aboutOpensFromTheMenu() {
        MainActivity activity = start();
        assertTrue(menu().performIdentifierAction(R.id.action_about, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        ArrayList<View> views = new ArrayList<View>();
        // The About text must appear in exactly one view.
        about.getWindow().getDecorView().findViewsWithText(views,
                context.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, views.size());
    }
}
