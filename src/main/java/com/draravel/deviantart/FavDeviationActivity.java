package com.draravel.deviantart;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draravel.deviantart.core.MediaSelectDetector;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.FavDeviationFragment;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Favourite deviations shown in a fragment grid. The same selection mode applies, with selected
 * items shown by yellow title and description text.
 */
public class FavDeviationActivity extends AdActionBarActivity {

	private SQLiteOpenHelper helper;

	private FavDeviationFragment favFragment;

	private ActionMode mActionMode;

	private List<MediaItem> selectedItems = new ArrayList<MediaItem>();

	@Override
	protected int getLayoutRes() {
		return R.layout.deviation_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new DeviantDBHelper(this);

		((TextView) findViewById(R.id.favTitle)).setText(R.string.favDeviations);

		favFragment = (FavDeviationFragment) getSupportFragmentManager().findFragmentById(R.id.favFragment);
		// Listeners are attached only when the fragment, grid and adapter all exist. Otherwise the
		// screen has no selection mode.
		if (favFragment != null && favFragment.getGridView() != null && favFragment.getAdapter() != null) {
			favFragment.loadData();

			favFragment.getGridView().setLongClickable(true);
			favFragment.getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					boolean result = false;
					if (mActionMode == null) {
						mActionMode = startSupportActionMode(selectionModeActionCallBack);
						TextView txtTitle = (TextView) view.findViewById(R.id.title);
						txtTitle.setTextColor(Color.YELLOW);
						TextView txtDesc = (TextView) view.findViewById(R.id.description);
						txtDesc.setTextColor(Color.YELLOW);

						mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected),
								Integer.toString(1)));
						MediaItem item = (MediaItem) parent.getItemAtPosition(position);
						selectedItems.add(item);
						result = true;
					}
					return result;
				}
			});

			favFragment.getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mActionMode == null) {
						// Outside selection mode, the fragment handles the tap itself.
						favFragment.handleItemClick(parent, position);
					} else {
						MediaItem item = (MediaItem) parent.getItemAtPosition(position);
						boolean selected = selectedItems.contains(item);
						if (selected) {
							selectedItems.remove(item);
						} else {
							selectedItems.add(item);
						}

						TextView txtTitle = (TextView) view.findViewById(R.id.title);
						// selected is the state before the toggle, so a deselected item returns to
						// white.
						txtTitle.setTextColor(selected ? Color.WHITE : Color.YELLOW);
						TextView txtDesc = (TextView) view.findViewById(R.id.description);
						txtDesc.setTextColor(selected ? Color.WHITE : Color.YELLOW);

						int count = selectedItems.size();
						mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected),
								Integer.toString(count)));
					}
				}
			});

			// The adapter asks this detector while binding, so highlighting survives view
			// recycling and notifyDataSetChanged. Outside the mode nothing reports as selected.
			favFragment.getAdapter().setMediaSelectDetector(new MediaSelectDetector() {

				@Override
				public boolean isSelected(MediaItem media) {
					boolean selected;
					if (mActionMode == null)
						selected = false;
					else
						selected = selectedItems.contains(media);

					return selected;
				}
			});
		}
	}

	private ActionMode.Callback selectionModeActionCallBack = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.fav_menu, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {

			case R.id.menu_select:
				if (favFragment != null && favFragment.getAdapter() != null) {
					List<MediaItem> items = favFragment.getAdapter().getItems();
					if (items.size() > 0) {

						// If any item is unselected, all become selected; otherwise the selection
						// clears. For example, 2 of 4 becomes 4, and 4 of 4 becomes 0.
						if (selectedItems.size() < items.size()) {
							selectedItems.clear();
							selectedItems.addAll(items);
						} else {
							selectedItems.clear();
						}
						favFragment.getAdapter().notifyDataSetChanged();
						mode.setTitle(MessageFormat.format(getString(R.string.num_selected),
								Integer.toString(selectedItems.size())));
					}
				}
				break;
			case R.id.menu_delete:
				if (favFragment != null && favFragment.getAdapter() != null && selectedItems.size() > 0) {
					List<MediaItem> items = favFragment.getAdapter().getItems();
					// Each item is removed from the database and from the adapter list, and the
					// mode stays open with a count of 0.
					for (MediaItem selectedItem : selectedItems) {
						DeviantDAO.deleteMediaItem(helper, selectedItem);
						items.remove(selectedItem);
					}
					selectedItems.clear();
					favFragment.getAdapter().notifyDataSetChanged();
					mode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(0)));
				}
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resets the mode and rebinds so the yellow highlighting is dropped.
			mActionMode = null;
			selectedItems.clear();
			if (favFragment != null && favFragment.getAdapter() != null) {
				favFragment.getAdapter().notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads through the fragment after any returning activity, whatever the result.
		if (favFragment != null) {
			favFragment.loadData();
		}
	}

	@Override
	protected void onDestroy() {
		if (helper != null)
			helper.close();

		super.onDestroy();
	}
}
