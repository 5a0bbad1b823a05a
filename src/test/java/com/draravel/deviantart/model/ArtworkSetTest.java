/*
 * Builds a small folder tree by hand and checks how restructureArtworks arranges it. The helpers
 * add folders to the set's folder map, keyed by id, and add artworks to its flat item list. The
 * restructure moves each artwork into its folder's contents and hangs each folder under its
 * parent. Folders 3 and 4 have size 1, so they are removed from the map and their single artworks
 * move up: lone goes to the root and single goes to A1. The artwork in folder 99 matches no folder
 * and ends up nowhere.
 */
package com.draravel.deviantart.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.draravel.deviantart.AppTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtworkSetTest extends AppTest {

	/**
	 * Size-1 folders are folded into their parent (or the root), nested folders hang under their
	 * parent, artworks of unknown folders are dropped; paths and parents follow the tree.
	 */
	@Test
	public void restructureBuildsTheTree() {
		ArtworkSet set = new ArtworkSet();
		ArtworkFolder a = folder(set, 1, -1, 3), b = folder(set, 2, 1, 2);
		folder(set, 3, -1, 1);
		folder(set, 4, 1, 1);
		Artwork a1 = artwork(set, 1), b1 = artwork(set, 2), b2 = artwork(set, 2), lone = artwork(set, 3),
				single = artwork(set, 4);
		artwork(set, 99);

		set.restructureArtworks();
		assertEquals(Arrays.asList(lone, a), set.root.contents);
		assertEquals(Arrays.asList(a1, single, b), a.contents);
		assertEquals(Arrays.asList(b1, b2), b.contents);
		assertNull(set.folders.get(3));
		assertNull(set.folders.get(4));

		// Paths start with the root's name and join folder titles with slashes down to the folder:
		// root, then A1, then A2.
		assertEquals("Sta.sh/A1/A2", set.getFolderPath(b));
		assertEquals("Sta.sh", set.getFolderPath(set.root));
		assertSame(a, set.getParent(b));
		assertSame(set.root, set.getParent(a));
		assertNull(set.getParent(set.root));
	}

	private static ArtworkFolder folder(ArtworkSet set, long id, long parentid, int size) {
		ArtworkFolder folder = new ArtworkFolder();
		folder.folderid = id;
		folder.parentid = parentid;
		folder.size = size;
		// Titles are "A" plus the id, which is what the path assertion relies on.
		folder.title = "A" + id;
		set.folders.append(id, folder);
		return folder;
	}

	private static Artwork artwork(ArtworkSet set, long folderid) {
		Artwork artwork = new Artwork();
		artwork.folderid = folderid;
		artwork.title = "in " + folderid;
		set.items.add(artwork);
		return artwork;
	}
}
