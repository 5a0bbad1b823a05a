package com.draravel.deviantart.fragment;

/**
 * A page that can load its content again.
 */
public interface IRefreshFragment {
	void refresh();
}
