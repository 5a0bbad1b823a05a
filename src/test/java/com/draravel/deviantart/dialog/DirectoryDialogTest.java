/*
 * Tests where the directory picker opens and how its up entry behaves at the root. pick stores the
 * starting path in the download preference and shows a dialog that records the chosen folder in a
 * field. It then clicks the given list positions and confirms, so it returns whatever folder the
 * dialog handed back.
 */
package com.draravel.deviantart.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draravel.deviantart.AppTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryDialogTest extends AppTest {

	private File picked;

	/**
	 * Searches the view tree depth first and returns the first ListView it meets, or null when
	 * there is none.
	 */
	public static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	private File pick(Activity activity, String download, int... clicks) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_download", download).commit();
		DirectoryDialog dialog = new DirectoryDialog(activity) {
			@Override
			protected void onDirectorySelected(File directory) {
				picked = directory;
			}
		};
		dialog.show();
		ListView list = findList(dialog.getWindow().getDecorView());
		for (int position : clicks)
			list.performItemClick(null, position, position);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper tasks so that any posted work from the confirm click has run
		// before the picked field is read.
		shadowOf(Looper.getMainLooper()).idle();
		return picked;
	}

	/** Up at the file-system root stays there; a missing folder opens at its nearest existing parent. */
	@Test
	public void upStopsAtRootAndMissingFolderOpensAtParent() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File root = File.listRoots()[0];
		// Position 0 is clicked twice starting at the root, and the root still comes back, so the
		// up entry never leaves it.
		assertEquals(root, pick(activity, root.getPath(), 0, 0));

		File existing = activity.getCacheDir();
		// Neither "gone" nor "deeper" exists, so the dialog opens at the cache directory, the
		// nearest existing parent, and confirming returns it.
		assertEquals(existing, pick(activity, new File(existing, "gone/deeper").getPath()));
	}
}
