/*
 * IPopupMenuWrapper over the support-library PopupMenu, chosen below API 11; menu calls pass
 * straight through, and clicks reach the stored listener through a bridge.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.draravel.deviantart.core.PopupMenuFixer.IPopupMenuWrapper;
import com.draravel.deviantart.core.PopupMenuFixer.MenuItemClickListener;

class PopupMenuWrapper implements IPopupMenuWrapper {

	private PopupMenu popupMenu;
	private MenuItemClickListener listener;

	protected PopupMenuWrapper(Context context, View anchor) {
		popupMenu = new PopupMenu(context, anchor);
	}

	@Override
	public void inflate(int id) {
		// The support PopupMenu takes a menu resource id directly.
		popupMenu.inflate(id);
	}

	@Override
	public Menu getMenu() {
		return popupMenu.getMenu();
	}

	@Override
	public void show() {
		popupMenu.show();
	}

	@Override
	public void dismiss() {
		popupMenu.dismiss();
	}

	@Override
	public void setOnMenuItemClickListener(final MenuItemClickListener listener) {
		// The bridge reads this field on each click, so a later call replaces the listener; when
		// it is null the click returns false and counts as unhandled.
		this.listener = listener;
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return (PopupMenuWrapper.this.listener != null ? PopupMenuWrapper.this.listener
						.onMenuItemClick(item) : false);
			}
		});
	}

}
