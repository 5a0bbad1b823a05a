/*
 * Tests ArtworkActivity, the upload and edit form that StashActivity opens, against the StashApi
 * server. Each test signs in, opens the Sta.sh screen with the StashScreens helpers and builds
 * ArtworkActivity from the intent that screen started. It fills in the form and hands the form's
 * result back with receiveResult, so both the server (stash.title) and the Sta.sh grid (titles)
 * can be checked. pickImage and submit are shared steps; pickImage writes PNG into the file that a
 * new MediaStore row points at.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draravel.deviantart.dialog.UploadProgressDialog;
import com.draravel.deviantart.model.Artwork;
import com.draravel.deviantart.pro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploading into Finished (102) and editing Blue Study (5009), which no other test reads by title.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtworkActivityTest extends StashScreens {

	/**
	 * Written for every picked image; its length alone sets the upload size the progress dialog
	 * must show.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/** Pick an image from the gallery, describe it, upload it; it shows in the folder. */
	@Test
	public void uploadIntoFolder() throws Exception {
		signIn(3600);
		StashActivity stashScreen = openStash();
		String finished = stash.folderTitle(102L);
		// The folder row is matched by its title followed by " (".
		tap(stashScreen, finished + " (");
		shadowOf(stashScreen).clickMenuItem(R.id.menu_upload);
		ShadowActivity.IntentForResult upload = shadowOf(stashScreen).getNextStartedActivityForResult();
		// The upload intent carries the target path as "Sta.sh/" plus the folder title, and the
		// form shows the same text.
		assertEquals("Sta.sh/" + finished, upload.intent.getStringExtra("param_folder_path"));

		ArtworkActivity screen = Robolectric.buildActivity(ArtworkActivity.class, upload.intent).setup().get();
		assertEquals("Sta.sh/" + finished, ((TextView) screen.findViewById(R.id.folder)).getText().toString());
		Button submit = (Button) screen.findViewById(R.id.submit);
		// Submit stays disabled until an image has been picked.
		assertFalse(submit.isEnabled());

		screen.findViewById(R.id.browse).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A gallery whose provider answers no cursor: the pick fails with a toast.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.none/1")));
		assertEquals("Operation failed: open failed: No such file or directory", ShadowToast.getTextOfLatestToast());
		// The failed pick must not count as a picked image.
		assertFalse(submit.isEnabled());

		pickImage(screen, pick, "dusk.png");
		assertTrue(submit.isEnabled());

		((EditText) screen.findViewById(R.id.title)).setText("Harbour Study");
		((EditText) screen.findViewById(R.id.comment)).setText("Ink on paper.");
		((EditText) screen.findViewById(R.id.keywords)).setText("harbour ink");
		submit.performClick();
		UploadProgressDialog dialog = (UploadProgressDialog) ShadowDialog.getLatestDialog();
		// The upload runs in the background and the screen finishes when it is done; the dialog
		// reference is kept to read its final text.
		waitUntil(screen::isFinishing);
		// Expected size is bytes / 1024 with two decimals in Locale.US, so the decimal point does
		// not depend on the default locale; 70 bytes, for example, would read "0.07 KB/0.07 KB".
		String size = String.format(Locale.US, "%.2f KB", PNG.length / 1024d);
		assertEquals(size + "/" + size, ((TextView) dialog.findViewById(R.id.percentage)).getText().toString());

		Intent result = shadowOf(screen).getResultIntent();
		Artwork created = result.getParcelableExtra("param_media");
		assertEquals(102L, created.folderid);
		assertEquals("harbour ink", created.keywords);
		// Only after the Sta.sh screen receives the result does its grid hold the new title.
		shadowOf(stashScreen).receiveResult(upload.intent, shadowOf(screen).getResultCode(), result);
		assertTrue(titles(stashScreen).contains("Harbour Study"));
		// created.stashid is the id the server assigned, so this reads the title back from the
		// server itself.
		assertEquals("Harbour Study", stash.title(created.stashid));
	}

	/**
	 * The gallery answers the pick with a MediaStore image of the name whose file (its DATA column)
	 * is a real PNG.
	 */
	static void pickImage(ArtworkActivity screen, ShadowActivity.IntentForResult pick, String name) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Robolectric's MediaStore provider assigns the row and the file path; the test does not
		// choose them.
		Uri image = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File file;
		// The path is read back from the DATA column, so the PNG lands exactly where the activity
		// will look when it resolves the URI.
		try (Cursor cursor = screen.getContentResolver().query(image, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			file = new File(cursor.getString(0));
		}
		// The parent folders of the DATA path may not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), PNG);
		// The result is delivered only after the file exists, so the activity finds real image
		// bytes when it handles the pick.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
	}

	/** Submits the edit, hands its result to the Sta.sh screen and returns the artwork that came back. */
	static Artwork submit(StashActivity stashScreen, ShadowActivity.IntentForResult edit, ArtworkActivity screen) throws Exception {
		screen.findViewById(R.id.submit).performClick();
		// Waiting for isFinishing makes sure the background request has ended and the result
		// intent is set before it is read.
		waitUntil(screen::isFinishing);
		shadowOf(stashScreen).receiveResult(edit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The same result intent is read again after the Sta.sh screen took it, for the caller to
		// check fields.
		return shadowOf(screen).getResultIntent().getParcelableExtra("param_media");
	}

	/**
	 * Tap an artwork; Submit waits for a change; the new title and comment are posted and
	 * shown; a cleared field is not sent, so the server and the grid keep it, also with a new file.
	 */
	@Test
	public void editArtwork() throws Exception {
		signIn(3600);
		StashActivity stashScreen = openStash();
		// 5009 is Blue Study.
		tap(stashScreen, stash.title(5009L));
		ShadowActivity.IntentForResult edit = shadowOf(stashScreen).getNextStartedActivityForResult();

		ArtworkActivity screen = Robolectric.buildActivity(ArtworkActivity.class, edit.intent).setup().get();
		EditText title = (EditText) screen.findViewById(R.id.title);
		assertEquals(stash.title(5009L), title.getText().toString());
		Button submit = (Button) screen.findViewById(R.id.submit);
		// Submit stays disabled while the form still matches the loaded artwork.
		assertFalse(submit.isEnabled());
		title.setText("Blue Study II");
		assertTrue(submit.isEnabled());
		((EditText) screen.findViewById(R.id.comment)).setText("Cyan wash.");
		assertEquals("Cyan wash.", submit(stashScreen, edit, screen).comment);
		assertTrue(titles(stashScreen).contains("Blue Study II"));
		// A count of 1 shows that the edit replaced the grid entry instead of adding a second one.
		assertEquals(1, Collections.frequency(titles(stashScreen), "Blue Study II"));
		assertEquals("Blue Study II", stash.title(5009L));

		tap(stashScreen, "Blue Study II");
		edit = shadowOf(stashScreen).getNextStartedActivityForResult();
		screen = Robolectric.buildActivity(ArtworkActivity.class, edit.intent).setup().get();
		((EditText) screen.findViewById(R.id.title)).setText("");
		// The returned title still reads "Blue Study II", so the empty field did not reach the
		// server.
		assertEquals("Blue Study II", submit(stashScreen, edit, screen).title);
		assertTrue(titles(stashScreen).contains("Blue Study II"));
		assertEquals("Blue Study II", stash.title(5009L));

		tap(stashScreen, "Blue Study II");
		edit = shadowOf(stashScreen).getNextStartedActivityForResult();
		screen = Robolectric.buildActivity(ArtworkActivity.class, edit.intent).setup().get();
		// Picking a new file makes the form changed although the comment is cleared below.
		screen.findViewById(R.id.browse).performClick();
		pickImage(screen, shadowOf(screen).getNextStartedActivityForResult(), "cyan.png");
		((EditText) screen.findViewById(R.id.comment)).setText("");
		// The comment from the first edit survives the upload of the new file.
		assertEquals("Cyan wash.", submit(stashScreen, edit, screen).comment);
	}
}
