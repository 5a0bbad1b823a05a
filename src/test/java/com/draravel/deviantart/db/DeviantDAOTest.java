package com.draravel.deviantart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draravel.deviantart.AppTest;
import com.draravel.deviantart.model.Author;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviantDAOTest extends AppTest {

	/** Authors: added only with an icon, found and deleted by their exact name, quotes included. */
	@Test
	public void authorsAddExistDeleteQuery() {
		DeviantDBHelper db = new DeviantDBHelper(RuntimeEnvironment.getApplication());
		assertFalse(DeviantDAO.checkAuthorExist(db, "O'Hara"));
		assertFalse(DeviantDAO.checkAuthorExist(db, null));

		DeviantDAO.addAuthor(db, "O'Hara", "http://backend.deviantart.com/icons/OHara.png");
		DeviantDAO.addAuthor(db, "LunaLens", "http://backend.deviantart.com/icons/LunaLens.png");
		DeviantDAO.addAuthor(db, "NoIcon", null);
		assertTrue(DeviantDAO.checkAuthorExist(db, "O'Hara"));
		assertFalse(DeviantDAO.checkAuthorExist(db, "o'hara"));
		assertFalse(DeviantDAO.checkAuthorExist(db, "NoIcon"));
		assertEquals(2, DeviantDAO.queryAuthorsCount(db));

		DeviantDAO.deleteAuthor(db, "O'Hara");
		assertFalse(DeviantDAO.checkAuthorExist(db, "O'Hara"));
		List<Author> authors = DeviantDAO.queryAuthors(db);
		assertEquals(1, authors.size());
		assertEquals("LunaLens", authors.get(0).name);
		assertEquals("http://backend.deviantart.com/icons/LunaLens.png", authors.get(0).iconLink);
		db.close();
	}
}
