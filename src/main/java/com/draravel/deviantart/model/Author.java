/*
 * Holds an author's name and the link to their icon.
 */
package com.draravel.deviantart.model;

public class Author {
	public String name;
	public String iconLink;

	public Author(String name, String icon) {
		super();
		this.name = name;
		this.iconLink = icon;
	}
}
