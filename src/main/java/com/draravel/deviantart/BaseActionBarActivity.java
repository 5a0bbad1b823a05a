package com.draravel.deviantart;

import android.support.v7.app.AppCompatActivity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base of the screens with an action bar; reports their start and stop to the tracker.
 */
public abstract class BaseActionBarActivity extends AppCompatActivity {

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
