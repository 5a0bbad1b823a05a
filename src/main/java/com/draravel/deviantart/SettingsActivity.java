/*
 * Shows the settings screen and tells its caller whether the mature or small-image filter changed.
 * onCreate records both stored values, and finish reads them again and sets the result before the
 * activity closes.
 */
package com.draravel.deviantart;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.pro.R;

public class SettingsActivity extends BaseActionBarActivity {

	/**
	 * Snapshot taken in onCreate with the same defaults finish uses, so an unset preference
	 * compares equal.
	 */
	private boolean oldMature;
	private boolean oldSmall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		oldMature = sp.getBoolean(Constants.PREF_FILTER_MATURE, Constants.DEFAULT_MATURE);
		oldSmall = sp.getBoolean(Constants.PREF_FILTER_SMALL, Constants.DEFAULT_SMALL);
	}

	@Override
	public void finish() {
		boolean nochange = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		if (oldMature != sp.getBoolean(Constants.PREF_FILTER_MATURE, Constants.DEFAULT_MATURE)) {
			nochange = false;
		}

		if (oldSmall != sp.getBoolean(Constants.PREF_FILTER_SMALL, Constants.DEFAULT_SMALL)) {
			nochange = false;
		}

		// The caller gets OK only when a filter value differs.
		setResult(nochange ? RESULT_CANCELED : RESULT_OK);

		// setResult has to run before this call for the caller to receive the result.
		super.finish();
	}

}
