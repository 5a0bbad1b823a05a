/*
 * Drives sign-in across three activities. The main screen's stash menu item starts the web
 * activity for a result, and the web activity loads the authorize URI. The test fetches that page
 * itself and takes the redirect link a browser would follow. Handing the redirect to the web
 * view's client ends the web activity, and its result is fed back to the main screen, which stores
 * tokens and user details and starts the stash screen. A second menu click checks the signed-in
 * path, and opening the listing must leave the stored refresh token unchanged.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.pro.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StashSignInTest extends StashScreens {

	/**
	 * The Sta.sh menu item without a stored refresh token signs in on the web page; the code
	 * is exchanged, tokens and user stored, and the Sta.sh opens; later the item opens it at once.
	 */
	@Test
	public void signInThenOpenStash() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_stash);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The web activity is built from the exact intent the main screen sent, so it gets the
		// same extras a real launch would.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, request.intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		assertEquals(UriConstants.AUTHORIZE_URI, shadowOf(webView).getLastLoadedUrl());
		// The sign-in page sends the browser on to the redirect URI with the code.
		String page;
		try (InputStream in = new URL(UriConstants.AUTHORIZE_URI).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		// The page HTML-escapes ampersands inside the href; unescaping them restores the query
		// separators, so the code parameter can be parsed.
		String redirect = link.group(1).replace("&amp;", "&");
		assertTrue(redirect.startsWith(UriConstants.REDIRECT_URI));
		// true means the client handles the redirect itself instead of loading it, which is where
		// the code is taken from the URL.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		assertTrue(web.isFinishing());

		// Results are not passed between separately built activities here, so the web activity's
		// result code and intent are delivered to the main screen by hand.
		shadowOf(main).receiveResult(request.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		// The token exchange finishes after the result is received, so the test waits until the
		// main screen has started its next activity.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(StashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("StashTester", sp.getString(Constants.PREF_USER, null));
		assertEquals("https://www.deviantart.com/files/usericon.png", sp.getString(Constants.PREF_USER_ICON, null));
		// Expiry is an absolute time: 3,600,000 ms is one hour from now, and the lower bound of
		// 3,500,000 allows 100 seconds between storing and this check.
		long left = sp.getLong(Constants.PREF_EXPIRED_TIME, 0) - System.currentTimeMillis();
		assertTrue(left > 3500000 && left <= 3600000);

		// Signed in: the item opens the Sta.sh directly, which lists with the stored tokens.
		shadowOf(main).clickMenuItem(R.id.menu_stash);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(StashActivity.class.getName(), open.getComponent().getClassName());
		// The refresh token is read before the listing opens and compared afterwards, showing that
		// listing with the stored tokens did not replace it.
		String refresh = sp.getString(Constants.PREF_REFRESH_TOKEN, null);
		StashActivity stashScreen = openStash();
		assertEquals("StashTester", ((TextView) stashScreen.findViewById(R.id.name)).getText().toString());
		assertEquals(refresh, sp.getString(Constants.PREF_REFRESH_TOKEN, null));
	}
}
