/*
 * Keeps the scheduled event-retrieval job in line with the saved search-notify preference when a
 * broadcast arrives. When the preference is on, the job is cancelled and scheduled again. When it
 * is off, or was never set (it defaults to false), the job is only cancelled.
 */
package com.solnetor.android.dmsnewevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.solnetor.android.dmsnewevents.utils.JobSchedulerUtilities;

public class ReinstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isSearchNotifyPreferenceChecked = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("search_notify_event_keywords", false);
        if(isSearchNotifyPreferenceChecked) {
            JobSchedulerUtilities.cancelRetrieveDmsEvents(context);
            JobSchedulerUtilities.scheduleRetrieveDmsEvents(context);
            Log.d("onStartJob", "isSearchNotifyPreferenceChecked true");
        } else {
            JobSchedulerUtilities.cancelRetrieveDmsEvents(context);
            Log.d("onStartJob", "isSearchNotifyPreferenceChecked false");
        }
    }
}
