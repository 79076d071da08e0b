/*
 * Holds one calendar event: its ids, name, description and URL, a Calendar date with the same
 * instant in epoch milliseconds, and a new/old flag. Only the two Long-taking constructors and the
 * Parcel constructor set both date forms. The Calendar-taking ones leave eventDateLong at 0, and
 * the rest leave the Calendar null, yet getEventDateString needs the Calendar. Instances pass
 * between components as Parcelables, so writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.solnetor.android.dmsnewevents.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class DmsEvent implements Parcelable {
    /**
     * No constructor or setter assigns id, so it stays 0 unless it is read from a Parcel.
     */
    private int id;

    private String eventId;
    private String eventName;
    private String eventDescription;
    private String eventURL;
    private Calendar eventDate;
    /**
     * The value is 1 for new and 0 for old, as set by setEventNew and setEventOld; most
     * constructors default it to 1.
     */
    private int isNewEvent;
    /**
     * These epoch milliseconds are the only date form that the Parcel keeps.
     */
    private long eventDateLong;

    /**
     * Sets both eventDate and eventDateLong; getEventDateString needs eventDate and the Parcel
     * keeps only eventDateLong.
     */
    public DmsEvent(String eventId, String eventName, String eventDescription, String eventURL,
                    Long eventDateLong) {

        super();
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventDescription = eventDescription;
        this.eventURL = eventURL;
        this.eventDate = Calendar.getInstance();
        this.eventDate.setTimeInMillis(eventDateLong);
        this.eventDateLong = eventDateLong;
        this.isNewEvent = 1;

    }

    /**
     * Sets eventDate and eventDateLong but leaves eventDescription null.
     */
    public DmsEvent(String eventId, String eventName, String eventURL, Long eventDateLong) {
        super();
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventURL = eventURL;
        this.eventDate = Calendar.getInstance();
        this.eventDate.setTimeInMillis(eventDateLong);
        this.eventDateLong = eventDateLong;
        this.isNewEvent = 1;

    }

    /**
     * Only the Calendar is set here; eventDateLong stays 0 until setEventDateLong is called.
     */
    public DmsEvent(String eventId, String eventName, String eventURL, Calendar eventDate) {
        super();
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventURL = eventURL;
        this.eventDate = eventDate;
        this.isNewEvent = 1;

    }

    /**
     * Neither date form is set here, so setEventDate must be called before getEventDateString.
     */
    public DmsEvent(String eventId, String eventName, String eventURL, int isNewEvent) {
        super();
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventURL = eventURL;
        this.isNewEvent = isNewEvent;

    }

    public DmsEvent(String eventId, String eventName, String eventURL, int isNewEvent,
                    Calendar eventDate) {
        super();
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventURL = eventURL;
        this.isNewEvent = isNewEvent;
        this.eventDate = eventDate;

    }

    /**
     * No description, date or millisecond value is set here; isNewEvent defaults to 1.
     */
    public DmsEvent(String eventId, String eventName, String eventURL) {
        super();
        this.eventId = eventId;
        this.eventName = eventName;
        this.eventURL = eventURL;
        this.isNewEvent = 1;
    }

    // parcelling part
    protected DmsEvent(Parcel in){
        // Reads must follow writeToParcel's order: an int, four strings, a long, then an int.
        this.id = in.readInt();
        this.eventId = in.readString();
        this.eventName = in.readString();
        this.eventDescription = in.readString();
        this.eventURL = in.readString();
        // eventDate is rebuilt from eventDateLong, the only date the Parcel keeps.
        this.eventDateLong = in.readLong();
        this.eventDate = Calendar.getInstance();
        this.eventDate.setTimeInMillis(eventDateLong);
        this.isNewEvent = in.readInt();
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventURL(String eventURL) {
        this.eventURL = eventURL;
    }

    public String getEventURL() {
        return eventURL;
    }

    public long getEventDateLong() {
        return eventDateLong;
    }

    /**
     * setEventDateLong and setEventDate each change one date form only; the other is not updated.
     */
    public void setEventDateLong(long eventDateLong) {
        this.eventDateLong = eventDateLong;
    }

    public void setEventDate(Calendar eventDate) {
        this.eventDate = eventDate;
    }

    public Calendar getEventDate() {
        return eventDate;
    }

    public String getEventDateString() {
        // A clone is formatted so that giving it to the formatter leaves the stored Calendar
        // untouched. The pattern yields the short day name, day, short month, year, 12-hour time
        // and AM/PM marker, in the default locale and the Calendar's time zone.
        Calendar tempDate = (Calendar) eventDate.clone();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "EEE, d MMM yyyy hh:mm aaa");
        sdf.setCalendar(tempDate);
        return sdf.format(tempDate.getTime());
    }

    public void setEventNew() {
        this.isNewEvent = 1;
    }

    public void setEventOld() {
        this.isNewEvent = 0;
    }

    /**
     * Returns the name alone, which is null when no constructor or setter gave one.
     */
    public String toString() {
        return this.eventName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here sets the Parcel layout that the protected Parcel constructor reads back.
        dest.writeInt(id);
        dest.writeString(eventId);
        dest.writeString(eventName);
        dest.writeString(eventDescription);
        dest.writeString(eventURL);
        // Only the millisecond date is written; the reader rebuilds the Calendar from it.
        dest.writeLong(eventDateLong);
        dest.writeInt(isNewEvent);

    }

    /**
     * Parcelable requires this creator; it builds each instance through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DmsEvent> CREATOR = new Parcelable.Creator<DmsEvent>() {
        public DmsEvent createFromParcel(Parcel in) {
            return new DmsEvent(in);
        }

        public DmsEvent[] newArray(int size) {
            return new DmsEvent[size];
        }
    };

}
