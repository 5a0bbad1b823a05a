/*
 * Groups a page of artworks into a folder tree under a fixed root. restructureArtworks needs items
 * and folders filled first. It files each artwork into its folder, folding a folder of size one
 * into its parent. It then links the remaining folders under their parents or the root. getParent
 * drives the upward walks: buildFoldersView turns the chain into a breadcrumb row, and
 * getFolderPath turns it into a slash-separated string.
 */
package com.draravel.deviantart.model;

import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravel.deviantart.core.FolderSelectedListener;
import com.draravel.deviantart.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of artworks together with the folder tree they belong to.
 */
public class ArtworkSet {
	public boolean hasMore;
	public String offset;

	public List<Artwork> items = new ArrayList<Artwork>();
	/**
	 * Keyed by folder id; restructureArtworks removes single-artwork folders from it, so later
	 * lookups by their id return null.
	 */
	public LongSparseArray<ArtworkFolder> folders = new LongSparseArray<ArtworkFolder>();

	/**
	 * Top of every tree; getParent maps a parentid of -1 to it and gives it no parent.
	 */
	public final ArtworkFolder root = new ArtworkFolder();
	{
		root.title = "Sta.sh";
	}

	/**
	 * Restructure the artworks into the folder tree.
	 */
	public void restructureArtworks() {
		// An artwork whose folderid is not in folders is not placed anywhere.
		for (Artwork artwork : items) {
			long folderid = artwork.folderid;

			ArtworkFolder folder = folders.get(folderid);
			if (folder != null) {
				if (folder.size == 1) {
					// the folder only contains one artwork, remove it from the
					// folders and add the artwork to the parent folder
					folders.remove(folderid);

					if (folder.hasParent()) {
						ArtworkFolder parent = folders.get(folder.parentid);
						if (parent != null)
							parent.contents.add(artwork);
					} else {
						root.contents.add(artwork);
					}
				} else {
					folder.contents.add(artwork);
				}
			}
		}

		// Runs after the first loop, so folded folders are already gone and only folders still in
		// the map get linked.
		for (int i = 0; i < folders.size(); i++) {
			ArtworkFolder folder = folders.valueAt(i);
			if (folder.hasParent()) {
				ArtworkFolder parent = folders.get(folder.parentid);
				if (parent != null)
					parent.contents.add(folder);
			} else {
				root.contents.add(folder);
			}
		}

	}

	public boolean isRoot(ArtworkFolder folder) {
		return folder == root;
	}

	/**
	 * Build the folder view, it would loop over the tree nodes and create
	 * labels for all the nodes.
	 */
	public void buildFoldersView(LayoutInflater inflater,
			LinearLayout foldersView, ArtworkFolder folder,
			FolderSelectedListener folderSelectedListener) {
		foldersView.removeAllViews();

		TextView label = (TextView) inflater.inflate(R.layout.category_label,
				null);
		label.setText(folder.title);
		label.setTextColor(foldersView.getResources().getColor(
				android.R.color.secondary_text_light));
		foldersView.addView(label);

		// Each parent's divider and label go in at index 0. So for B inside A inside the root, the
		// row ends as root, divider, A, divider, B. Only ancestor labels get click listeners.
		while (true) {
			ArtworkFolder parent = getParent(folder);
			if (parent == null)
				break;

			folder = parent;

			View divider = inflater.inflate(R.layout.category_divider, null);
			foldersView.addView(divider, 0);

			label = (TextView) inflater.inflate(R.layout.category_label, null);
			initFolderLabel(folder, label, folderSelectedListener);
			foldersView.addView(label, 0);
		}
	}

	public ArtworkFolder getParent(ArtworkFolder folder) {
		ArtworkFolder parent = null;
		// Returns null for null or the root, and also when the parent id is not in folders, which
		// ends the upward walks.
		if (folder != null && folder != root) {
			long parentid = folder.parentid;
			if (parentid == -1)
				parent = root;
			else
				parent = folders.get(parentid);
		}
		return parent;
	}

	private void initFolderLabel(final ArtworkFolder folder, TextView label,
			final FolderSelectedListener folderSelectedListener) {
		label.setText(folder.title);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (folderSelectedListener != null) {
					folderSelectedListener.onSelected(folder);
				}
			}
		});
	}

	/**
	 * Get the path of the folder, each level separated by "/"
	 */
	public String getFolderPath(ArtworkFolder folder) {
		StringBuilder path = new StringBuilder();
		path.append(folder.title);

		while (true) {
			ArtworkFolder parent = getParent(folder);
			if (parent == null)
				break;

			folder = parent;
			// Prepends parent titles, e.g. B in A in the root gives "Sta.sh/A/B".
			path.insert(0, '/').insert(0, folder.title);
		}

		return path.toString();
	}

}
