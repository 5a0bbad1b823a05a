package com.draravel.deviantart;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.draravel.deviantart.core.CacheCleanerThread;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.Utils;

import java.io.File;

/**
 * The app start: the image loader caches on disc in the thumbnails folder, and the files left in
 * the temp folder are removed.
 */
public class DeviantApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		File thumbnails = new File(getCacheDir(), Constants.FOLDER_THUMBNAILS);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.discCache(new UnlimitedDiscCache(thumbnails)).build();
		ImageLoader.getInstance().init(config);

		new CacheCleanerThread(Utils.getTempFolder(this)).start();
	}
}
