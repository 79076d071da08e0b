package com.solnetor.android.dmsnewevents;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solnetor.android.dmsnewevents.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, under Robolectric, and prints what the list shows, one
 * line a row. Not part of the test run: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rvEvents);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(text(list.getChildAt(i).findViewById(R.id.tvEventName)) + " | "
                    + text(list.getChildAt(i).findViewById(R.id.tvEventDate)) + " | "
                    + text(list.getChildAt(i).findViewById(R.id.tvEventDescription)));
        }
    }

    private static CharSequence text(android.view.View view) {
        return ((TextView) view).getText();
    }
}
