/*
 * Shows a paged grid of media items fetched in the background. Subclasses must call onCreateGrid
 * with their inflated view before loadData, because loadData fills the adapter that onCreateGrid
 * creates. loadData replaces the list with a first page, and scrolling to the end calls loadMore,
 * which fetches the page at nextLink and appends it. A DUMMY_LOADING item sits at the end of the
 * list while nextLink is set, and it is removed before the list is saved or handed to
 * DetailsActivity. Both fetch paths pass results through filter and share the single mTask field,
 * which onStop cancels.
 */
package com.draravel.deviantart.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draravel.deviantart.DetailsActivity;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.MediaAdapter;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.model.MediaSet;
import com.draravel.deviantart.network.MediaClient;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MediaFragment extends Fragment {

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String STORE_ITEMS = "media_items";
    private static final String STORE_NEXTLINK = "media_nextLink";

    private GridView gridView;
    private FrameLayout gridFrame;
    private ProgressBar progressView;

    private MediaAdapter adapter;

    /**
     * URI of the next page. When it is null, loadMore does nothing and no DUMMY_LOADING item is
     * appended.
     */
    private String nextLink = null;
    private boolean loadingMore = false;
    private int gridWidth;

    /**
     * Items restored from saved state. loadData uses them once and then sets this to null, so
     * later loads go to the network.
     */
    private List<MediaItem> storedItems;

    /**
     * Holds the one current fetch for both first-page and load-more requests. Each new request
     * overwrites it.
     */
    private AsyncTask<String, Void, Pair<MediaSet, Throwable>> mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Computed once per fragment and given to the adapter in onCreateGrid.
	this.gridWidth = Utils.getGridWidth(getResources());

	if (savedInstanceState != null) {
	    nextLink = savedInstanceState.getString(STORE_NEXTLINK);
	    storedItems = savedInstanceState.getParcelableArrayList(STORE_ITEMS);
	}
    }

    protected void onCreateGrid(View view) {
	gridFrame = (FrameLayout) view.findViewById(R.id.gridFrame);

	gridView = (GridView) view.findViewById(R.id.gridview);
	// The column count follows the current configuration, and onConfigurationChanged recomputes it
	// after a rotation.
	gridView.setNumColumns(Utils.getGridDynamicColumnNumber(getActivity().getResources().getConfiguration()));

	progressView = (ProgressBar) view.findViewById(R.id.progress);
	adapter = new MediaAdapter(getActivity(), R.layout.griditem, new ArrayList<MediaItem>(), gridWidth);
	gridView.setAdapter(adapter);

	gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
		// we do nothing here
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The last visible position equals the item count once the grid's end is on screen. For
		// example, showing 8 items from index 12 of 20 gives 12 + 8 == 20. An empty grid also
		// matches (0 + 0 == 0).
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if (lastInScreen == totalItemCount) {
		    // Without this check, every scroll callback at the bottom would start another request
		    // for the same page.
		    if (!loadingMore)
			loadMore();
		}
	    }
	});

	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		handleItemClick(parent, position);
	    }
	});

	// clear the default long click listener
	gridView.setLongClickable(false);

	TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
	if (emptyView != null) {
	    emptyView.setText(R.string.noImage);
	    gridView.setEmptyView(emptyView);
	}
    }

    protected void loadData(String mediaUri) {
	// Restored items are shown with no request. The DUMMY_LOADING item is added back because
	// onSaveInstanceState removed it.
	if (storedItems != null) {
	    // if there is stored items
	    if (nextLink != null) {
		storedItems.add(Constants.DUMMY_LOADING);
	    }
	    adapter.setInput(storedItems);
	    adapter.notifyDataSetChanged();
	    storedItems = null;
	} else {
	    // Only a RUNNING task is cancelled here, and cancel(true) may interrupt its thread.
	    if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
		mTask.cancel(true);
	    }

	    mTask = new AsyncTask<String, Void, Pair<MediaSet, Throwable>>() {
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    preTaskExecute();
		}

		@Override
		protected Pair<MediaSet, Throwable> doInBackground(String... params) {
		    try {
			// Any exception from fetching or filtering is returned in the pair's second slot, so
			// onPostExecute can report it on the UI thread.
			return new Pair<>(filter(MediaClient.getMediaSet(params[0], mTask)), null);
		    } catch (Exception e) {
			return new Pair<>(null, e);
		    }
		}

		@Override
		protected void onPostExecute(Pair<MediaSet, Throwable> data) {
		    hideLoadingCircle();
		    if (!mTask.isCancelled()) {
			if (data.first == null) {
			    Utils.ToastError(getActivity(), R.string.mediaError, data.second);
			} else {
			    MediaSet result = data.first;

			    nextLink = result.nextLink;

			    // If a page has a next link but zero items (for example, because filter removed
			    // them all), nextLink is cleared. That way no loading item is shown and scrolling
			    // stops requesting pages.
			    if (result.nextLink != null) {
				List<MediaItem> items = new ArrayList<>(result.items);
				if (result.items.size() > 0) {
				    items.add(Constants.DUMMY_LOADING);
				} else {
				    nextLink = null;
				}
				adapter.setInput(items);
			    } else {
				// On the last page the list is used as it is, with no DUMMY_LOADING item.
				adapter.setInput(result.items);
			    }

			    adapter.notifyDataSetChanged();
			}
		    }
		}
	    };

	    mTask.execute(mediaUri);
	}
    }

    protected void showLoadingCircle() {
	if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
	    // The views are swapped only when the grid is shown and the progress bar is hidden, so
	    // repeated calls change nothing.
	    if (gridFrame.getVisibility() == View.VISIBLE && progressView.getVisibility() == View.INVISIBLE) {
		gridFrame.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.VISIBLE);
	    }
	}
    }

    protected void hideLoadingCircle() {
	if (gridFrame != null) {
	    gridFrame.setVisibility(View.VISIBLE);
	}
	if (progressView != null) {
	    progressView.setVisibility(View.INVISIBLE);
	}
    }

    protected void clearGridViewAndLoadingCircle() {
	gridFrame.setVisibility(View.INVISIBLE);
	adapter.getItems().clear();
	adapter.notifyDataSetChanged();
	progressView.setVisibility(View.INVISIBLE);
    }

    private void loadMore() {
	if (nextLink != null) {
	    // This blocks later onScroll calls from starting overlapping requests. It is reset when the
	    // request ends, loaded, failed or cancelled.
	    loadingMore = true;

	    mTask = new AsyncTask<String, Void, Pair<MediaSet, Throwable>>() {
		@Override
		protected Pair<MediaSet, Throwable> doInBackground(String... params) {
		    try {
			return new Pair<>(filter(MediaClient.getMediaSet(params[0], mTask)), null);
		    } catch (Exception e) {
			return new Pair<>(null, e);
		    }
		}

		@Override
		protected void onCancelled() {
		    loadingMore = false;
		}

		@Override
		protected void onPostExecute(Pair<MediaSet, Throwable> data) {
		    loadingMore = false;
		    if (!mTask.isCancelled()) {
			if (data.first == null) {
			    Utils.ToastError(getActivity(), R.string.mediaError, data.second);
			} else {
			    MediaSet result = data.first;

			    // The DUMMY_LOADING item is removed before the new items are appended, then added
			    // back only if another page exists. This keeps it as the last entry.
			    List<MediaItem> items = adapter.getItems();
			    items.remove(Constants.DUMMY_LOADING);
			    items.addAll(result.items);

			    nextLink = result.nextLink;
			    if (result.nextLink != null) {
				items.add(Constants.DUMMY_LOADING);
			    }

			    adapter.notifyDataSetChanged();
			}
		    }
		}
	    };

	    mTask.execute(nextLink);
	}
    }

    /**
     * Runs inside doInBackground. It removes rejected items from mediaSet.items in place and
     * returns the same set; a null set is returned as null.
     */
    private MediaSet filter(MediaSet mediaSet) {
	if (mediaSet != null) {
	    // get the default filters
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    boolean acceptMature = sp.getBoolean(Constants.PREF_FILTER_MATURE, Constants.DEFAULT_MATURE);
	    boolean acceptSmall = sp.getBoolean(Constants.PREF_FILTER_SMALL, Constants.DEFAULT_SMALL);

	    // When both preferences accept everything, the items are left untouched.
	    if (!acceptMature || !acceptSmall) {
		Iterator<MediaItem> iter = mediaSet.items.iterator();

		while (iter.hasNext()) {
		    // If one item's sizes fail to parse, the error is logged, that item is kept and the
		    // loop goes on.
		    try {
			MediaItem item = iter.next();
			if (!acceptMature && item.mature) {
			    iter.remove();
			    continue;
			}

			if (!acceptSmall) {
			    float height = Float.parseFloat(item.content.height);
			    float width = Float.parseFloat(item.content.width);
			    // The area threshold is SMALL_LIMIT, 153600 px. A 400x300 item (120000) is dropped
			    // and an 800x200 item (160000) is kept.
			    if (height * width < Constants.SMALL_LIMIT) {
				iter.remove();
			    }
			}
		    } catch (Throwable t) {
			Log.e(Constants.TAG, "Error when filter the items.", t);
		    }
		}
	    }
	}

	return mediaSet;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (hasContent()) {
	    // A copy is made so that removing DUMMY_LOADING leaves the adapter's own list intact.
	    ArrayList<MediaItem> storeItems = new ArrayList<>(adapter.getItems());
	    storeItems.remove(Constants.DUMMY_LOADING);
	    outState.putParcelableArrayList(STORE_ITEMS, storeItems);
	    if (nextLink != null) {
		outState.putString(STORE_NEXTLINK, nextLink);
	    }
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	if (gridView != null) {
	    gridView.setNumColumns(Utils.getGridDynamicColumnNumber(newConfig));
	}
    }

    public final boolean hasContent() {
	return adapter != null && adapter.getItems().size() > 0;
    }

    public final MediaAdapter getAdapter() {
	return adapter;
    }

    public final GridView getGridView() {
	return gridView;
    }

    protected final void preTaskExecute() {
	if (gridFrame != null) {
	    gridFrame.setVisibility(View.INVISIBLE);
	}

	if (progressView != null) {
	    progressView.setVisibility(View.VISIBLE);
	}
    }

    public final void handleItemClick(AdapterView<?> parent, int position) {
	MediaItem item = (MediaItem) parent.getItemAtPosition(position);
	// Taps on the DUMMY_LOADING item are ignored.
	if (item != null && item != Constants.DUMMY_LOADING) {
	    Intent intent = new Intent();

	    intent.setClass(getActivity(), DetailsActivity.class);
	    // The index is taken from the adapter list. DUMMY_LOADING is only ever last, so removing
	    // it below keeps this index valid in the trimmed list.
	    intent.putExtra(Constants.MEDIA_INDEX, adapter.getItems().indexOf(item));

	    ArrayList<MediaItem> items = new ArrayList<>(adapter.getItems());
	    items.remove(Constants.DUMMY_LOADING);

	    // The list reaches DetailsActivity through a static field, not through Intent extras.
	    DetailsActivity.items = items;

	    startActivityForResult(intent, 0);
	}
    }

    @Override
    public void onStop() {
	super.onStop();
	// Any unfinished task is cancelled, including a PENDING one. For a loadMore task, onCancelled
	// then clears loadingMore.
	if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
	    mTask.cancel(true);
	}
    }
}
