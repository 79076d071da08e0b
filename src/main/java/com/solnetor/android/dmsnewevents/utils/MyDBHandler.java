/*
 * Stores fetched events in one SQLite table and answers the app's queries: the events flagged new,
 * the favorites, and a case-insensitive text search, each returned as a date-sorted list of
 * DmsEvent. Each row carries two flags, new and favorite, and the update methods change them for
 * one event or for every event. Each data method opens the database, does its work and closes it
 * again, so no connection is held between calls.
 */
package com.solnetor.android.dmsnewevents.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solnetor.android.dmsnewevents.model.DmsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The events database; every handler opens the same file whatever name it is given, so all
 * callers share the stored events.
 */
public class MyDBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dmsEvents.db";
    private static final String TABLE_EVENTS = "events";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_EVENT_ID = "eventid";
    private static final String COLUMN_EVENT_NAME = "eventname";
    private static final String COLUMN_EVENT_DESCRIPTION = "eventdescription";
    private static final String COLUMN_EVENT_URL = "eventurl";
    private static final String COLUMN_EVENT_DATE = "eventdate";
    private static final String COLUMN_IS_NEW_EVENT = "isnewevent";
    private static final String COLUMN_IS_FAVORITE = "isfavorite";

    public MyDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because eventid is UNIQUE, a second insert with the same feed id is refused. New rows
        // default to new (1) and not favorite (0).
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_EVENT_ID + " TEXT UNIQUE, " +
                COLUMN_EVENT_NAME + " TEXT, " +
                COLUMN_EVENT_DESCRIPTION + " TEXT, " +
                COLUMN_EVENT_URL + " TEXT, " +
                COLUMN_EVENT_DATE + " INTEGER, " +
                COLUMN_IS_NEW_EVENT + " INTEGER DEFAULT 1, " +
                COLUMN_IS_FAVORITE + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so every stored event is lost, favorite flags included.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        onCreate(db);
    }

    public void addEvent(DmsEvent event) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EVENT_ID, event.getEventId());
        values.put(COLUMN_EVENT_NAME, event.getEventName());
        values.put(COLUMN_EVENT_DESCRIPTION, event.getEventDescription());
        values.put(COLUMN_EVENT_URL, event.getEventURL());
        values.put(COLUMN_EVENT_DATE, event.getEventDateLong());
        // An added event starts as new and not a favorite, which matches the column defaults.
        values.put(COLUMN_IS_NEW_EVENT, 1);
        values.put(COLUMN_IS_FAVORITE, 0);
        SQLiteDatabase db = getWritableDatabase();
        // On the UNIQUE conflict, insert returns -1 instead of throwing, and the row already
        // stored keeps its flags. Re-adding an event therefore cannot reset it to new or clear its
        // favorite.
        db.insert(TABLE_EVENTS, null, values);
        db.close();
    }

    public boolean eventExists(String eventId) {
        return exists(COLUMN_EVENT_ID + " = ?", eventId);
    }

    /** The new events, in date order. */
    public List<DmsEvent> getData() {
        return query(COLUMN_IS_NEW_EVENT + " = 1");
    }

    public List<DmsEvent> getFavorites() {
        return query(COLUMN_IS_FAVORITE + " = 1");
    }

    /** The stored events whose name or description contains the query, in any case. */
    public List<DmsEvent> search(String query) {
        // The query string is bound twice, once per placeholder, and both sides are lower-cased,
        // so "GONE" matches the description "Gone by". The new flag is not checked here, so events
        // already dismissed still turn up.
        return query("instr(lower(" + COLUMN_EVENT_NAME + "), lower(?)) > 0 OR instr(lower("
                + COLUMN_EVENT_DESCRIPTION + "), lower(?)) > 0", query, query);
    }

    public void setAllIsNewEventToFalse() {
        setIsNewEvent(0, null);
    }

    public void setAllIsNewEventToTrue() {
        setIsNewEvent(1, null);
    }

    public void setIsNewEventToFalse(String eventId) {
        setIsNewEvent(0, eventId);
    }

    public boolean getIsFavorite(String eventId) {
        return exists(COLUMN_EVENT_ID + " = ? AND " + COLUMN_IS_FAVORITE + " = 1", eventId);
    }

    /** Flips the event's favorite flag and returns the text that tells which way it went. */
    public String toggleIsFavorite(String eventId) {
        // The value written is the opposite of the stored one. For an id with no row,
        // getIsFavorite gives false, the update touches nothing, and "Added to favorites" is still
        // returned.
        boolean isFavorite = !getIsFavorite(eventId);
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_FAVORITE, isFavorite ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_EVENTS, values, COLUMN_EVENT_ID + " = ?", new String[]{eventId});
        db.close();
        return isFavorite ? "Added to favorites" : "Removed from favorites";
    }

    /** Sets the new flag of one event, or of every event when eventId is null. */
    private void setIsNewEvent(int isNewEvent, String eventId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_NEW_EVENT, isNewEvent);
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause makes update change every row.
        if (eventId == null) db.update(TABLE_EVENTS, values, null, null);
        else db.update(TABLE_EVENTS, values, COLUMN_EVENT_ID + " = ?", new String[]{eventId});
        db.close();
    }

    private boolean exists(String selection, String... selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries counts the matching rows without loading them, and any count above zero
        // means true.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_EVENTS, selection, selectionArgs);
        db.close();
        return count > 0;
    }

    /** The events that match the selection, in date order. */
    private List<DmsEvent> query(String selection, String... selectionArgs) {
        List<DmsEvent> events = new ArrayList<DmsEvent>();
        SQLiteDatabase db = getWritableDatabase();
        // A null column list selects every column. Ordering by eventdate ascending puts
        // 1900000000000 before 2000000000000, and rows with equal dates come back in no set order.
        Cursor cursor = db.query(TABLE_EVENTS, null, selection, selectionArgs, null, null,
                COLUMN_EVENT_DATE);
        while (cursor.moveToNext()) {
            // Columns are looked up by name, so the table's column order does not matter. The
            // flags and _id are not carried into DmsEvent.
            events.add(new DmsEvent(
                    cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_ID)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_NAME)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_DESCRIPTION)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_URL)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_EVENT_DATE))));
        }
        // The cursor and then the database are closed before returning, so the caller gets only
        // the list.
        cursor.close();
        db.close();
        return events;
    }
}
