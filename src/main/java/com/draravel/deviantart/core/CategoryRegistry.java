/*
 * Loads a category tree from a bundled JSON resource and caches its root in a static field.
 * Lookups by slash-separated key path, path building and breadcrumb views all walk the parent and
 * child links of that tree. findCategory loads the tree through getRootCategory on first use, and
 * later calls reuse the parsed tree.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.deviantart.model.Category;
import com.draravel.deviantart.pro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryRegistry {

	public static final Set<String> FILTERED_CATEGORIES = new HashSet<String>();

	private static Category ROOT;

	static {
		FILTERED_CATEGORIES.add("literature");
		FILTERED_CATEGORIES.add("film");
		FILTERED_CATEGORIES.add("motionbooks");
		FILTERED_CATEGORIES.add("flash");
		FILTERED_CATEGORIES.add("journals");
	}

	public static Category getRootCategory(Context context) throws Exception {

		// readLine drops line breaks, which JSON does not need, and the finally closes the reader
		// even when reading throws. ROOT is set only after parsing succeeds, so a bad resource
		// throws again on every call.
		if (ROOT == null) {
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.categories), "UTF-8"));
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			try {
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr);
			} finally {
				streamReader.close();
			}

			JSONObject json = new JSONObject(responseStrBuilder.toString());

			ROOT = convertToCategory(null, json);
		}

		return ROOT;
	}

	/**
	 * Builds one node and recurses depth first into the objects of its "v" array, passing itself
	 * as parent so each node can walk back up; the root gets a null parent. A missing "k", "l" or
	 * "v" throws JSONException.
	 */
	private static Category convertToCategory(Category parent, JSONObject json) throws JSONException {
		Category category = new Category(parent, json.getString("k"), json.getString("l"));
		JSONArray array = (JSONArray) json.get("v");

		int length = array.length();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				JSONObject child = (JSONObject) array.get(i);
				category.addChild(convertToCategory(category, child));
			}
		}
		return category;

	}

	/**
	 * Any failure, loading included, is logged and returned as null, the same result as a path
	 * that matches nothing.
	 */
	public static Category findCategory(Context context, String path) {
		try {
			Category root = getRootCategory(context);
			return findCategory(root, path);
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when finding category: " + path, e);
		}
		return null;
	}

	/**
	 * Prepends each ancestor key until it reaches the root, whose key is left out: a node c under
	 * b under a under the root yields "a/b/c". The argument must not be the root itself.
	 */
	public static String getCategoryPath(Category category) {

		StringBuilder builder = new StringBuilder();
		builder.append(category.key);

		Category parent = category.parent;
		while (!parent.isRoot()) {
			builder.insert(0, '/').insert(0, parent.key);
			parent = parent.parent;
		}

		return builder.toString();
	}

	/**
	 * Peels one key off the front per call: for "a/b/c" it takes child a, then resolves "b/c"
	 * under it, then c. An unknown key yields a null node, which the null check at the top passes
	 * up as null.
	 */
	private static Category findCategory(Category parent, String path) {
		if (parent == null || path == null)
			return null;

		int index = path.indexOf('/');

		Category current;
		if (index == -1) {
			current = parent.getChild(path);
		} else {
			String key = path.substring(0, index);
			String subPath = path.substring(index + 1);
			current = findCategory(parent.getChild(key), subPath);
		}

		return current;
	}

	/**
	 * Breadcrumb ending in the given category, whose label is plain, in the secondary text colour
	 * and has no click handler. Each ancestor up to and including the root is inserted at index 0
	 * with a divider, so the row reads root first and the given category last.
	 */
	public static void buildCategoriesView(LayoutInflater inflater, LinearLayout categoriesView, Category category,
			final CategorySelectedListener categorySelectedListener) {

		categoriesView.removeAllViews();

		TextView label = (TextView) inflater.inflate(R.layout.category_label, null);
		label.setText(category.label);
		label.setTextColor(categoriesView.getResources().getColor(android.R.color.secondary_text_light));
		categoriesView.addView(label);

		Category parent;
		while ((parent = category.parent) != null) {
			category = parent;

			View divider = inflater.inflate(R.layout.category_divider, null);
			categoriesView.addView(divider, 0);
			label = (TextView) inflater.inflate(R.layout.category_label, null);
			initCategoryLabel(category, label, categorySelectedListener);
			categoriesView.addView(label, 0);
		}
	}

	/**
	 * Unlike buildCategoriesView, every label here is clickable, the given category's included,
	 * and the loop stops before the root, so the root never appears.
	 */
	public static void buildCategoriesDetailsView(LayoutInflater inflater, LinearLayout categoriesView,
			Category category, final CategorySelectedListener categorySelectedListener) {

		categoriesView.removeAllViews();

		TextView label = (TextView) inflater.inflate(R.layout.category_details_label, null);
		initCategoryLabel(category, label, categorySelectedListener);
		categoriesView.addView(label);

		Category parent;
		while (!(parent = category.parent).isRoot()) {
			category = parent;

			View divider = inflater.inflate(R.layout.category_details_divider, null);
			categoriesView.addView(divider, 0);
			label = (TextView) inflater.inflate(R.layout.category_details_label, null);
			initCategoryLabel(category, label, categorySelectedListener);
			categoriesView.addView(label, 0);
		}
	}

	private static void initCategoryLabel(final Category category, TextView label,
			final CategorySelectedListener categorySelectedListener) {
		label.setText(category.label);
		// Each click reports the category captured here; with a null listener the label does
		// nothing.
		label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (categorySelectedListener != null)
					categorySelectedListener.onSelected(category);
			}
		});
	}
}
