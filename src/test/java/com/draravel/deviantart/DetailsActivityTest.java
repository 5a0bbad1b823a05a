/*
 * Tests DetailsActivity, opened by tapping MainActivity's Popular grid; its ViewPager shows one
 * page per feed item. The tests cover the page content and where its parts lead, the bookmark
 * action against SQLite, Share, Download and Set as, and error art when an image fails to load.
 * openDetails, started and iconOf are shared with AuthorActivityTest. Started intents are taken
 * from Robolectric's queue, so each started or chosen call consumes one and the order of calls
 * matters.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravel.deviantart.core.Utils;
import com.draravel.deviantart.db.DeviantDAO;
import com.draravel.deviantart.db.DeviantDBHelper;
import com.draravel.deviantart.model.MediaItem;
import com.draravel.deviantart.pro.R;
import com.draravel.deviantart.view.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest extends AppTest {

	/**
	 * Taps the item at the position on MainActivity's Popular grid (24h: Golden Dragon, Blue Dragon,
	 * Crimson Dragon, ...) and opens the DetailsActivity that the tap starts.
	 */
	static DetailsActivity openDetails(final int position) throws Exception {
		// A fresh MainActivity each call, so every test starts from the Popular grid.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		// getChildAt only reaches items that are laid out, so the wait is for a child at the
		// position, not just for the adapter to fill.
		waitUntil(() -> grid.getChildCount() > position);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		// getNextStartedActivity consumes the intent the tap started.
		return Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The view of the pager's page at the position. */
	static View page(DetailsActivity details, int position) {
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		// instantiateItem hands back the Fragment of that page, whose view holds the detail
		// widgets.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	/** The next started intent, which must open the given activity. */
	static Intent started(DetailsActivity details, Class<?> activity) {
		Intent intent = shadowOf(details).getNextStartedActivity();
		// The component's class name must match, so an intent for another screen fails here.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The intent offered in the chooser that was started next. */
	static Intent chosen(DetailsActivity details) {
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real intent in EXTRA_INTENT.
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** A tapped grid item opens its details, the pager swipes on, and each part leads on. */
	@Test
	public void tappedItemShowsDetails() throws Exception {
		DetailsActivity details = openDetails(1);
		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		// Seven pages, one per Popular item, and the tapped position 1 is the current page.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		View page = page(details, 1);
		final ImageView image = (ImageView) page.findViewById(R.id.image);
		// A width of 300 tells the loaded image apart from any placeholder; it matches the
		// "300✕200" text below.
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300);
		String date = ((TextView) page.findViewById(R.id.date)).getText().toString();
		String copyright = ((TextView) page.findViewById(R.id.copyright)).getText().toString();
		assertTrue(date, date.matches(".*\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(copyright, copyright.matches("Copyright \\d{4} PixelWitch"));
		assertEquals(Arrays.asList("Blue Dragon", "Digital Art", ">", "Fractal Art", "300\u2715200", date, copyright, "PixelWitch",
				"http://backend.deviantart.com/PixelWitch", "http://backend.deviantart.com/art/1007"), visibleTexts(page));
		WebView html = (WebView) page.findViewById(R.id.webView);
		assertTrue(html.isShown());
		// An HTML description goes to the WebView through loadDataWithBaseURL.
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.startsWith("<p><b>Blue Dragon</b> by <a href="));

		image.performClick();
		assertEquals("http://backend.deviantart.com/images/1007.png",
				started(details, ImageActivity.class).getStringExtra("param_media_link"));
		page.findViewById(R.id.link).performClick();
		assertEquals("http://backend.deviantart.com/art/1007", started(details, WebActivity.class).getStringExtra("param_media"));

		// Without smooth scrolling the page switch takes effect at once.
		pager.setCurrentItem(2, false);
		View next = page(details, 2);
		assertEquals("Crimson Dragon", ((TextView) next.findViewById(R.id.title)).getText().toString());
		assertEquals("A plain text note about Crimson Dragon by IronQuill.",
				((TextView) next.findViewById(R.id.description)).getText().toString());
		// A plain-text description is shown in the description TextView, and the WebView is GONE.
		assertEquals(View.GONE, next.findViewById(R.id.webView).getVisibility());

		ViewGroup categories = (ViewGroup) next.findViewById(R.id.categories);
		// The last breadcrumb child is the deepest category; tapping it opens MainActivity at that
		// path and finishes the details screen.
		categories.getChildAt(categories.getChildCount() - 1).performClick();
		assertEquals("fantasy/dragons", started(details, MainActivity.class).getStringExtra("param_category_path"));
		assertTrue(details.isFinishing());
	}

	/** The bookmark button adds the shown item to SQLite and removes it again; its icon follows. */
	@Test
	public void bookmarkTogglesItemInDatabase() throws Exception {
		DetailsActivity details = openDetails(1);
		DeviantDBHelper helper = new DeviantDBHelper(details);
		ActionMenuItemView button = (ActionMenuItemView) details.findViewById(R.id.menu_bookmark);
		assertEquals(R.drawable.act_unselected, iconOf(button));

		button.performClick();
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		// The database holds exactly the bookmarked item, found by its link.
		assertEquals(1, DeviantDAO.queryMediaItemsCount(helper));
		assertEquals("http://backend.deviantart.com/art/1007", DeviantDAO.queryMediaItems(helper).get(0).link);
		assertEquals(R.drawable.act_selected, iconOf(button));

		ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
		pager.setCurrentItem(2, false);
		// The icon follows the current page: page 2 is not bookmarked, page 1 is.
		assertEquals(R.drawable.act_unselected, iconOf(button));
		pager.setCurrentItem(1, false);
		assertEquals(R.drawable.act_selected, iconOf(button));

		button.performClick();
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DeviantDAO.queryMediaItemsCount(helper));
		assertEquals(R.drawable.act_unselected, iconOf(button));
		helper.close();
	}

	/** Without a list or a saved item the pager is empty, and Bookmark stores nothing. */
	@Test
	public void bookmarkWithoutItemDoesNothing() {
		// No intent extras, so there is no item to show.
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		// clickMenuItem returns true, so the item exists and the click is handled.
		assertTrue(shadowOf(details).clickMenuItem(R.id.menu_bookmark));
		DeviantDBHelper helper = new DeviantDBHelper(details);
		assertEquals(0, DeviantDAO.queryMediaItemsCount(helper));
		helper.close();
	}

	/**
	 * An image that fails to load shows the error art in details and in the viewer; closing them
	 * leaves the art's shared resource bitmap usable.
	 */
	@Test
	public void failedImageLeavesErrorArtUsable() throws Exception {
		// Taken from the application before any screen opens, to check at the end that closing
		// screens did not recycle its bitmap.
		BitmapDrawable shared = (BitmapDrawable) RuntimeEnvironment.getApplication().getDrawable(R.drawable.loaderror);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitUntil(() -> grid.getChildCount() > 0);
		((MediaItem) grid.getItemAtPosition(0)).content.link = "http://backend.deviantart.com/images/1.png";
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		final View page = page(details.get(), 0);
		// Progress turning GONE marks the end of the failed load.
		waitUntil(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE);
		page.findViewById(R.id.image).performClick();
		ActivityController<ImageActivity> viewer = Robolectric.buildActivity(ImageActivity.class,
				started(details.get(), ImageActivity.class)).setup();
		waitUntil(() -> viewer.get().findViewById(R.id.progress).getVisibility() == View.GONE);
		// The viewer holds a BitmapDrawable, the error art.
		assertTrue(((TouchImageView) viewer.get().findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);

		// Destroying both screens is the point where a screen could release its bitmaps.
		viewer.pause().stop().destroy();
		details.pause().stop().destroy();
		assertFalse(shared.getBitmap().isRecycled());
	}

	static int iconOf(ActionMenuItemView button) {
		// Reads the resource id that Robolectric recorded when the icon drawable was created.
		return shadowOf(button.getItemData().getIcon()).getCreatedFromResId();
	}

	/** Share offers a chooser of ACTION_SEND with the title, the author and the link. */
	@Test
	public void shareSendsTitleAuthorAndLink() throws Exception {
		DetailsActivity details = openDetails(1);
		shadowOf(details).clickMenuItem(R.id.menu_share);
		Intent send = chosen(details);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text is the title in quotes, "by", the author, #deviantART and the link.
		assertEquals("\"Blue Dragon\" by PixelWitch #deviantART http://backend.deviantart.com/art/1007",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Download saves a PNG in the download folder, never over an earlier file, and has it
	 * scanned; a folder that cannot hold files gives an error toast.
	 */
	@Test
	public void downloadSavesNewPngEachTime() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(app.getFilesDir(), "saved");
		// The download folder is set before the screen opens and does not exist yet.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_download", folder.getPath()).commit();
		DetailsActivity details = openDetails(1);
		// The first save gets 1007.png; the second gets 1007-1.png because the first file already
		// exists.
		for (String name : new String[] { "1007.png", "1007-1.png" }) {
			download(details);
			assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
			assertTrue(isPng(new File(folder, name)));
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			// The last broadcast must be the media scan for the file just saved.
			assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
			assertEquals(Uri.fromFile(new File(folder, name)), broadcasts.get(broadcasts.size() - 1).getData());
		}

		File plainFile = new File(folder, "1007.png");
		// The download folder now points at an existing file, which cannot hold files.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_download", plainFile.getPath()).commit();
		download(details);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error when saving the image"));
		// Still two broadcasts: the failed save requests no scan.
		assertEquals(2, shadowOf(app).getBroadcastIntents().size());
	}

	static void download(DetailsActivity details) throws Exception {
		// The toast count is taken before the click, since saving runs in the background and ends
		// with a new toast.
		final int toasts = ShadowToast.shownToastCount();
		shadowOf(details).clickMenuItem(R.id.menu_download);
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
	}

	/** Set as writes the image to the temp folder and offers ACTION_ATTACH_DATA with its type. */
	@Test
	public void setAsAttachesTempFile() throws Exception {
		final DetailsActivity details = openDetails(1);
		shadowOf(details).clickMenuItem(R.id.menu_setas);
		// The image is written in the background; peek does not consume the chooser, so chosen can
		// still read it.
		waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
		Intent attach = chosen(details);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// The temp file is named after the item, 1007.png.
		File file = new File(Utils.getTempFolder(details), "1007.png");
		assertEquals(Uri.fromFile(file), attach.getData());
		assertEquals("image/png", attach.getType());
		assertTrue(isPng(file));
	}

	static boolean isPng(File file) throws Exception {
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(file)) {
			// Bytes 1 to 3 must read "PNG" as in the PNG signature; byte 0 is not checked, and a
			// file shorter than 4 bytes gives false.
			return in.read(head) == 4 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
		}
	}
}
