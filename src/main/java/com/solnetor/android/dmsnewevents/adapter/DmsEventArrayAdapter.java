/*
 * Feeds a RecyclerView from a list of DmsEvent items and picks one of three row layouts for each
 * item. A database favorite gets the favorite layout first; otherwise a keyword match against a
 * comma-separated preference gets the highlight layout; otherwise the row is normal. A tap passes
 * the event's URL, name, description and date to the context so it can open a web view. A long
 * press toggles the favorite flag in the database, shows the returned text and asks the owning
 * fragment to refresh its favorites. Both callbacks come from casts of the constructor arguments,
 * so the context and the fragment must implement the two interfaces.
 */
package com.solnetor.android.dmsnewevents.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnetor.android.dmsnewevents.R;
import com.solnetor.android.dmsnewevents.model.DmsEvent;
import com.solnetor.android.dmsnewevents.utils.MyDBHandler;

import java.util.ArrayList;
import java.util.List;

public class DmsEventArrayAdapter extends RecyclerView.Adapter<DmsEventArrayAdapter.ViewHolder>{

    Context context;
    private List<DmsEvent> dmsEvents;
    private static final int VIEW_NORMAL = 0;
    private static final int VIEW_HIGHLIGHTED = 1;
    private static final int VIEW_FAVORITE = 2;

    private AdapterWebViewCallback mAdapterWebViewCallback;
    public AdapterFavoritesRefreshCallback mAdapterFavoritesRefreshCallback;

    /**
     * getItemViewType queries the favorite flag through this handler on every call, so it is
     * created once in the constructor.
     */
    private MyDBHandler dbHandler;

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView eventName;
        public TextView eventDate;
        public TextView eventDescription;
        public TextView eventUrl;

        /**
         * This is the whole row; the click and long-click listeners are attached to it in
         * onBindViewHolder.
         */
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            eventName = itemView.findViewById(R.id.tvEventName);
            eventDate = itemView.findViewById(R.id.tvEventDate);
            eventDescription = itemView.findViewById(R.id.tvEventDescription);
            view = itemView;
        }
    }

    public DmsEventArrayAdapter(Fragment fragment, List<DmsEvent> events, Context context) {
        dmsEvents = events;
        this.context = context;
        dbHandler = new MyDBHandler(context, null, null, 3);

        //set the callback
        try {
            // The cast throws unless the context implements AdapterWebViewCallback; it is rethrown
            // with a message that names the context.
            mAdapterWebViewCallback = (AdapterWebViewCallback) this.context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AdapterWebViewCallback");
        }
        try {
            mAdapterFavoritesRefreshCallback = (AdapterFavoritesRefreshCallback) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AdapterFavoritesRefreshCallback");
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        // viewType is the value returned by getItemViewType; any value other than the three
        // constants is rejected.
        switch (viewType) {
            case VIEW_HIGHLIGHTED:
                layoutId = R.layout.dms_list_event_keyword_highlight;
                break;
            case VIEW_FAVORITE:
                layoutId = R.layout.dms_list_event_favorite;
                break;
            case VIEW_NORMAL:
                layoutId = R.layout.dms_list_event;
                break;
            default:
                throw new IllegalArgumentException("Invalid view type value of " + viewType);
        }
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.eventName.setText(dmsEvents.get(position).getEventName());
        holder.eventDescription.setText(dmsEvents.get(position).getEventDescription());
        holder.eventDate.setText(dmsEvents.get(position).getEventDateString());

        String eventId = dmsEvents.get(position).getEventId();
        holder.itemView.setTag(eventId);

        //subscribe to new click listener
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapterWebViewCallback.launchEventWebView(
                        dmsEvents.get(position).getEventURL(),
                        dmsEvents.get(position).getEventName(),
                        dmsEvents.get(position).getEventDescription(),
                        dmsEvents.get(position).getEventDateLong());
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A handler is opened for each long press, and toggleIsFavorite returns the text
                // that the toast shows.
                MyDBHandler myDBHandler = new MyDBHandler(context, null, null, 3);
                String toastText = myDBHandler.toggleIsFavorite(dmsEvents.get(position).getEventId());
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                // The fragment refreshes its list after the toggle so the row can be bound again
                // with the favorite or the normal layout.
                mAdapterFavoritesRefreshCallback.refreshFavoritesList();

                return true;
            }
        });
    }

    /**
     * A favorite always wins over a keyword highlight, because the database check returns before
     * any keyword is read.
     */
    @Override
    public int getItemViewType(int position) {
        //check for favorite in DB
        boolean isFavorite = dbHandler.getIsFavorite(dmsEvents.get(position).getEventId());
        if (isFavorite) {
            return VIEW_FAVORITE;
        }

        //Highlight Keywords
        ArrayList<String> keywordsArray = new ArrayList<String>();
        // Keywords are read again from preferences on each call, so an edit takes effect at the
        // next bind. For example, " Laser, ,CNC " trims to "Laser, ,CNC" and splits into three
        // parts; the blank part is dropped, which leaves "laser" and "cnc".
        String keywordsString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("event_highlight_keywords", "").trim();

        if(!keywordsString.equals("")) {
            String[] keywordsArrayTemp = keywordsString.split(",");
            for (String item: keywordsArrayTemp) {
                if(!item.trim().equals("")) {
                    keywordsArray.add(item.trim().toLowerCase());
                }
            }
        }

        if(!keywordsArray.isEmpty()) {

            String eventNameTemp = dmsEvents.get(position).getEventName().toLowerCase();
            String eventDescriptionTemp = dmsEvents.get(position).getEventDescription().toLowerCase();

            for (String item: keywordsArray) {

                // The test is a case-insensitive substring match on the name or the description,
                // and the first hit returns. For example, the keyword "cnc" matches the name
                // "Intro to CNC Router".
                if(eventNameTemp.contains(item) || eventDescriptionTemp.contains(item) ) {
                    return VIEW_HIGHLIGHTED;
                }

            }

        }

        return VIEW_NORMAL;
    }

    @Override
    public int getItemCount() {
        return dmsEvents.size();
    }

    /**
     * A non-empty list replaces the held reference. An empty list clears the current list in place
     * and adds one placeholder event that links to the public calendar, so the view shows that row
     * instead of nothing.
     */
    public void replaceEvents(List<DmsEvent> dmsEvents) {

        if ( dmsEvents.size() > 0) {
            this.dmsEvents = dmsEvents;
        } else {
            this.dmsEvents.clear();
            this.dmsEvents.add(new DmsEvent("event id", "No Matching Events", " View All Events", "https://calendar.dallasmakerspace.org/", System.currentTimeMillis()));
        }

        // A full refresh is used because both the contents and the view types may have changed.
        notifyDataSetChanged();
    }

    /**
     * The context given to the constructor implements this to receive what it needs to open an
     * event's page.
     */
    public interface AdapterWebViewCallback {
        void launchEventWebView(
                String eventURL,
                String eventTitle,
                String eventDescription,
                long eventDateLong);
    }

    /**
     * The fragment given to the constructor implements this, and it is called after each favorite
     * toggle.
     */
    public interface AdapterFavoritesRefreshCallback {
        void refreshFavoritesList();
    }
}
