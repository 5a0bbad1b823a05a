/*
 * Base adapter over a plain list. getView inflates mLayout only when no recycled view is passed
 * in, then hands the item to the subclass's bindView. The list is held by reference, and setInput
 * swaps it without calling notifyDataSetChanged.
 */
package com.draravel.deviantart.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public abstract class POJOListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> items;
	protected LayoutInflater mInflater;
	protected int mLayout;

	public POJOListAdapter(Context context, int layout) {
		// Starts with an immutable empty list, so the adapter reports zero items until setInput is
		// called.
		this(context, layout, Collections.<T> emptyList());
	}

	public POJOListAdapter(Context context, int layout, List<T> items) {
		mContext = context;
		this.items = items;
		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public void setInput(List<T> items) {
		this.items = items;
	}

	@Override
	public T getItem(int position) {
		// A position past the end gives null, and getView then returns the view without binding
		// it.
		return (position < getCount()) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow items when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView == null) ? newView(parent, position) : convertView;
		T obj = getItem(position);
		if (obj != null) {
			bindView(view, mContext, obj);
		}
		return view;
	}

	protected View newView(ViewGroup parent, int position) {
		return mInflater.inflate(mLayout, parent, false);
	}

	protected abstract void bindView(View view, Context context, T obj);

	public List<T> getItems() {
		return items;
	}

}
