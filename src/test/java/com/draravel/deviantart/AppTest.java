/*
 * Gives the app's Robolectric tests one base class. Its static initializer starts an RssBackend on
 * port 80 and a StashApi on port 443 once, when AppTest is loaded, so every subclass in the JVM
 * talks to the same two servers. Tests then drive screens and call waitUntil, which pumps the main
 * looper while background threads finish. They read results with visibleTexts, readable and
 * clickAction, which walk the view tree.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import java.io.File;

import standin.RssBackend;
import standin.StashApi;

/**
 * What the app's tests share: the stand-in RSS backend and Sta.sh API (reached as their real hosts
 * through the hosts file and trust store that the build hands the JVM), waiting for background work, and reading a screen's texts.
 */
public abstract class AppTest {

	/**
	 * Static and assigned once by the initializer below, so one instance of each server serves
	 * every test class that extends AppTest.
	 */
	protected static RssBackend rss;
	protected static StashApi stash;

	static {
		// A failure to start either server is rethrown from the static initializer, so loading
		// AppTest fails with ExceptionInInitializerError and no test runs without its backend.
		try {
			rss = RssBackend.start(80);
			// The keystore path comes from the system property stash.keystore; if the property is
			// unset, new File(null) throws NullPointerException, which is wrapped the same way.
			stash = StashApi.start(443, new File(System.getProperty("stash.keystore")), "standin".toCharArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper until the condition holds; background tasks run on their own threads.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is fixed once, 15 seconds after the first call, not renewed on each pass.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs whatever is queued on the main looper, including callbacks that
			// background threads have posted; without it the UI would never see their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// The deadline is checked only after the condition, so a condition that becomes true
			// at the last moment still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The 20 ms pause lets background threads progress before the next idle.
			Thread.sleep(20);
		}
	}

	/**
	 * The texts of the shown TextViews below the view, in layout order.
	 */
	protected static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false for a view that is not VISIBLE or has a hidden ancestor, so a whole
		// hidden subtree is skipped; this is why GONE parts of a screen never appear in the list.
		if (!view.isShown())
			return;
		// Buttons and EditTexts are TextViews too, so their text is collected; empty texts are
		// left out so blank labels do not shift positions.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Whether the text stands at least 3 to 1 against the theme's background.
	 */
	protected static boolean readable(TextView text) {
		// Reads android:colorBackground from the theme of the view's context; if the attribute is
		// absent, getColor falls back to 0.
		TypedArray theme = text.getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int background = theme.getColor(0, 0);
		// recycle hands the TypedArray back, so it must come after getColor.
		theme.recycle();
		// calculateContrast gives the WCAG contrast ratio and throws IllegalArgumentException for
		// a background that is not opaque, which includes the fallback 0.
		return ColorUtils.calculateContrast(text.getCurrentTextColor(), background) >= 3;
	}

	/**
	 * Clicks the shown action of the menu item, in the action bar or in a selection mode.
	 */
	protected static void clickAction(Activity activity, int itemId) {
		// Searching from the decor view covers the toolbar and an action-mode bar alike, since
		// both sit in the window.
		View item = findAction(activity.getWindow().getDecorView(), itemId);
		// performClick returns true only if a click listener ran, so an item that is found but not
		// wired also fails.
		assertTrue("no action " + itemId, item != null && item.performClick());
	}

	private static View findAction(View view, int itemId) {
		// Items moved into the overflow menu are not ActionMenuItemViews, so they are never found
		// here.
		if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId)
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findAction(((ViewGroup) view).getChildAt(i), itemId);
				if (found != null)
					return found;
			}
		}
		// Null when neither this view nor any descendant is the item; the depth-first search
		// returns the first match.
		return null;
	}
}
