package com.draravel.deviantart.core;

import com.draravel.deviantart.model.ArtworkFolder;

public interface FolderSelectedListener {
	void onSelected(ArtworkFolder folder);
}
