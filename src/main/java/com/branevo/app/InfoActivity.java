/*
 * Shows a screen built from the info layout, inside the Sherlock action bar activity.
 */
package com.branevo.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the app's information.
 */
public class InfoActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
