package com.draravel.deviantart.core;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static helpers shared by the screens.
 */
public abstract class Utils {

	/**
	 * Counts the events that may show an interstitial ad.
	 */
	public static long IAD_COUNT = 0;

	/**
	 * The date format the user chose in the system settings, else the default date format.
	 */
	public static DateFormat getDateFormat(ContentResolver resolver) {
		String format = Settings.System.getString(resolver, Settings.System.DATE_FORMAT);
		if (format != null && format.length() > 0) {
			return new SimpleDateFormat(format);
		}
		return DateFormat.getDateInstance();
	}

	/**
	 * The width of one grid cell in pixels.
	 */
	public static int getGridWidth(Resources resources) {
		return resources.getDisplayMetrics().widthPixels / getGridDynamicColumnNumber(resources.getConfiguration());
	}

	public static int getGridDynamicColumnNumber(Configuration conf) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return Layout13.getDynamicColumnNumber(conf);
		}
		return conf.orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2;
	}

	/**
	 * The narrowest thumbnail that still fills the cell; the full image when none is wide enough.
	 */
	public static String getGridThumbnailLink(MediaItem item, int gridWidth) {
		String link = item.content.link;
		int bestWidth = Integer.MAX_VALUE;
		if (item.thumbnails != null) {
			for (ImageInfo thumbnail : item.thumbnails) {
				if (thumbnail.width == null)
					continue;
				int width = (int) Double.parseDouble(thumbnail.width);
				if (width >= gridWidth && width < bestWidth) {
					bestWidth = width;
					link = thumbnail.link;
				}
			}
		}
		return link;
	}

	public static void ToastError(Context context, int messageRes, Throwable error) {
		String message = context.getString(messageRes);
		Log.e(Constants.TAG, message, error);
		if (error != null && error.getMessage() != null) {
			message = message + ": " + error.getMessage();
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the free build shows ads.
	 */
	public static boolean isAdSupportedVersion(Context context) {
		return !Constants.PACKAGE_NAME_PRO.equals(context.getPackageName());
	}

	public static AdRequest newAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * The folder from the settings, else a folder in the public pictures folder.
	 */
	public static File getDownloadFolder(Context context) {
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.PREF_DOWNLOAD, null);
		if (path != null) {
			return new File(path);
		}
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "deviantART");
	}

	public static File getTempFolder(Context context) {
		return new File(context.getCacheDir(), Constants.FOLDER_TEMP);
	}

	/**
	 * Opens the package's page in the market app, or on the web where no market app is installed.
	 */
	public static void openApplicationPage(Context context, String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	public static <Params> void executeTaskOnExecutor(AsyncTask<Params, ?, ?> task, Params[] params) {
		task.executeOnExecutor(ThreadExecutor.THREAD_EXECUTOR, params);
	}
}
