/*
 * IPopupMenuWrapper over the framework android.widget.PopupMenu, chosen from API 11 on; menu calls
 * pass through, and clicks reach the stored listener through a bridge.
 */
package com.draravel.deviantart.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;

import com.draravel.deviantart.core.PopupMenuFixer.IPopupMenuWrapper;
import com.draravel.deviantart.core.PopupMenuFixer.MenuItemClickListener;

@TargetApi(value = Build.VERSION_CODES.HONEYCOMB)
class PopupMenuWrapper11 implements IPopupMenuWrapper {

	private PopupMenu popupMenu;
	private MenuItemClickListener listener;

	protected PopupMenuWrapper11(Context context, View anchor) {
		popupMenu = new PopupMenu(context, anchor);
	}

	@Override
	public void inflate(int id) {
		// Inflates through getMenuInflater into getMenu because PopupMenu.inflate(int) exists only
		// from API 14, while this class is used from API 11.
		popupMenu.getMenuInflater().inflate(id, popupMenu.getMenu());
	}

	@Override
	public void setOnMenuItemClickListener(final MenuItemClickListener listener) {
		// The bridge reads this field on each click; when it is null the click returns false,
		// marking it unhandled.
		this.listener = listener;
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return (PopupMenuWrapper11.this.listener != null ? PopupMenuWrapper11.this.listener
						.onMenuItemClick(item) : false);
			}
		});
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

}
