/*
 * Builds the settings screen in code, with download, filter and about categories. The
 * download-directory item opens a DirectoryDialog, saves the chosen path under PREF_DOWNLOAD and
 * refreshes its own summary. The two filter check boxes store booleans under the keys and defaults
 * that MediaFragment.filter reads, so a change takes effect on the next fetch. The dialog is kept
 * in a field so that onStop can dismiss it.
 */
package com.draravel.deviantart.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.dialog.DirectoryDialog;
import com.draravel.deviantart.pro.R;

import java.io.File;
import java.text.MessageFormat;

/**
 * This frag is for user settings.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Holds the last dialog opened from the download item. It stays null until that item is first
     * clicked.
     */
    private Dialog directoryDialog;

    /**
     * Kept as a field so the dialog callback can update its summary.
     */
    private Preference downloadPref;

    @Override
    public void onCreate(Bundle paramBundle) {
	super.onCreate(paramBundle);
	setPreferenceScreen(createPreferenceHierarchy());
    }

    private PreferenceScreen createPreferenceHierarchy() {
	PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

	// created a category of the download preferences
	PreferenceCategory downloadPrefCat = new PreferenceCategory(getActivity());
	downloadPrefCat.setTitle(R.string.download);
	root.addPreference(downloadPrefCat);

	// Preference of the download directory
	downloadPref = new Preference(getActivity());
	downloadPref.setKey(Constants.PREF_DOWNLOAD);
	downloadPref.setTitle(R.string.downloadDir);
	// The first summary shows the folder path from Utils.getDownloadFolder, passed into
	// downloadDirDesc with MessageFormat.
	String dirSummary = MessageFormat.format(getString(R.string.downloadDirDesc),
		Utils.getDownloadFolder(getActivity()).getPath());
	downloadPref.setSummary(dirSummary);
	downloadPref.setDefaultValue(null);
	downloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
		directoryDialog = new DirectoryDialog(getActivity()) {
		    @Override
		    protected void onDirectorySelected(File directory) {
			String path = directory.getPath();
			// save the path to shared preferences
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// commit() writes the path synchronously before the summary is updated.
			sp.edit().putString(Constants.PREF_DOWNLOAD, path).commit();

			String dirSummary = MessageFormat.format(getString(R.string.downloadDirDesc), path);
			downloadPref.setSummary(dirSummary);
		    }
		};
		directoryDialog.show();
		return true;
	    }
	});
	downloadPrefCat.addPreference(downloadPref);

	// create a category of content filtering preferences
	PreferenceCategory filtersPrefCat = new PreferenceCategory(getActivity());
	filtersPrefCat.setTitle(R.string.filters);
	root.addPreference(filtersPrefCat);

	// Each filter is a CheckBoxPreference built by buildFilter with its key and default.
	Preference small = buildFilter(R.string.smallImages, R.string.smallImagesDesc, Constants.PREF_FILTER_SMALL, Constants.DEFAULT_SMALL);
	filtersPrefCat.addPreference(small);

	Preference mature = buildFilter(R.string.matureContent, R.string.matureContentDesc, Constants.PREF_FILTER_MATURE,
		Constants.DEFAULT_MATURE);
	filtersPrefCat.addPreference(mature);

	// about category
	PreferenceCategory aboutPrefCat = new PreferenceCategory(getActivity());
	aboutPrefCat.setTitle(R.string.about);
	root.addPreference(aboutPrefCat);

	// The version item is added only if the package info lookup succeeds. On failure the error is
	// logged and the rest of the screen is still built.
	try {
	    Preference version = new Preference(getActivity());
	    version.setTitle(R.string.version);
	    String versionName = getActivity().getPackageManager()
		    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
	    version.setSummary(versionName);
	    version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    // open the application page in market
		    Utils.openApplicationPage(getActivity(), getActivity().getPackageName());
		    return true;
		}
	    });
	    aboutPrefCat.addPreference(version);
	} catch (Exception e) {
	    Log.e(Constants.TAG, "package not found", e);
	}

	Preference developer = new Preference(getActivity());
	developer.setTitle(R.string.developer);
	developer.setSummary("© 2014 Example Studio");
	developer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
		// The market search is tried first. If no app can handle it, ActivityNotFoundException
		// falls back to the web store page.
		try {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    Uri uri = Uri.parse("http://market.android.com/search?q=pub:\"Example Studio\"");
		    intent.setData(uri);
		    getActivity().startActivity(intent);
		} catch (ActivityNotFoundException exp) {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setData(Uri.parse("http://play.google.com/store/apps/developer?id=Example+Studio"));
		    getActivity().startActivity(intent);
		}

		return true;
	    }
	});
	aboutPrefCat.addPreference(developer);

	// The ad-free entry appears only when Utils.isAdSupportedVersion returns true.
	if (Utils.isAdSupportedVersion(getActivity())) {
	    Preference removeAd = new Preference(getActivity());
	    removeAd.setTitle(R.string.adfreeTitle);
	    removeAd.setSummary(R.string.downloadAdfree);
	    removeAd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    // open the ad-free version's page in market
		    Utils.openApplicationPage(getActivity(), Constants.PACKAGE_NAME_PRO);
		    return true;
		}
	    });
	    aboutPrefCat.addPreference(removeAd);
	}

	Preference recommend = new Preference(getActivity());
	recommend.setTitle(R.string.recommand);
	recommend.setSummary(R.string.recommandDesc);
	recommend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "deviantART android client");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, buildRecommendContent());
		// A chooser lets the user pick which app sends the text.
		startActivity(Intent.createChooser(intent, getText(R.string.shareUsing)));

		return true;
	    }

	    private String buildRecommendContent() {
		return "I recommend this deviantART android client, browse latest artworks everyday! http://play.google.com/store/apps/details?id="
			+ getActivity().getPackageName();
	    }
	});
	aboutPrefCat.addPreference(recommend);

	return root;
    }

    @Override
    public void onStop() {
	super.onStop();

	// The dialog is dismissed so it does not stay open after the fragment stops.
	if (directoryDialog != null) {
	    directoryDialog.dismiss();
	}
    }

    /**
     * The default value here must match the one used when the same key is read elsewhere.
     * Otherwise, before the first save, the check box and the filter would disagree.
     */
    private Preference buildFilter(int titleRes, int descRes, String key, boolean defaultValue) {
	CheckBoxPreference filter = new CheckBoxPreference(getActivity());
	filter.setTitle(titleRes);
	filter.setSummary(descRes);
	filter.setKey(key);
	filter.setDefaultValue(defaultValue);
	return filter;
    }
}
