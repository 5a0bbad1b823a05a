package com.draravel.deviantart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Sta.sh folder; parentid -1 marks a top-level folder.
 */
public class ArtworkFolder extends ArtworkBase {
	public long folderid;
	public long parentid = -1;
	public int size;
	public List<ArtworkBase> contents = new ArrayList<ArtworkBase>();

	public boolean hasParent() {
		return parentid != -1;
	}
}
