/*
 * Picks a popup menu implementation behind one interface: the framework PopupMenu from API 11 on
 * and the support-library PopupMenu below that. Callers see only IPopupMenuWrapper and
 * MenuItemClickListener, so menu code stays the same on every API level.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class PopupMenuFixer {

	public static interface IPopupMenuWrapper {

		public void inflate(int id);

		public Menu getMenu();

		public void show();

		public void dismiss();

		public void setOnMenuItemClickListener(MenuItemClickListener listener);

	}

	public static interface MenuItemClickListener {

		public boolean onMenuItemClick(MenuItem item);

	}

	public static IPopupMenuWrapper createPopupMenu(Context context, View anchor) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new PopupMenuWrapper11(context, anchor)
				: new PopupMenuWrapper(context, anchor);
	}
}
