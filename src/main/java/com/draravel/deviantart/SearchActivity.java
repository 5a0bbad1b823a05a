package com.draravel.deviantart;

import android.os.Bundle;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.fragment.URIFragment;
import com.draravel.deviantart.pro.R;

/**
 * The results of a search from SearchDialog, titled with its keyword.
 */
public class SearchActivity extends AdActionBarActivity {

	@Override
	protected int getLayoutRes() {
		return R.layout.search_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getIntent().getStringExtra(Constants.KEYWORD));

		URIFragment uriFragment = (URIFragment) getSupportFragmentManager().findFragmentById(R.id.uriFragment);
		uriFragment.loadUri(getIntent().getStringExtra(Constants.MEDIA_URI));
	}
}
