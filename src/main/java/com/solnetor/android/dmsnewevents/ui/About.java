/*
 * Shows the static About screen by inflating the activity_about layout into a compat activity.
 */
package com.solnetor.android.dmsnewevents.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solnetor.android.dmsnewevents.R;

public class About extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
