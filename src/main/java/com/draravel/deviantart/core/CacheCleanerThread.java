/*
 * Background thread, one step below normal priority, that deletes each direct entry of a cache
 * folder; a subfolder that still holds files remains, since File.delete fails on it.
 */
package com.draravel.deviantart.core;

import java.io.File;

public class CacheCleanerThread extends Thread {

	private File cacheFolder;

	public CacheCleanerThread(File cacheFolder) {
		super("Cache Cleaner Thread");
		setPriority(NORM_PRIORITY - 1);

		this.cacheFolder = cacheFolder;
	}

	@Override
	public void run() {
		if (cacheFolder.exists() && cacheFolder.isDirectory()) {
			File[] cacheFiles = cacheFolder.listFiles();

			if (cacheFiles != null) {
				for (File cacheFile : cacheFiles) {
					cacheFile.delete();
				}
			}
		}
	}
}
