/*
 * Shows the favourite media items stored in the local database in the grid inherited from
 * MediaFragment. onCreateView only sets up the grid; loadData must be called separately to run the
 * query on a background thread and put the result into the grid adapter. A failed query shows an
 * empty grid instead of an error.
 */
package com.draravel.deviantart.fragment;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.List;

public class FavDeviationFragment extends MediaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content, null);
		onCreateGrid(view);
		return view;
	}

	public void loadData() {
		new AsyncTask<Void, Void, List<MediaItem>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Lets MediaFragment prepare the grid, for example its loading state, before the
				// query starts.
				preTaskExecute();
			}

			@Override
			protected List<MediaItem> doInBackground(Void... params) {
				SQLiteOpenHelper helper = null;
				try {
					helper = new DeviantDBHelper(getActivity());

					return DeviantDAO.queryMediaItems(helper);
				} catch (Throwable e) {
					// Any failure opening or querying the database yields an empty list, and the
					// helper is closed in every case.
					return new ArrayList<MediaItem>();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
			}

			@Override
			protected void onPostExecute(List<MediaItem> result) {
				// The loading circle is hidden even when the fragment has no adapter.
				hideLoadingCircle();
				// update data
				POJOListAdapter<MediaItem> adapter = getAdapter();
				// The adapter can be null, for instance when the view is gone; the result is then
				// dropped.
				if (adapter != null) {
					adapter.setInput(result);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

}
