package com.draravel.deviantart.core;

import com.draravel.deviantart.model.Category;

public interface CategorySelectedListener {
	void onSelected(Category category);
}
