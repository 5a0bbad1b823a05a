/*
 * Browses a category tree and shows the media of the chosen leaf. onCreateView starts a thread
 * that resolves the root category, or the category at a restored path, then sends MSG_INIT through
 * the handler so that handleMessage calls setInput on the main thread. setInput is the single
 * entry point for navigation: list clicks, breadcrumb clicks, back and refresh all go through it.
 * For an inner category it rebuilds the breadcrumb and lists the children; for a leaf it builds a
 * feed URI and hands it to MediaFragment's grid loading. currentCategory is shared by all of
 * these, and onSaveInstanceState writes its path so that onCreate can restore it.
 */
package com.draravel.deviantart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravel.deviantart.core.CategoryRegistry;
import com.draravel.deviantart.core.CategorySelectedListener;
import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.core.POJOListAdapter;
import com.draravel.deviantart.core.StaticHandler;
import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryFragment extends MediaFragment implements
		StaticHandler.MessageHandler, IRefreshFragment {

	/**
	 * Bundle key for the saved category path, written only for non-root categories.
	 */
	private static final String STORE_CATEGORY = "store_category";

	private static final int MSG_INIT = 1;
	/**
	 * Written by the loader thread and then by setInput; it is null before loading finishes or
	 * after a failed load, which is why canBack, hideLoadingCircle and onSaveInstanceState check
	 * for null.
	 */
	private Category currentCategory;

	/**
	 * Built with this fragment as its message handler; the loader thread sends MSG_INIT through it
	 * to get back to handleMessage.
	 */
	private StaticHandler handler = new StaticHandler(this);

	/**
	 * Breadcrumb row, refilled by CategoryRegistry.buildCategoriesView on each non-root setInput.
	 */
	private LinearLayout categoriesView;
	private POJOListAdapter<Category> categoryAdapter;
	private ListView listView;

	/**
	 * Scroll container for the breadcrumb; hidden together with divider while the root is shown.
	 */
	private HorizontalScrollView horizontalView;
	private View divider;
	/**
	 * Category path restored from saved state, else given as argument. The loader thread uses it once and then clears it,
	 * so a later view creation starts from the root.
	 */
	private String storedPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence over the arguments, so after a configuration change the
		// user stays where they navigated rather than going back to the path the fragment was
		// opened with.
		if (savedInstanceState != null) {
			storedPath = savedInstanceState.getString(STORE_CATEGORY);
		} else if (getArguments() != null) {
			storedPath = getArguments().getString(Constants.CATEGORY_PATH);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.categories, null);

		horizontalView = (HorizontalScrollView) view
				.findViewById(R.id.horizontalView);
		categoriesView = (LinearLayout) view.findViewById(R.id.categories);
		divider = view.findViewById(R.id.divider);
		listView = (ListView) view.findViewById(R.id.listview);

		// Starts with an empty list; setInput later swaps in the children to show.
		categoryAdapter = new POJOListAdapter<Category>(getActivity(),
				R.layout.listitem, Collections.<Category> emptyList()) {

			final class ViewHolder {
				TextView nameText;
			}

			@Override
			protected View newView(ViewGroup parent, int position) {
				View view = super.newView(parent, position);

				ViewHolder holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);

				return view;
			}

			@Override
			protected void bindView(View view, Context context, Category obj) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// Inner categories show their child count, e.g. a category with 3 children is
				// labelled "Painting (3)".
				if (obj.isLeaf()) {
					holder.nameText.setText(obj.label);
				} else {
					holder.nameText.setText(obj.label + " (" + obj.children.size() + ")");
				}
			}
		};
		listView.setAdapter(categoryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Category selected = (Category) parent
						.getItemAtPosition(position);
				if (selected != null) {
					// Routing the click through setInput means a leaf loads its grid and an inner
					// category drills down one level.
					setInput(selected);
				}
			}
		});
		listView.setLongClickable(false);

		onCreateGrid(view);

		// load data
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();

				// The registry lookups run off the main thread. Any exception leaves
				// currentCategory null and puts the exception in msg.obj for the error toast.
				try {
					Category root = CategoryRegistry
							.getRootCategory(getActivity());
					if (storedPath != null) {
						currentCategory = CategoryRegistry.findCategory(
								getActivity(), storedPath);
						// Cleared so that the next view creation starts from the root and does not
						// reopen this path.
						storedPath = null;
					} else {
						currentCategory = root;
					}
				} catch (Exception e) {
					currentCategory = null;
					msg.obj = e;
				}

				msg.what = MSG_INIT;
				// The UI may only be touched on the main thread, so the result is handed over
				// through the handler.
				handler.sendMessage(msg);
			}
		}.start();

		return view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_INIT) {
			if (currentCategory != null) {
				// setInput is given the loaded category, which it then stores in currentCategory
				// again.
				setInput(currentCategory);
			} else {
				Utils.ToastError(getActivity(), R.string.categoryError,
						(Exception) msg.obj);
			}
		}
	}

	// show current input
	public void setInput(Category category) {
		if (category == null) {
			return;
		}

		// Stored before any view work, so back, refresh and saving see the new category even if
		// the method returns early below because the activity is gone.
		currentCategory = category;

		// show the breadcrumb
		if (currentCategory.isRoot()) {
			horizontalView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			horizontalView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);

			Activity activity = getActivity();
			// If the fragment is detached there is no inflater for the breadcrumb, so the list and
			// grid updates are skipped as well.
			if (activity == null) {
				return;
			}

			CategoryRegistry.buildCategoriesView(LayoutInflater.from(activity),
					categoriesView, currentCategory,
					new CategorySelectedListener() {
						@Override
						public void onSelected(Category category) {
							setInput(category);
						}
					});

			// The 100 ms delay gives the rebuilt breadcrumb time to be measured before scrolling;
			// scrolling fully right keeps the deepest crumb in view.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					horizontalView.fullScroll(View.FOCUS_RIGHT);
				}
			}, 100);
		}

		// A leaf hides the list and fills the grid; an inner category clears the grid and shows
		// the list.
		if (category.isLeaf()) {
			listView.setVisibility(View.INVISIBLE);

			String url = generateUri(category);
			loadData(url);
		} else {
			clearGridViewAndLoadingCircle();
			listView.setVisibility(View.VISIBLE);

			// update the view
			if (category.isRoot()) {
				// At the root, the children listed in CategoryRegistry.FILTERED_CATEGORIES are
				// left out; deeper levels show all children.
				categoryAdapter.setInput(filterRootCategories(category));
			} else {
				categoryAdapter.setInput(category.children);
			}
			categoryAdapter.notifyDataSetChanged();
		}
	}

	// filter some root categories
	private List<Category> filterRootCategories(Category rootCategory) {
		// Builds a new list and leaves the root's own children untouched; a root without children
		// gives an empty list.
		List<Category> categories = new ArrayList<Category>();
		if (rootCategory.children != null) {
			for (Category child : rootCategory.children) {
				if (!CategoryRegistry.FILTERED_CATEGORIES.contains(child.key)) {
					categories.add(child);
				}
			}
		}

		return categories;
	}

	private String generateUri(Category cat) {
		// Builds the slash-separated key path from the leaf upward and stops before the root. For
		// root > a > b > leaf c the builder holds "c", then "b/c", then "a/b/c".
		StringBuilder builder = new StringBuilder();
		builder.append(cat.key);

		Category parent = cat.parent;
		while (!parent.isRoot()) {
			builder.insert(0, "/");
			builder.insert(0, parent.key);

			parent = parent.parent;
		}

		// read sort type from preferences
		int sortType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(Constants.PREF_CATEGORY_SORT, Constants.DEFAULT_SORT);

		// Sort type comes from preferences and defaults to DEFAULT_SORT when unset.
		return UriConstants.getCategoryUri(builder.toString(), sortType);
	}

	@Override
	protected void hideLoadingCircle() {
		// The loading circle only belongs to grid loads, which happen only for leaves.
		if (currentCategory != null && currentCategory.isLeaf()) {
			super.hideLoadingCircle();
		}
	}

	public boolean canBack() {
		// True whenever the current category has a parent, so it is false at the root or before
		// loading.
		return currentCategory != null && currentCategory.parent != null;
	}

	public void back() {
		// Call only after canBack returns true, because currentCategory is dereferenced here.
		setInput(currentCategory.parent);
	}

	@Override
	public void refresh() {
		// Re-applying the current category reloads a leaf's grid or refreshes an inner list; if
		// nothing is loaded yet, setInput returns at once.
		setInput(currentCategory);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The root is not saved, so a restore with no key leaves storedPath null and the loader
		// starts at the root.
		if (currentCategory != null && !currentCategory.isRoot()) {
			outState.putString(STORE_CATEGORY,
					CategoryRegistry.getCategoryPath(currentCategory));
		}
	}

	public Category getCurrentCategory() {
		return currentCategory;
	}
}
