/*
 * Taps the author link on the first details page and checks that the web activity is started. It
 * then builds the web activity from that intent and checks that its web view loads the link's
 * address. The details test's helpers open the page and find the started intent.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.draravel.deviantart.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends AppTest {

	/** The copyright link tapped in details opens in WebActivity's WebView. */
	@Test
	public void tappedLinkLoadsInWebView() throws Exception {
		DetailsActivity details = DetailsActivityTest.openDetails(1);
		View page = DetailsActivityTest.page(details, 1);
		page.findViewById(R.id.authorLink).performClick();
		Intent intent = DetailsActivityTest.started(details, WebActivity.class);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.webView);
		assertEquals("http://backend.deviantart.com/PixelWitch", shadowOf(webView).getLastLoadedUrl());
	}
}
