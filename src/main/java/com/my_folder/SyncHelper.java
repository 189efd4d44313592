package com.my_folder;

import com.valrivel.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The word books of the user_classify folder (AppUtils.getUserClassifyDir): one text file per
 * book, as WordBook.loadNamedFile and loadStorageFile read them; the .rc record and .bak copy
 * beside a book are not books. user_classify.rc in the base folder lists the book names in the
 * user's order, one a line; books missing from it follow by name.
 */
public class SyncHelper {
	private static final String INDEX = "user_classify.rc";

	private File getDir() {
		String path = AppUtils.getUserClassifyDir(null, false);
		return path == null ? null : new File(path);
	}

	private File getIndexFile() {
		String base = AppUtils.initBaseDir(null, false);
		return base == null ? null : new File(base, INDEX);
	}

	/* the folder exists */
	public boolean isReady() {
		File dir = getDir();
		return dir != null && dir.isDirectory();
	}

	/* makes the folder and an empty file for each listed book that has none */
	public void prepareFiles() {
		File dir = getDir();
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
			return;

		for (String name : readIndex()) {
			File file = new File(dir, name);
			try {
				if (!file.exists())
					file.createNewFile();
			} catch (Exception ignored) {}
		}
	}

	/* after the dictionary load: books listed in the index get their files */
	public void run() {
		File index = getIndexFile();
		if (index != null && index.exists() && !isReady())
			prepareFiles();
	}

	public ArrayList<String> getBookNames() {
		ArrayList<String> names = new ArrayList<String>();
		File dir = getDir();
		String[] files = dir == null ? null : dir.list();
		if (files == null)
			return names;

		Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
		ArrayList<String> found = new ArrayList<String>();
		for (String name : files) {
			if (!name.endsWith(".rc") && !name.endsWith(".bak") && !name.endsWith(".tmp")
					&& new File(dir, name).isFile())
				found.add(name);
		}

		for (String name : readIndex()) {
			if (found.remove(name))
				names.add(name);
		}
		names.addAll(found);
		return names;
	}

	public File getBook(int index) {
		ArrayList<String> names = getBookNames();
		if (index < 0 || index >= names.size())
			return null;
		return new File(getDir(), names.get(index));
	}

	/* the book file of that name, or null when there is none */
	public File findFile(String name) {
		File dir = getDir();
		if (dir == null || name == null)
			return null;
		File file = new File(dir, name);
		return file.isFile() ? file : null;
	}

	/* adds a book saved to file under name to the end of the folder's list */
	public void export(String name, File file) {
		ArrayList<String> names = readIndex();
		File index = getIndexFile();
		if (index == null || file == null || names.contains(name))
			return;

		names.add(name);
		try {
			OutputStream out = new FileOutputStream(index);
			for (String n : names)
				out.write((n + "\n").getBytes("UTF8"));
			out.close();
		} catch (Exception ignored) {}
	}

	private ArrayList<String> readIndex() {
		ArrayList<String> names = new ArrayList<String>();
		File index = getIndexFile();
		if (index == null || !index.exists())
			return names;

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(index), "UTF8"));
			String line;
			while ((line = br.readLine()) != null) {
				if ((line = line.trim()).length() > 0 && !names.contains(line))
					names.add(line);
			}
			br.close();
		} catch (Exception ignored) {}
		return names;
	}
}
