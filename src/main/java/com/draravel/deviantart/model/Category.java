/*
 * A node in a tree of categories; each node knows its parent and keeps children in a list created
 * on the first addChild.
 */
package com.draravel.deviantart.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Category {

	public final String key, label;

	public List<Category> children;
	public final Category parent;

	public Category(Category parent, String key, String label) {
		this.parent = parent;
		this.key = key;
		this.label = label;
	}

	public void addChild(Category child) {
		if (children == null)
			children = new ArrayList<Category>();
		children.add(child);
	}

	/**
	 * A list that was created but is empty also counts as a leaf.
	 */
	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * Linear scan that returns the first child with an equal key; a null key, no children or no
	 * match give null.
	 */
	public Category getChild(String key) {
		if (children != null && key != null) {
			Iterator<Category> iterator = children.iterator();
			while (iterator.hasNext()) {
				Category child = iterator.next();
				if (key.equals(child.key)) {
					return child;
				}
			}
		}
		return null;
	}
}
