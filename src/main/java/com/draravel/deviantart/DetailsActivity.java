/*
 * Pages through a list of media items with one DetailsFragment per page, and offers bookmark,
 * share, download, view and set-as actions on the item in view. The list arrives through the
 * static items field, which onCreate reads once and clears. After a restart, only the single item
 * saved in onSaveInstanceState comes back. Download and set-as fetch the full image in a
 * ProgressTask, write it as PNG into a folder given by Utils, and get back either the file or the
 * error. Page changes and successful downloads go through showInterstitialAd, which shares the
 * global counter Utils.IAD_COUNT.
 */
package com.draravel.deviantart;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.ProgressTask;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.DetailsFragment;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.network.NetworkException;
import com.draravel.deviantart.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DetailsActivity extends AdActionBarActivity {

	/**
	 * A state pager adapter lets the fragment manager destroy pages far from view and rebuild them
	 * from their arguments.
	 */
	public static class PagerAdapter extends FragmentStatePagerAdapter {
		private List<MediaItem> items;

		public PagerAdapter(FragmentManager fm, List<MediaItem> items) {
			super(fm);
			this.items = items;
		}

		@Override
		public Fragment getItem(int position) {
			// The item is passed as a parcelable argument so the fragment manager can recreate the
			// fragment on its own.
			Fragment fragment = new DetailsFragment();
			Bundle args = new Bundle();
			args.putParcelable(Constants.MEDIA, items.get(position));
			fragment.setArguments(args);
			return fragment;
		}

		public MediaItem getMediaItem(int position) {
			// Returns null when no list is held or the position is at or past the end, e.g.
			// position 3 in a list of 3.
			return this.items == null ? null : (position < this.getCount() ? this.items.get(position) : null);
		}

		@Override
		public int getCount() {
			return items.size();
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.detail_pager;
	}

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private MenuItem bookmarkMenuItem;

	private SQLiteOpenHelper helper;
	private InterstitialAd iAd;

	/**
	 * Read once by onCreate together with the MEDIA_INDEX extra, then set to null, so a list
	 * serves at most one launch.
	 */
	public static List<MediaItem> items = null;

	/**
	 * Bundle key for the one item that survives a restart.
	 */
	private static final String STATE_MEDIA = "state_media";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new DeviantDBHelper(this);

		mPager = (ViewPager) findViewById(R.id.pager);
		// Each page change counts toward the interstitial ad, logs an analytics event with the
		// current counter as its value, and refreshes the bookmark icon for the new page.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showInterstitialAd();

				EasyTracker easyTracker = EasyTracker.getInstance(DetailsActivity.this);
				easyTracker.send(MapBuilder.createEvent("Details Page","Pager Index Change","Details Fragment",Utils.IAD_COUNT).build());

				MediaItem item = mPagerAdapter.getMediaItem(position);
				if (item != null && bookmarkMenuItem != null) {
					boolean exists = DeviantDAO.checkMediaItemExist(helper, item);
					bookmarkMenuItem.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);
				}
			}
		});

		int index = getIntent().getIntExtra(Constants.MEDIA_INDEX, -1);

		// A list with an index wins. Index -1 means the extra was absent. With neither a list nor
		// a saved item, no adapter is set and every action finds no current item.
		if (items != null && items.size() > 0 && index != -1) {
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), items);
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(index, false);
		} else {
			if (savedInstanceState != null) {
				MediaItem item = savedInstanceState.getParcelable(STATE_MEDIA);
				if (item != null) {
					List<MediaItem> items = new ArrayList<MediaItem>();
					items.add(item);

					mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), items);
					mPager.setAdapter(mPagerAdapter);
					mPager.setCurrentItem(0, false);
				}

			}
		}

		// Cleared on every path, restore included, so a later launch never picks up an old list.
		items = null;

		prepareInterstitialAd();
	}

	/**
	 * The ad object is created and starts loading only where Utils.isAdSupportedVersion allows.
	 * Elsewhere iAd stays null.
	 */
	private void prepareInterstitialAd() {
		if (Utils.isAdSupportedVersion(this)) {
			iAd = new InterstitialAd(this);
			iAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			iAd.loadAd(Utils.newAdRequest());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If reading the current item fails, the state is simply saved without it.
		try {
			MediaItem item = getCurrentItem();
			if (item != null) {
				outState.putParcelable(STATE_MEDIA, item);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_bookmark:
				boolean exists = false;
				MediaItem mediaItem = getCurrentItem();

				// Without a shown item, as when no list or saved item came in, nothing is bookmarked.
				if (mediaItem == null)
					break;
				// The database is queried on each tap, because the page in view can change under
				// the menu.
				exists = DeviantDAO.checkMediaItemExist(helper, mediaItem);

				if (exists) {
					DeviantDAO.deleteMediaItem(helper, mediaItem);
				} else {
					DeviantDAO.addMediaItem(helper, mediaItem);
				}

				Toast.makeText(this, exists ? R.string.bookmarkRemoved : R.string.bookmarkAdded, Toast.LENGTH_LONG)
				        .show();

				// exists holds the state before the toggle, so a removed bookmark shows the
				// unselected icon and an added one shows the selected icon.
				item.setIcon(exists ? R.drawable.act_unselected : R.drawable.act_selected);

				break;
			case R.id.menu_share:
				MediaItem shareItem = getCurrentItem();
				if (shareItem != null) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, shareItem.title);
					intent.putExtra(Intent.EXTRA_TEXT, buildShareContent(shareItem));
					startActivity(Intent.createChooser(intent, getText(R.string.shareUsing)));
				}
				break;
			case R.id.menu_download:
				final MediaItem downloadItem = getCurrentItem();
				if (downloadItem != null && downloadItem.content != null) {

					// Fetching and writing run off the main thread. doPostExecute receives either
					// the written file or null with the cause.
					new ProgressTask<MediaItem, Pair<File, Throwable>>(this, true) {
						protected void doPostExecute(Pair<File, Throwable> result) {
							if (result.first != null) {
								// Asks the media scanner to index the new file so gallery apps can
								// list it.
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(result.first)));
								Toast.makeText(DetailsActivity.this, R.string.download_successful, Toast.LENGTH_LONG).show();
								showInterstitialAd();
							} else {
								Utils.ToastError(DetailsActivity.this, R.string.detailsError, result.second);
							}
						}

						@Override
						protected Pair<File, Throwable> doInBackground(MediaItem... params) {
							try {
								MediaItem item = params[0];
								String link = item.content.link;
								// A blocking load through the shared image loader, which is
								// acceptable here because this runs in the background.
								Bitmap bitmap = ImageLoader.getInstance().loadImageSync(link);

								if (bitmap == null) {
									throw new NetworkException("Load bitmap failed.");
								}

								File folder = Utils.getDownloadFolder(DetailsActivity.this);
								if (!folder.exists()) {
									folder.mkdirs();
								}
								// The file is named after the last path segment of the link. A
								// name without a dot has no extension.
								String fileName = link.substring(link.lastIndexOf('/') + 1);

								int index = fileName.lastIndexOf('.');
								String prefix = index < 0 ? fileName : fileName.substring(0, index);
								String postfix = index < 0 ? "" : fileName.substring(index);

								File file = new File(folder, fileName);

								// Existing files are never overwritten. If art.png is taken, the
								// loop tries art-1.png, then art-2.png, until a name is free.
								int i = 0;

								while (file.exists()) {
									fileName = prefix + "-" + (++i) + postfix;
									file = new File(folder, fileName);
								}

								OutputStream stream = null;

								Throwable exception = null;
								try {
									file.createNewFile();
									stream = new FileOutputStream(file);
									// PNG is lossless, so the quality argument of 100 has no
									// effect.
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
								} catch (IOException e) {
									// When the write fails, the partial file is removed and the
									// pair carries a null file with the IOException.
									file.delete();
									file = null;
									exception = e;
								} finally {
									if (stream != null) {
										try {
											stream.close();
										} catch (Throwable ignored) {
										}
									}
								}

								return new Pair<File, Throwable>(file, exception);
							} catch (Throwable t) {
								// Any other failure, such as the bitmap load error above, also
								// ends as a null file with its cause.
								return new Pair<File, Throwable>(null, t);
							}
						}

					}.execute(downloadItem);
				}
				break;
			case R.id.menu_view:
				MediaItem viewItem = getCurrentItem();
				if (viewItem != null && viewItem.content != null) {
					Intent viewIntent = new Intent();
					viewIntent.setClass(this, ImageActivity.class);
					viewIntent.putExtra(Constants.MEDIA_LINK, viewItem.content.link);
					startActivity(viewIntent);
				}
				break;
			case R.id.menu_setas:
				final MediaItem asItem = getCurrentItem();
				if (asItem != null && asItem.content != null) {
					new ProgressTask<MediaItem, Pair<File, Throwable>>(this, true) {
						protected void doPostExecute(Pair<File, Throwable> result) {
							if (result.first != null) {
								Intent asintent = new Intent(Intent.ACTION_ATTACH_DATA);
								MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
								String fileName = result.first.getName();
								// The extension is the text after the last dot, e.g. art.jpg gives
								// jpg, which MimeTypeMap turns into a type. A name with no dot is
								// used whole, and an unknown extension yields a null type.
								String ext = fileName.substring(fileName.lastIndexOf('.') + 1);

								String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
								asintent.setDataAndType(Uri.fromFile(result.first), mimeType);
								asintent.putExtra("mimeType", mimeType);
								startActivity(Intent.createChooser(asintent, getText(R.string.setas)));
							} else {
								Utils.ToastError(DetailsActivity.this, R.string.detailsError, result.second);
							}
						}

						@Override
						protected Pair<File, Throwable> doInBackground(MediaItem... params) {
							try {
								MediaItem item = params[0];
								String link = item.content.link;
								Bitmap bitmap = ImageLoader.getInstance().loadImageSync(link);

								if (bitmap == null) {
									throw new NetworkException("Load bitmap failed.");
								}

								// Unlike the download, the temp file keeps the link's name, and an
								// existing file of that name is rewritten in place.
								File folder = Utils.getTempFolder(DetailsActivity.this);
								if (!folder.exists()) {
									folder.mkdirs();
								}
								String fileName = link.substring(link.lastIndexOf('/') + 1);

								File file = new File(folder, fileName);

								OutputStream stream = null;

								Throwable exception = null;
								try {
									if (!file.exists())
										file.createNewFile();
									stream = new FileOutputStream(file);
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
								} catch (IOException e) {
									file.delete();
									file = null;
									exception = e;
								} finally {
									if (stream != null) {
										try {
											stream.close();
										} catch (Throwable ignored) {
										}
									}
								}

								return new Pair<File, Throwable>(file, exception);
							} catch (Throwable t) {
								return new Pair<File, Throwable>(null, t);
							}
						}

					}.execute(asItem);
				}
				break;
			default:
				// Unhandled ids return false so the framework can pass them on.
				return false;
		}
		return true;
	}

	/**
	 * Reads directly from the adapter's list at the pager's position. A failed lookup returns
	 * null, just as the missing-pager cases do.
	 */
	private MediaItem getCurrentItem() {
		if (mPager == null || mPagerAdapter == null || mPagerAdapter.items == null)
			return null;
		try {
			return mPagerAdapter.items.get(mPager.getCurrentItem());
		} catch (Throwable e) {
			return null;
		}
	}

	private String buildShareContent(MediaItem item) {
		// A title of Sky gives "Sky" with its quotes kept, then by and the author name,
		// #deviantART, and the item link.
		String pattern = "\"{0}\" by {1} #deviantART {2}";
		return MessageFormat.format(pattern, item.title, item.author.name, item.link);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.details_menu, menu);

		// Kept so that page changes can update the bookmark icon outside the menu callbacks.
		bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Sets the icon from the database for the page in view each time the menu is prepared.
		if (mPagerAdapter != null && mPager != null) {
			MediaItem item = mPagerAdapter.getMediaItem(mPager.getCurrentItem());
			if (item != null && bookmarkMenuItem != null) {
				boolean exists = DeviantDAO.checkMediaItemExist(helper, item);
				bookmarkMenuItem.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (helper != null) {
			helper.close();
		}
		super.onDestroy();
	}

	/**
	 * An ad is shown only when the counter is a multiple of DISPLAY_SPAN, e.g. at 0, 100, 200. If
	 * the ad is not loaded then, the counter is not advanced, so the next event tries again.
	 */
	private void showInterstitialAd() {
		if (Utils.isAdSupportedVersion(this)) {
			if (Utils.IAD_COUNT % Constants.DISPLAY_SPAN == 0) {
				if (iAd != null && iAd.isLoaded())
					iAd.show();
				else
					return;
			}
		}

		// Reached when ads are unsupported, when the counter is not a multiple of DISPLAY_SPAN, or
		// after an ad is shown. Only a due but unloaded ad skips the increment.
		++Utils.IAD_COUNT;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Starts loading a new ad object after a configuration change that this activity handles.
		prepareInterstitialAd();
	}
}
