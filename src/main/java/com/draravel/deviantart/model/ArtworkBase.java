package com.draravel.deviantart.model;

/**
 * What artworks and folders of the Sta.sh share: a title and a thumbnail link.
 */
public class ArtworkBase {
	public String title;
	public String thumbnail;
}
