package com.draravel.deviantart;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.network.UriConstants;
import com.draravel.deviantart.pro.R;

/**
 * Shows the web page of "param_media". A page that goes to the sign-in redirect URI ends the
 * screen and hands its code back to the caller.
 */
public class WebActivity extends AdActionBarActivity {

	@Override
	protected int getLayoutRes() {
		return R.layout.web;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(UriConstants.REDIRECT_URI)) {
					Intent data = new Intent();
					data.putExtra(Constants.CODE, Uri.parse(url).getQueryParameter("code"));
					setResult(RESULT_OK, data);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra(Constants.MEDIA));
	}
}
