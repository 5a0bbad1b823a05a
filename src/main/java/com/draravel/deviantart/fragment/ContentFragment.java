package com.draravel.deviantart.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravel.deviantart.pro.R;

/**
 * A grid page that loads the media of getMediaUri, and loads it again on refresh.
 */
public abstract class ContentFragment extends MediaFragment implements IRefreshFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content, null);
		onCreateGrid(view);
		loadData(getMediaUri());
		return view;
	}

	@Override
	public void refresh() {
		loadData(getMediaUri());
	}

	protected abstract String getMediaUri();
}
