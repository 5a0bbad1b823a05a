package com.draravel.deviantart.core;

import com.draravel.deviantart.model.MediaItem;

/**
 * Tells MediaAdapter which items are selected.
 */
public interface MediaSelectDetector {
	boolean isSelected(MediaItem media);
}
