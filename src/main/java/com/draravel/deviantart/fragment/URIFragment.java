package com.draravel.deviantart.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravel.deviantart.pro.R;

/**
 * A grid of the media of the URI that its activity hands it.
 */
public class URIFragment extends MediaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content, null);
		onCreateGrid(view);
		return view;
	}

	public void loadUri(String uri) {
		loadData(uri);
	}
}
