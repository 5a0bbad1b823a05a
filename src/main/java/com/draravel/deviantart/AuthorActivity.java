/*
 * Shows one author's gallery. The name and icon come from the saved state or the launching intent,
 * the icon is loaded through the shared image loader, and the embedded URI fragment loads the
 * author's listing at the stored sort. A bookmark action adds or removes the author in the local
 * database, and a cached exists flag sets the action's icon. A sort popup writes the chosen sort
 * to the default shared preferences and reloads the fragment. The database helper is opened in
 * onCreate and closed in onDestroy.
 */
package com.draravel.deviantart;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.PopupMenuFixer;
import com.draravel.deviantart.core.SortHelper;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.fragment.URIFragment;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.pro.R;

public class AuthorActivity extends AdActionBarActivity {
	private String author;
	private String authorIcon;
	private URIFragment uriFragment;
	/**
	 * Cached result of the database lookup made in onCreate. The bookmark action flips it after
	 * each write, so the icon and the toast need no second query.
	 */
	private boolean exists = false;
	private SQLiteOpenHelper helper;
	/**
	 * Kept so that onStop can dismiss a sort popup that is still open.
	 */
	private PopupMenuFixer.IPopupMenuWrapper popupMenu;

	@Override
	protected int getLayoutRes() {
		return R.layout.author_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new DeviantDBHelper(this);

		// Saved state is used first. The intent is read only when either saved value is missing,
		// so both values come from the same source.
		if (savedInstanceState != null) {
			author = savedInstanceState.getString(Constants.AUTHOR);
			authorIcon = savedInstanceState.getString(Constants.AUTHOR_ICON);
		}

		if (author == null || authorIcon == null) {
			author = getIntent().getStringExtra(Constants.AUTHOR);
			authorIcon = getIntent().getStringExtra(Constants.AUTHOR_ICON);
		}

		exists = DeviantDAO.checkAuthorExist(helper, author);

		TextView authorText = (TextView) findViewById(R.id.author);
		authorText.setText(author);

		ImageView authorIconView = (ImageView) findViewById(R.id.authorIcon);

		// Caching on disc lets a reopened author reuse the downloaded icon.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();

		ImageLoader.getInstance().displayImage(authorIcon, authorIconView, options);

		// The fragment is declared in the layout, so it already exists here and can load at once.
		uriFragment = (URIFragment) getSupportFragmentManager().findFragmentById(R.id.uriFragment);

		// DEFAULT_AUTHOR_SORT is the sort used when the user has never picked one. The sort popup
		// reads the same key with the same default.
		int sortValue = PreferenceManager.getDefaultSharedPreferences(this).getInt(Constants.PREF_AUTHOR_SORT, Constants.DEFAULT_AUTHOR_SORT);
		uriFragment.loadUri(UriConstants.getAuthorUri(author, sortValue));
	}

	@Override
	protected void onDestroy() {
		if (helper != null) {
			helper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (popupMenu != null)
			popupMenu.dismiss();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (author != null && authorIcon != null) {
			outState.putString(Constants.AUTHOR, author);
			outState.putString(Constants.AUTHOR_ICON, authorIcon);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.author_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
		if (bookmarkMenuItem != null) {
			// This runs each time the menu is prepared, so the icon follows the exists flag after
			// a toggle as well.
			bookmarkMenuItem.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_bookmark:
				if (exists) {
					DeviantDAO.deleteAuthor(helper, author);
				} else {
					DeviantDAO.addAuthor(helper, author, authorIcon);
				}

				// The toast reads exists before it is flipped, so true here means the author was
				// just deleted.
				Toast.makeText(this, exists ? R.string.bookmarkRemoved : R.string.bookmarkAdded, Toast.LENGTH_LONG)
				        .show();
				exists = !exists;

				item.setIcon(exists ? R.drawable.act_selected : R.drawable.act_unselected);

				break;
			case R.id.menu_sort:
				// The popup is anchored to the bookmark item's view in the action bar.
				View anchorView = findViewById(R.id.menu_bookmark);
				popupMenu = PopupMenuFixer.createPopupMenu(this, anchorView);
				popupMenu.inflate(R.menu.author_sort_menu);
				popupMenu.setOnMenuItemClickListener(new PopupMenuFixer.MenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AuthorActivity.this);
						int oldSortValue = sp.getInt(Constants.PREF_AUTHOR_SORT, Constants.DEFAULT_AUTHOR_SORT);
						int sortValue = SortHelper.getSortValue(item.getItemId());

						// Picking the sort already in use returns without writing or reloading.
						if (sortValue == oldSortValue)
							return true;

						// commit writes synchronously, so the new value is stored before the
						// reload. onCreate reads this same key on the next launch.
						sp.edit().putInt(Constants.PREF_AUTHOR_SORT, sortValue).commit();
						uriFragment.loadUri(UriConstants.getAuthorUri(author, sortValue));

						return true;
					}
				});

				int sortValue = PreferenceManager.getDefaultSharedPreferences(this).getInt(Constants.PREF_AUTHOR_SORT, Constants.DEFAULT_AUTHOR_SORT);
				// Checks the item for the stored sort. With no stored value, this is the item for
				// DEFAULT_AUTHOR_SORT. If findItem returns null, nothing is checked.
				int itemId = SortHelper.getItemId(sortValue);
				MenuItem subItem = popupMenu.getMenu().findItem(itemId);
				if (subItem != null)
					subItem.setChecked(true);

				popupMenu.show();

				break;
		}
		// Every item, including ids not handled above, is reported as consumed.
		return true;
	}
}
