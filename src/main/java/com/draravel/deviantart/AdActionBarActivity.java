/*
 * Base activity that shows an action bar with an up arrow, sets the layout given by the subclass,
 * and adds a smart banner ad to the LinearLayout with id main when Utils reports that ads are
 * supported. The banner is created in onCreate, loaded on each resume, replaced by a new loaded
 * banner on each configuration change, and destroyed in onDestroy.
 */
package com.draravel.deviantart;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.pro.R;

/**
 * A subclass supplies only its layout through getLayoutRes; if that layout has no LinearLayout
 * with id main, the catch block swallows the failure and the screen shows no banner.
 */
public abstract class AdActionBarActivity extends BaseActionBarActivity {
	/**
	 * Stays null when ads are unsupported or creation failed before the constructor returned;
	 * every later use checks for null first.
	 */
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The logo is set only on platform versions older than Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setLogo(R.drawable.logo);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// set content view
		setContentView(getLayoutRes());

		// Create the ad banner
		if (Utils.isAdSupportedVersion(this)) {
			// Any Throwable from building or attaching the banner is ignored, so the activity
			// still opens with its own layout.
			try {
				// Create the adView
				adView = new AdView(this);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				LinearLayout layout = (LinearLayout) findViewById(R.id.main);
				// Add the adView to it
				layout.addView(adView);
			} catch (Throwable e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utils.isAdSupportedVersion(this) && adView != null) {
			// Initiate a generic request to load it with an ad
			adView.loadAd(Utils.newAdRequest());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The old banner is removed and destroyed before a new one takes its place, so only one
		// banner is ever attached to main.
		if (Utils.isAdSupportedVersion(this) && adView != null) {
			try {
				LinearLayout layout = (LinearLayout) findViewById(R.id.main);
				layout.removeView(adView);
				adView.destroy();

				// Create the adView
				adView = new AdView(this);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.addView(adView);

				// Initiate a generic request to load it with an ad
				adView.loadAd(Utils.newAdRequest());
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Only the home/up item is handled, by finishing this activity; any other item returns
		// false so it can be handled elsewhere.
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed before super.onDestroy.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Resource id passed to setContentView in onCreate, before the banner looks up the main view
	 * in it.
	 */
	protected abstract int getLayoutRes();
}
