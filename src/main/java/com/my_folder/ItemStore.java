package com.my_folder;

import android.content.Context;

import com.valrivel.AppUtils;

import java.io.File;

/**
 * The "my folder" store: the myfolder folder under the base folder, holding the user's files.
 */
public class ItemStore {
	private File getDir(Context context) {
		String base = AppUtils.initBaseDir(context, context != null);
		return base == null ? null : new File(base, "myfolder");
	}

	public boolean isInitialized() {
		File dir = getDir(null);
		return dir != null && dir.isDirectory();
	}

	public void initialize(Context context) {
		File dir = getDir(context);
		if (dir != null && !dir.isDirectory())
			dir.mkdirs();
	}
}
