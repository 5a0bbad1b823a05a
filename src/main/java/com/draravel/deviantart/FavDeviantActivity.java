package com.draravel.deviantart;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.model.Author;
import com.draravel.deviantart.pro.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists favourite authors from the local database. A long press opens a selection mode, where taps
 * toggle selection and the action menu can select all or delete.
 */
public class FavDeviantActivity extends AdActionBarActivity {

	private POJOListAdapter<Author> adapter;

	private SQLiteOpenHelper helper;

	private ActionMode mActionMode;

	/**
	 * Holds the authors selected while the action mode is open, and is emptied whenever the mode
	 * ends. bindView reads it to colour names, so any change must be followed by
	 * notifyDataSetChanged or a direct colour update on the row.
	 */
	private List<Author> selectedItems = new ArrayList<Author>();

	@Override
	protected int getLayoutRes() {
		return R.layout.deviant_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new DeviantDBHelper(this);

		((TextView) findViewById(R.id.favTitle)).setText(R.string.favDeviants);

		final ListView listView = (ListView) findViewById(R.id.listview);

		List<Author> authors = DeviantDAO.queryAuthors(helper);

		adapter = new POJOListAdapter<Author>(this, R.layout.deviant_entry, authors) {

			@Override
			protected View newView(ViewGroup parent, int position) {
				View view = super.newView(parent, position);

				ViewHolder holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.name);
				holder.iconView = (ImageView) view.findViewById(R.id.icon);

				view.setTag(holder);
				return view;
			}

			@Override
			protected void bindView(View view, Context context, Author obj) {
				ViewHolder holder = (ViewHolder) view.getTag();

				holder.nameText.setText(obj.name);
				// The colour is set on every bind, not only when selected, because recycled rows
				// would otherwise keep the blue of an earlier item.
				holder.nameText.setTextColor(selectedItems.contains(obj) ? Color.BLUE : getResources().getColor(
						R.color.textColor));

				if (obj.iconLink != null) {
					DisplayImageOptions opts = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
					ImageLoader.getInstance().displayImage(obj.iconLink, holder.iconView, opts);

				}
			}

			final class ViewHolder {
				TextView nameText;
				ImageView iconView;
			}

		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Author item = (Author) parent.getItemAtPosition(position);
				if (item != null) {
					// Outside selection mode, a tap opens the author page with the name and icon
					// link as extras.
					if (mActionMode == null) {
						Intent intent = new Intent();
						intent.setClass(FavDeviantActivity.this, AuthorActivity.class);
						intent.putExtra(Constants.AUTHOR, item.name);
						intent.putExtra(Constants.AUTHOR_ICON, item.iconLink);
						startActivityForResult(intent, 0);
					} else {
						// selected holds the state before the toggle, so a row that was selected
						// goes back to the normal text colour.
						boolean selected = selectedItems.contains(item);
						if (selected) {
							selectedItems.remove(item);
						} else {
							selectedItems.add(item);
						}
						// Only the tapped row is recoloured, so the whole list is not rebound.
						TextView txtName = (TextView) view.findViewById(R.id.name);
						txtName.setTextColor(selected ? getResources().getColor(R.color.textColor) : Color.BLUE);

						int count = selectedItems.size();
						mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected),
								Integer.toString(count)));
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean result = false;
				// A long press only starts the mode. While the mode is open it returns false and
				// leaves the press unconsumed.
				if (mActionMode == null) {
					mActionMode = startSupportActionMode(selectionModeActionCallBack);
					TextView txtName = (TextView) view.findViewById(R.id.name);
					txtName.setTextColor(Color.BLUE);

					// The title starts at 1 because the pressed item becomes the first selection.
					mActionMode.setTitle(MessageFormat.format(getString(R.string.num_selected),
							Integer.toString(1)));
					Author item = (Author) parent.getItemAtPosition(position);
					selectedItems.add(item);
					result = true;
				}
				return result;
			}
		});
		listView.setEmptyView(findViewById(R.id.emptyView));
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
				if (adapter != null) {
					List<Author> items = adapter.getItems();
					if (items.size() > 0) {
						// Select toggles. If any item is unselected, all become selected; if all
						// already are, the selection clears. For example, 3 of 5 becomes 5, and 5
						// of 5 becomes 0.
						if (selectedItems.size() < items.size()) {
							selectedItems.clear();
							selectedItems.addAll(items);
						} else {
							selectedItems.clear();
						}
						adapter.notifyDataSetChanged();
						mode.setTitle(MessageFormat.format(getString(R.string.num_selected),
								Integer.toString(selectedItems.size())));
					}
				}
				break;
			case R.id.menu_delete:
				if (adapter != null && selectedItems.size() > 0) {
					List<Author> items = adapter.getItems();
					// Each author is deleted from the database by name and removed from the
					// adapter list. The mode stays open with a count of 0.
					for (Author selectedItem : selectedItems) {
						DeviantDAO.deleteAuthor(helper, selectedItem.name);
						items.remove(selectedItem);
					}
					selectedItems.clear();
					adapter.notifyDataSetChanged();
					mode.setTitle(MessageFormat.format(getString(R.string.num_selected), Integer.toString(0)));
				}
				break;

			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the mode lets taps open authors again, and rebinding drops the blue
			// highlighting.
			mActionMode = null;
			selectedItems.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Reloads the whole list after any returning activity, whatever the request or result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		List<Author> authors = DeviantDAO.queryAuthors(helper);
		adapter.setInput(authors);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		if (helper != null)
			helper.close();

		super.onDestroy();
	}
}
