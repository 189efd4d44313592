/*
 * Lists one folder at a time in a ListView: an up entry when the folder has a parent, then
 * subfolders, then the files that pass the extension filter. Each group is sorted by name ignoring
 * case. mFiles and the adapter's strings are filled in step, so a row's position, less any header,
 * finds its File. Tapping a folder shows it, and tapping a file or the optional header button
 * returns that path.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A file browser. Extras: START_PATH (folder shown first), CAN_SELECT_DIR (a button returns the
 * folder shown), FORMAT_FILTER (file extensions listed; all files when absent). A picked file or
 * folder comes back as RESULT_OK with its absolute path in RESULT_PATH.
 */
public class FileDialog extends Activity {

	/**
	 * Kept parallel to the adapter rows, where entry i is the File for row i; both must be cleared
	 * and filled together.
	 */
	private final List<File> mFiles = new ArrayList<File>();
	private ArrayAdapter<String> mAdapter;
	private String[] mFilter;
	private File mDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
		String start = getIntent().getStringExtra("START_PATH");

		ListView list = new ListView(this);
		if (getIntent().getBooleanExtra("CAN_SELECT_DIR", false)) {
			Button select = new Button(this);
			select.setText(R.string.file_dialog_select);
			select.setOnClickListener(v -> finishWith(mDir));
			list.addHeaderView(select);
		}
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// When the header button is present it takes position 0, shifting the rows by one. A
			// negative i is the header itself, which its own click listener handles.
			int i = position - list.getHeaderViewsCount();
			if (i < 0)
				return;
			File f = mFiles.get(i);
			if (f.isDirectory())
				show(f);
			else
				finishWith(f);
		});
		setContentView(list);
		// Falls back to the root folder when START_PATH is missing or not a folder.
		show(new File(start != null && new File(start).isDirectory() ? start : "/"));
	}

	private void show(File dir) {
		mDir = dir;
		setTitle(dir.getAbsolutePath());
		mFiles.clear();
		mAdapter.clear();
		if (dir.getParentFile() != null) {
			mFiles.add(dir.getParentFile());
			mAdapter.add(getString(R.string.file_dialog_up));
		}
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder, which then shows only the up entry.
		if (files == null)
			files = new File[0];
		Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		for (File f : files)
			if (f.isDirectory()) {
				mFiles.add(f);
				mAdapter.add(f.getName() + "/");
			}
		for (File f : files)
			if (f.isFile() && accepts(f.getName())) {
				mFiles.add(f);
				mAdapter.add(f.getName());
			}
	}

	private boolean accepts(String name) {
		if (mFilter == null)
			return true;
		for (String ext : mFilter)
			if (name.toLowerCase(Locale.US).endsWith("." + ext.toLowerCase(Locale.US)))
				return true;
		return false;
	}

	private void finishWith(File f) {
		setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getAbsolutePath()));
		finish();
	}
}
