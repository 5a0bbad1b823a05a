/*
 * Shows the signed-in user's DeviantArt Sta.sh storage as a grid that can be browsed folder by
 * folder, and lets the user upload, edit, rename and delete items in it. onCreate reads the cached
 * profile and OAuth tokens from the default shared preferences, then starts two background tasks:
 * one fetches the storage quota and the other pages through the stash delta to build an
 * ArtworkSet. The root folder of that set goes to setInput, the one place that changes the current
 * folder, re-sorts its contents, rebuilds the breadcrumb row and refreshes the menu. Every network
 * request first calls checkExpiration, which refreshes the tokens and saves them when they are
 * about to expire. A long press starts a selection mode in which selectedItems drives item colours
 * and the recursive delete action. Results that come back from ArtworkActivity are patched into
 * the current folder's contents.
 */
package com.draravel.deviantart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.FolderSelectedListener;
import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.core.ProgressTask;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.dialog.RenameDialog;
import com.draravel.deviantart.model.Artwork;
import com.draravel.deviantart.model.ArtworkBase;
import com.draravel.deviantart.model.ArtworkFolder;
import com.draravel.deviantart.model.ArtworkSet;
import com.draravel.deviantart.network.NetworkException;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.pro.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StashActivity extends AdActionBarActivity {

	/**
	 * Paged listing endpoint used by queryImages, sent as a POST form with access_token and, after
	 * the first page, offset.
	 */
	private static final String CONTENT_URI = "https://www.deviantart.com/api/oauth2/stash/delta";

	private static final String FOLDER_URI = "https://www.deviantart.com/api/oauth2/stash/folder";

	private static final String DELETE_URI = "https://www.deviantart.com/api/oauth2/stash/delete";

	private static final String SPACE_URI = "https://www.deviantart.com/api/oauth2/stash/space";

	/**
	 * The pattern has no fraction digits, so sizes are rounded to whole units with grouping
	 * separators, e.g. 1536.4 is formatted as "1,536".
	 */
	private static final NumberFormat sizeFormat = new DecimalFormat("###,###");

	/**
	 * A 24-hour time with Locale.US digits, added after the system date format in bindView.
	 */
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	private static final String KB = " KB";

	private static final String MB = " MB";

	/**
	 * Request codes tell the two ArtworkActivity flows apart in onActivityResult: editing an
	 * existing artwork or uploading a new one.
	 */
	private static final int REQUEST_EDIT = 1;

	private static final int REQUEST_CREATE = 2;

	private InterstitialAd iAd;

	private SharedPreferences sp;

	/**
	 * Epoch milliseconds at which the access token expires. The default of 0 makes the first
	 * checkExpiration call refresh the token.
	 */
	private long expiredTime;

	private String refreshToken;

	/**
	 * Read and replaced by checkExpiration on background threads, and sent with every API request.
	 */
	private String accessToken;

	/**
	 * Stays null until queryImages succeeds, so menu, click and back handlers check it before use.
	 */
	private ArtworkSet artworkSet;

	private HorizontalScrollView horizontalView;

	private LinearLayout foldersView;

	private View divider;

	private GridView gridView;

	private POJOListAdapter<ArtworkBase> adapter;

	private ProgressBar progress;

	/**
	 * The folder whose contents the grid shows. Only setInput assigns it.
	 */
	private ArtworkFolder currentFolder;

	@Override
	protected int getLayoutRes() {
		return R.layout.stash;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		String userIcon = sp.getString(Constants.PREF_USER_ICON, null);
		if (userIcon != null) {
			DisplayImageOptions opts = new DisplayImageOptions.Builder().cacheOnDisc(true)
					.build();
			ImageLoader.getInstance().displayImage(userIcon, (ImageView) findViewById(R.id.icon),
					opts);
		}

		String userName = sp.getString(Constants.PREF_USER, null);
		if (userName != null) {
			((TextView) findViewById(R.id.name)).setText(userName);
		}

		// If the stored expiry is missing it becomes 0, which forces a token refresh before the
		// first request.
		expiredTime = sp.getLong(Constants.PREF_EXPIRED_TIME, 0);
		refreshToken = sp.getString(Constants.PREF_REFRESH_TOKEN, null);
		accessToken = sp.getString(Constants.PREF_ACCESS_TOKEN, null);

		horizontalView = (HorizontalScrollView) findViewById(R.id.horizontalView);
		foldersView = (LinearLayout) findViewById(R.id.folders);
		divider = findViewById(R.id.divider);

		gridView = (GridView) findViewById(R.id.gridview);
		// The column count comes from the current configuration and is recomputed in
		// onConfigurationChanged.
		gridView.setNumColumns(Utils.getGridDynamicColumnNumber(getResources()
				.getConfiguration()));
		// Uses the view-holder pattern: newView caches the child views in the row's tag once, and
		// bindView reads them back on every rebind.
		adapter = new POJOListAdapter<ArtworkBase>(this, R.layout.artwork) {

			@Override
			protected View newView(ViewGroup parent, int position) {
				View view = super.newView(parent, position);

				ViewHolder holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.title);
				holder.descText = (TextView) view.findViewById(R.id.description);
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);

				view.setTag(holder);
				return view;
			}

			@Override
			protected void bindView(View view, Context context, ArtworkBase artwork) {
				ViewHolder holder = (ViewHolder) view.getTag();

				String link = artwork.thumbnail;
				// The image view's tag holds the last URL it was asked to load. Rebinding the same
				// thumbnail skips a reload and a flicker, while a recycled view with a different
				// URL is cleared first so the old picture does not linger.
				if (!link.equals(holder.imageView.getTag())) {

					holder.imageView.setTag(link);
					holder.imageView.setImageDrawable(null);

					FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(Constants.FADEIN_INTERVAL);

					// RGB_565 uses two bytes per pixel instead of four, and IN_SAMPLE_INT
					// subsamples by an integer factor, which keeps each cached thumbnail small.
					DisplayImageOptions opts = new DisplayImageOptions.Builder()
							.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
							.imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(displayer)
							.build();

					try {
						ImageLoader.getInstance().displayImage(link, holder.imageView, opts,
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
										// An out-of-memory failure during async loading triggers a
										// GC request before the error drawable is shown.
										if (failReason != null
												&& failReason.getCause() instanceof OutOfMemoryError) {
											System.gc();
										}
										try {
											if (view instanceof ImageView) {
												((ImageView) view)
														.setImageResource(R.drawable.loaderror);
											}
										} catch (Throwable ignore) {
										}
									}
								});
					} catch (OutOfMemoryError e) {
						// Handles an OutOfMemoryError thrown synchronously while the load is set
						// up, as opposed to one reported later through the listener.
						System.gc();
						try {
							holder.imageView.setImageResource(R.drawable.loaderror);
						} catch (Throwable ignore) {
						}
					}
				}

				// The colour is derived from selectedItems on every bind, so recycled views show
				// the right selection state after scrolling.
				int color = selectedItems.contains(artwork) ? Color.YELLOW : Color.WHITE;
				holder.nameText.setTextColor(color);
				holder.descText.setTextColor(color);

				if (artwork instanceof ArtworkFolder) {
					// Folders show their item count from metadata, e.g. a folder titled Sketches
					// with size 12 reads "Sketches (12)".
					holder.nameText.setText(artwork.title + " (" + ((ArtworkFolder) artwork).size + ")");
					holder.iconView.setVisibility(View.VISIBLE);
					holder.descText.setVisibility(View.GONE);
				} else {

					holder.nameText.setText(artwork.title);
					holder.iconView.setVisibility(View.GONE);
					holder.descText.setVisibility(View.VISIBLE);

					// creationTime is a string of seconds since the epoch, so it is multiplied to
					// milliseconds, e.g. "60" becomes 60000 ms. A non-numeric value makes
					// parseLong throw.
					Date date = new Date(Long.parseLong(((Artwork) artwork).creationTime) * 1000);
					holder.descText.setText(Utils.getDateFormat(getContentResolver()).format(date) + " "
							+ timeFormat.format(date));
				}

			}

			final class ViewHolder {
				TextView nameText;
				TextView descText;
				ImageView imageView;
				ImageView iconView;
			}
		};
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArtworkBase item = (ArtworkBase) parent.getItemAtPosition(position);
				// Outside selection mode, tapping a folder navigates into it and tapping an
				// artwork opens the editor. In selection mode, a tap toggles the item's selection.
				if (mActionMode == null) {
					if (item instanceof ArtworkFolder) {
						setInput((ArtworkFolder) item);
					} else if (item instanceof Artwork && currentFolder != null
							&& artworkSet != null) {
						// The editor receives the artwork and the folder path. Its result returns
						// through REQUEST_EDIT, where the artwork is matched by stashid.
						Intent intent = new Intent(StashActivity.this, ArtworkActivity.class);
						intent.putExtra(Constants.MEDIA, (Artwork) item);
						intent.putExtra(Constants.FOLDER_PATH,
								artworkSet.getFolderPath(currentFolder));
						startActivityForResult(intent, REQUEST_EDIT);
					}
				} else {
					// The clicked view is recoloured directly instead of rebinding the adapter,
					// and the title shows the new count.
					boolean selected = selectedItems.contains(item);
					if (selected) {
						selectedItems.remove(item);
					} else {
						selectedItems.add(item);
					}
					((TextView) view.findViewById(R.id.title)).setTextColor(selected ? Color.WHITE
							: Color.YELLOW);
					((TextView) view.findViewById(R.id.description))
							.setTextColor(selected ? Color.WHITE : Color.YELLOW);
					int count = selectedItems.size();
					mActionMode.setTitle(MessageFormat.format(
							getString(R.string.num_selected), Integer.toString(count)));
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// While selection mode is active, a long press does nothing here and reports the
				// event as unhandled.
				if (mActionMode != null) {
					return false;
				}
				// Starting the mode makes the long-pressed item the first selection, with a count
				// of 1.
				mActionMode = startSupportActionMode(selectionModeActionCallBack);
				((TextView) view.findViewById(R.id.title)).setTextColor(Color.YELLOW);
				((TextView) view.findViewById(R.id.description)).setTextColor(Color.YELLOW);

				mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected),
						Integer.toString(1)));

				ArtworkBase item = (ArtworkBase) parent.getItemAtPosition(position);
				selectedItems.add(item);

				return true;
			}
		});

		// The empty view is hidden at first so the no-image text does not show while the first
		// load is running.
		TextView emptyView = (TextView) findViewById(R.id.emptyView);
		emptyView.setText(R.string.noImage);
		gridView.setEmptyView(emptyView);
		emptyView.setVisibility(View.GONE);

		progress = (ProgressBar) findViewById(R.id.progress);

		querySpaces();
		queryImages();
		prepareInterstitialAd();
	}

	/**
	 * Builds a new interstitial and starts loading it. Both onCreate and onConfigurationChanged
	 * call this, and each call replaces iAd.
	 */
	private void prepareInterstitialAd() {
		if (Utils.isAdSupportedVersion(this)) {
			iAd = new InterstitialAd(this);
			iAd.setAdUnitId("YOUR_AD_UNIT_ID");
			iAd.loadAd(Utils.newAdRequest());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled returns and results without data leave the grid unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}

		switch (requestCode) {
			// Replaces the edited artwork by searching currentFolder.contents for the same
			// stashid. If nothing matches, neither the list nor the ad counter changes.
			case REQUEST_EDIT: {
				Artwork artwork = data.getParcelableExtra(Constants.MEDIA);
				if (artwork != null && currentFolder != null) {
					long stashid = artwork.stashid;
					int index = -1;
					for (int i = 0; i < currentFolder.contents.size(); i++) {
						ArtworkBase item = currentFolder.contents.get(i);
						if (item instanceof Artwork && stashid == (((Artwork) item).stashid)) {
							index = i;
							break;
						}
					}

					if (index != -1) {
						currentFolder.contents.set(index, artwork);
						setInput(currentFolder);
						showInterstitialAd();
					}
				}
				break;
			}
			case REQUEST_CREATE: {
				Artwork artwork = data.getParcelableExtra(Constants.MEDIA);
				// The new upload is appended, and setInput then re-sorts it into its place by
				// title.
				if (artwork != null && currentFolder != null) {
					currentFolder.contents.add(artwork);
					setInput(currentFolder);
					showInterstitialAd();
				}
				break;
			}
		}
	}

	private void queryImages() {
		new AsyncTask<Void, Void, Pair<ArtworkSet, Throwable>>() {
			@Override
			protected void onPreExecute() {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			protected Pair<ArtworkSet, Throwable> doInBackground(Void... params) {
				ArtworkSet artworkSet = null;
				Throwable throwable = null;

				// Any exception, including a JSON parse error, ends in the catch block. If the
				// first token check fails, artworkSet is still null in the result.
				try {
					// Page through the stash delta until the server reports no more entries
					while (true) {

						// The token is checked before each page, so a long run of pages keeps a
						// valid token.
						checkExpiration();

						List<NameValuePair> requestBody = new ArrayList<NameValuePair>();

						// The first page sends only the token. Later pages send the offset that
						// the previous response gave as next_offset.
						if (artworkSet == null) {
							artworkSet = new ArtworkSet();
							requestBody.add(new BasicNameValuePair("access_token", accessToken));
						} else {
							requestBody.add(new BasicNameValuePair("access_token", accessToken));
							requestBody.add(new BasicNameValuePair("offset", artworkSet.offset));
						}

						HttpPost post = new HttpPost(CONTENT_URI);
						post.setEntity(new UrlEncodedFormEntity(requestBody, HTTP.UTF_8));
						HttpResponse response = Utils.getHttpClient().execute(post);

						String message = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

						JSONObject json = new JSONObject(message);
						// An error payload stops the paging. The partial set is still
						// restructured, but onPostExecute discards it because a throwable is
						// present.
						if (json.has("error_description")) {
							throwable = new NetworkException(json.getString("error_description"));
							break;
						} else {
							parseArtworks(json, artworkSet);
						}

						if (!artworkSet.hasMore) {
							break;
						}
					}

					// Reached after the last page or after an error payload, so the flat lists
					// from every page are restructured only once.
					artworkSet.restructureArtworks();
				} catch (Throwable e) {
					throwable = e;
				}

				return new Pair<ArtworkSet, Throwable>(artworkSet, throwable);
			}

			// Entries that carry a stashid become artworks in items. All other entries become
			// folders, appended under their folderid.
			private void parseArtworks(JSONObject json, ArtworkSet artworkSet) throws Exception {
				artworkSet.hasMore = json.getBoolean("has_more");

				// next_offset is read only while has_more is true, so after the last page the
				// offset keeps its previous value.
				if (artworkSet.hasMore) {
					artworkSet.offset = json.getString("next_offset");
				}

				JSONArray entries = (JSONArray) json.get("entries");

				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = (JSONObject) entries.get(i);
					if (entry.has("stashid")) {
						Artwork artwork = new Artwork();
						artwork.stashid = entry.getLong("stashid");
						artwork.folderid = entry.getLong("folderid");

						JSONObject metadata = entry.getJSONObject("metadata");
						artwork.title = metadata.getString("title");
						// JSON nulls for keywords and artist comments are stored as empty strings
						// rather than read with getString.
						if (metadata.get("keywords") == JSONObject.NULL) {
							artwork.keywords = "";
						} else {
							artwork.keywords = metadata.getString("keywords");
						}

						artwork.creationTime = metadata.getString("creation_time");
						artwork.comment = metadata.isNull("artist_comments") ? "" : metadata.getString("artist_comments");

						JSONObject files = metadata.getJSONObject("files");
						artwork.content = files.getString("original");
						// The grid thumbnail uses the "300W" file entry, and content keeps the
						// original.
						artwork.thumbnail = files.getString("300W");

						artworkSet.items.add(artwork);
					} else {
						ArtworkFolder folder = new ArtworkFolder();
						folder.folderid = entry.getLong("folderid");

						JSONObject metadata = entry.getJSONObject("metadata");
						folder.size = metadata.getInt("size");
						folder.title = metadata.getString("title");
						// parentid is set only when the metadata has it. Otherwise the folder
						// keeps the field's default value.
						if (metadata.has("parentid")) {
							folder.parentid = metadata.getLong("parentid");
						}
						folder.thumbnail = metadata.getString("thumb");

						artworkSet.folders.append(folder.folderid, folder);
					}
				}
			}

			@Override
			protected void onPostExecute(Pair<ArtworkSet, Throwable> result) {
				progress.setVisibility(View.GONE);

				// The progress bar is hidden in both cases, but artworkSet is replaced only when
				// the load succeeded, so an error keeps whatever set was shown before.
				if (result.second != null) {
					Utils.ToastError(StashActivity.this, R.string.operation_failed, result.second);
				} else {
					artworkSet = result.first;
					setInput(artworkSet.root);
				}
			}
		}.execute();
	}

	private void setInput(final ArtworkFolder folder) {
		// A null folder is ignored, so the current view stays as it is.
		if (folder == null) {
			return;
		}

		this.currentFolder = folder;

		// Invalidating the menu re-runs onPrepareOptionsMenu, so rename is offered only for
		// non-root folders.
		supportInvalidateOptionsMenu();

		// The breadcrumb row and divider appear only below the root. Tapping a crumb calls back
		// into setInput.
		if (artworkSet.isRoot(folder)) {
			horizontalView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			horizontalView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);

			artworkSet.buildFoldersView(LayoutInflater.from(this), foldersView, folder,
					new FolderSelectedListener() {
						@Override
						public void onSelected(ArtworkFolder folder) {
							setInput(folder);
						}
					});

			// The scroll to the rightmost crumb is posted 100 ms later, after the rebuilt
			// breadcrumb row has had a chance to lay out.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					horizontalView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			}, 100);
		}

		List<ArtworkBase> items = folder.contents;
		// Sorts the folder's own list in place: folders first, then titles ignoring case. For
		// example, [b.png, folder Alpha, a.png] becomes [Alpha, a.png, b.png].
		Collections.sort(items, new Comparator<ArtworkBase>() {

			@Override
			public int compare(ArtworkBase lhs, ArtworkBase rhs) {
				boolean isLFolder = lhs instanceof ArtworkFolder;
				boolean isRFolder = rhs instanceof ArtworkFolder;
				return isLFolder && !isRFolder ? -1
						: isRFolder && !isLFolder ? 1 : String.CASE_INSENSITIVE_ORDER.compare(
								lhs.title, rhs.title);
			}
		});

		// The adapter receives the folder's list object itself, so the later changes in
		// onActivityResult and delete show up on the next refresh.
		adapter.setInput(items);
		adapter.notifyDataSetChanged();
	}

	private void querySpaces() {
		new AsyncTask<Void, Void, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				// The map holds either an "error" Throwable or the two space values as Longs, and
				// onPostExecute branches on which key is present.
				Map<String, Object> result = new HashMap<String, Object>();
				try {
					checkExpiration();

					List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
					requestBody.add(new BasicNameValuePair("access_token", accessToken));

					HttpPost post = new HttpPost(SPACE_URI);
					post.setEntity(new UrlEncodedFormEntity(requestBody, HTTP.UTF_8));
					HttpResponse response = Utils.getHttpClient().execute(post);
					String message = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					JSONObject json = new JSONObject(message);
					if (json.has("error_description")) {
						result.put("error",
								new NetworkException(json.getString("error_description")));
					} else {
						result.put("available_space", json.getLong("available_space"));
						result.put("total_space", json.getLong("total_space"));
					}
				} catch (Throwable e) {
					result.put("error", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				if (result.containsKey("error")) {
					Utils.ToastError(StashActivity.this, R.string.operation_failed,
							(Throwable) result.get("error"));
				} else {
					((TextView) findViewById(R.id.availSpace)).setText(lengthToSize((Long) result
							.get("available_space")));
					((TextView) findViewById(R.id.totalSpace)).setText(lengthToSize((Long) result
							.get("total_space")));
				}
			}

			// Converts bytes to KB and switches to MB at 1000 KB. For example, 512000 bytes is 500
			// KB and prints "500 KB", while 1,024,000 bytes is 1000 KB, so it becomes about 0.977
			// MB and prints "1 MB".
			private String lengthToSize(long length) {
				double kb = (double) length / 1024;

				if (kb >= 1000) {
					double mb = kb / 1024;
					return sizeFormat.format(mb) + MB;
				} else {
					return sizeFormat.format(kb) + KB;
				}
			}
		}.execute();
	}

	/**
	 * Refreshes the tokens when fewer than 60 seconds remain or the token has already expired. It
	 * runs on background threads, and callers report the NetworkException it throws for an error
	 * payload.
	 */
	private void checkExpiration() throws Exception {
		long currentTime = System.currentTimeMillis();
		if (expiredTime - currentTime <= 60000) {
			List<NameValuePair> requestBody = new ArrayList<NameValuePair>();

			requestBody.add(new BasicNameValuePair("grant_type", "refresh_token"));
			requestBody.add(new BasicNameValuePair("client_id", Constants.CLIENT_ID));
			requestBody.add(new BasicNameValuePair("client_secret",
					Constants.CLIENT_SECRET));
			requestBody.add(new BasicNameValuePair("refresh_token", refreshToken));

			HttpPost post = new HttpPost(UriConstants.TOKEN_URI);
			post.setEntity(new UrlEncodedFormEntity(requestBody, HTTP.UTF_8));
			HttpResponse response = Utils.getHttpClient().execute(post);
			String message = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			JSONObject json = new JSONObject(message);
			if (json.has("error_description")) {
				throw new NetworkException(json.getString("error_description"));
			}

			int expiredIn = json.getInt("expires_in");

			accessToken = json.getString("access_token");
			refreshToken = json.getString("refresh_token");
			// The new expiry is counted from the time of the check. For example, expires_in 3600
			// gives now plus 3,600,000 ms. The refreshed values are then written to preferences so
			// later launches reuse them.
			expiredTime = expiredIn * 1000 + currentTime;

			sp.edit().putString(Constants.PREF_ACCESS_TOKEN, accessToken)
					.putString(Constants.PREF_REFRESH_TOKEN, refreshToken)
					.putLong(Constants.PREF_EXPIRED_TIME, expiredTime).commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (gridView != null) {
			// Only the column count needs updating when the configuration changes. The adapter and
			// current folder stay as they are.
			gridView.setNumColumns(Utils.getGridDynamicColumnNumber(newConfig));
		}
		prepareInterstitialAd();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled, including unknown ones.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_rename:
				if (currentFolder != null) {
					// The dialog starts with the current title. Confirming it sends the new name
					// and the folderid to the folder endpoint, and only after success is the local
					// title changed.
					RenameDialog dialog = new RenameDialog(this, currentFolder.title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String newName = ((RenameDialog) dialog).getNewName();

									new ProgressTask<String, Map<String, Object>>(
											StashActivity.this, false) {

										@Override
										protected Map<String, Object> doInBackground(
												String... params) {
											Map<String, Object> result = new HashMap<String, Object>();
											try {
												checkExpiration();

												List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
												requestBody.add(new BasicNameValuePair(
														"access_token", accessToken));
												requestBody.add(new BasicNameValuePair("folder",
														params[0]));
												requestBody.add(new BasicNameValuePair("folderid",
														Long.toString(currentFolder.folderid)));

												HttpPost post = new HttpPost(FOLDER_URI);
												post.setEntity(new UrlEncodedFormEntity(
														requestBody, HTTP.UTF_8));
												HttpResponse response = Utils
														.getHttpClient().execute(post);
												String message = EntityUtils.toString(
														response.getEntity(), HTTP.UTF_8);
												JSONObject json = new JSONObject(message);
												if (json.has("error_description")) {
													throw new NetworkException(
															json.getString("error_description"));
												} else {
													// The name that was submitted is stored, not a name
													// read back from the response.
													result.put("folder", params[0]);
												}
											} catch (Throwable th) {
												result.put("error", th);
											}

											return result;
										}

										@Override
										protected void doPostExecute(Map<String, Object> result) {
											if (result.containsKey("error")) {
												Utils.ToastError(StashActivity.this,
														R.string.operation_failed,
														(Throwable) result.get("error"));
											} else {
												currentFolder.title = (String) result.get("folder");
												setInput(currentFolder);
											}
										}
									}.execute(newName);
								}
							});

					dialog.show();
				}
				break;
			case R.id.menu_upload:
				if (currentFolder != null && artworkSet != null) {
					// An upload passes the folder path and id but no MEDIA extra, and its result
					// is handled as REQUEST_CREATE.
					Intent intent = new Intent(this, ArtworkActivity.class);
					intent.putExtra(Constants.FOLDER_PATH,
							artworkSet.getFolderPath(currentFolder));
					intent.putExtra(Constants.FOLDER_ID, currentFolder.folderid);
					startActivityForResult(intent, REQUEST_CREATE);
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stash_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_rename);
		// Rename stays hidden before the first load and at the root.
		if (artworkSet == null || currentFolder == null || artworkSet.isRoot(currentFolder)) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves up one folder level and closes the screen only when there is no parent or
		// nothing has loaded. It is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			ArtworkFolder parent = null;
			if (artworkSet != null && currentFolder != null) {
				parent = artworkSet.getParent(currentFolder);
			}

			if (parent == null) {
				finish();
			} else {
				setInput(parent);
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void showInterstitialAd() {
		if (Utils.isAdSupportedVersion(this)) {
			// An ad is due only when the shared counter is a multiple of DISPLAY_SPAN (0, 100, 200, ...).
			// If it is due but not loaded yet, this returns before incrementing, so the next call
			// tries again at the same count.
			if (Utils.IAD_COUNT % Constants.DISPLAY_SPAN == 0) {
				if (iAd != null && iAd.isLoaded()) {
					iAd.show();
				} else {
					return;
				}
			}
		}
		// Reached when no ad was due, when an ad was just shown, or when ads are not supported on
		// this version.
		Utils.IAD_COUNT++;
	}

	/**
	 * Non-null only while selection mode is active. Click handling and delete refresh depend on
	 * it.
	 */
	private ActionMode mActionMode;

	/**
	 * Shared by the click handlers, the adapter's colouring and the delete task, which removes
	 * entries on a background thread. Destroying the action mode clears it.
	 */
	private List<ArtworkBase> selectedItems = new ArrayList<ArtworkBase>();

	private ActionMode.Callback selectionModeActionCallBack = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			mode.getMenuInflater().inflate(R.menu.stash_select_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete:

					new ProgressTask<Void, Throwable>(StashActivity.this, false) {

						@Override
						protected Throwable doInBackground(Void... params) {
							try {
								// Each item leaves the selection only after it is deleted. On a
								// failure the rest stay selected, e.g. with three selected and the
								// second failing, two remain and the title shows 2.
								for (Iterator<ArtworkBase> iter = selectedItems.iterator(); iter
										.hasNext();) {
									ArtworkBase item = iter.next();
									deleteArtwork(item);
									iter.remove();
									if (currentFolder != null) {
										// The deleted item is also removed from the shown folder,
										// so the grid drops it on the next setInput.
										currentFolder.contents.remove(item);
									}
								}
							} catch (Throwable e) {
								return e;
							}
							return null;
						}

						// A folder is emptied by recursively deleting its children, with no
						// request sent for the folder itself. Each artwork costs one POST with its
						// stashid, and the first error payload throws and ends the loop.
						private void deleteArtwork(ArtworkBase item) throws Throwable {
							if (item instanceof ArtworkFolder) {

								for (ArtworkBase child : ((ArtworkFolder) item).contents) {
									deleteArtwork(child);
								}

							} else if (item instanceof Artwork) {
								checkExpiration();

								List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
								requestBody.add(new BasicNameValuePair("access_token", accessToken));
								requestBody.add(new BasicNameValuePair("stashid", Long
										.toString(((Artwork) item).stashid)));

								HttpPost post = new HttpPost(DELETE_URI);
								post.setEntity(new UrlEncodedFormEntity(requestBody, HTTP.UTF_8));
								HttpResponse response = Utils.getHttpClient().execute(post);

								String message = EntityUtils.toString(response.getEntity(),
										HTTP.UTF_8);
								JSONObject json = new JSONObject(message);

								if (json.has("error_description")) {
									throw new NetworkException(json.getString("error_description"));
								}
							}
						}

						@Override
						protected void doPostExecute(Throwable result) {
							if (result != null) {
								Utils.ToastError(StashActivity.this, R.string.operation_failed,
										result);
							}
							// The grid is refreshed even after a partial failure, and the title
							// reflects the items still selected.
							setInput(currentFolder);
							if (mActionMode != null) {
								mActionMode.setTitle(MessageFormat.format(
										getString(R.string.num_selected),
										Integer.toString(selectedItems.size())));
							}
						}
					}.execute();

					break;
				default:
					break;
			}
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the selection and notifying the adapter rebinds every visible row, so their
			// colours return to white.
			mActionMode = null;
			selectedItems.clear();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
}
