/*
 * Hosts the events list layout and routes the toolbar menu and row taps to other screens. The menu
 * opens the settings and About screens. A tapped event reaches launchEventWebView through the
 * adapter's callback interface, which starts EventWebViewActivity with the event's address and
 * name.
 */
package com.solnetor.android.dmsnewevents.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.solnetor.android.dmsnewevents.R;
import com.solnetor.android.dmsnewevents.adapter.DmsEventArrayAdapter;

/**
 * Launcher screen: shows DmsEventsFragment and opens an event's page, the settings and About.
 */
public class MainActivity extends AppCompatActivity implements DmsEventArrayAdapter.AdapterWebViewCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true so the selection stops here; any other id falls through
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, About.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void launchEventWebView(String eventURL, String eventTitle, String eventDescription,
                                   long eventDateLong) {
        // The extras use the same keys that EventWebViewActivity reads in onCreate: the title
        // becomes that screen's title and the URL is loaded into its WebView.
        Intent intent = new Intent(this, EventWebViewActivity.class);
        intent.putExtra(EventWebViewActivity.EXTRA_URL, eventURL);
        intent.putExtra(EventWebViewActivity.EXTRA_TITLE, eventTitle);
        startActivity(intent);
    }
}
