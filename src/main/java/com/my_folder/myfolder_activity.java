/*
 * Lists word books from one of two sources, chosen by the wordfolder extra. One source is
 * SyncHelper's ordered user_classify names; the other is the plain files of a folder under the
 * base folder, skipping .rc files. A book's count is its number of non-blank lines, recomputed on
 * every resume. position remembers the book opened or edited last, so both the list's
 * previous/next command and the static updateCurrentItemPosition act on it through current.
 */
package com.my_folder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.jaldaren.R;
import com.jaldaren.editUserGroup_activity;
import com.jaldaren.explain_activity;
import com.valrivel.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The folder of word books: the user_classify books (SyncHelper's order) or the files of my
 * folder (ItemStore's folder), each with its word count. A tap opens the book as a word list
 * (previous/next from its title open the neighbours), a long press opens it in the word-book
 * editor.
 */
public class myfolder_activity extends Activity {
	/**
	 * Only results for OPEN_LIST are handled. Edits show up through the reload in onResume.
	 */
	private static final int OPEN_LIST = 1;
	private static final int EDIT_BOOK = 2;
	/**
	 * The instance created last. It is cleared in onDestroy only while it is still this one, so an
	 * older screen closing does not unset a newer one.
	 */
	private static myfolder_activity current = null;

	/**
	 * books and counts are parallel lists, indexed by list position.
	 */
	private final ArrayList<File> books = new ArrayList<File>();
	private final ArrayList<Integer> counts = new ArrayList<Integer>();
	private ArrayAdapter<String> adapter;
	private boolean wordFolder = true;
	private String folder;
	/**
	 * Index of the book opened or edited last, or -1 before any.
	 */
	private int position = -1;

	/* the book opened last now holds count words (after an edit or a save) */
	public static void updateCurrentItemPosition(int count) {
		myfolder_activity a = current;
		// An out-of-range position, such as one left over after a reload shrank the list, is
		// ignored.
		if (a != null && a.position >= 0 && a.position < a.counts.size()) {
			a.counts.set(a.position, count);
			a.showCounts();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(this);
		setContentView(R.layout.my_folder);
		WordBook.getInstance().init(this, null);
		folder = getIntent().getStringExtra("folder");
		wordFolder = getIntent().getBooleanExtra("wordfolder", true);
		((TextView) findViewById(R.id.ItemTitle)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.ivBack2Main).setOnClickListener(v -> finish());

		ListView list = (ListView) findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.empty));
		list.setOnItemClickListener((AdapterView<?> p, View v, int pos, long id) -> openBook(pos));
		list.setOnItemLongClickListener((AdapterView<?> p, View v, int pos, long id) -> editBook(pos));
		current = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so books added or changed elsewhere show with fresh counts.
		WordBook.getInstance().setContext(this);
		loadBooks();
	}

	@Override
	protected void onDestroy() {
		if (current == this)
			current = null;
		super.onDestroy();
	}

	private void loadBooks() {
		books.clear();
		counts.clear();
		if (wordFolder) {
			SyncHelper helper = new SyncHelper();
			for (String name : helper.getBookNames())
				books.add(helper.findFile(name));
		} else {
			String base = AppUtils.initBaseDir(this, true);
			// A missing folder extra falls back to myfolder. listFiles gives null for a missing
			// folder, which leaves the list empty.
			File[] files = base == null ? null : new File(base, folder == null ? "myfolder" : folder).listFiles();
			if (files != null) {
				// Sorted by File's natural path order, not SyncHelper's case-insensitive order.
				Arrays.sort(files);
				for (File f : files)
					if (f.isFile() && !f.getName().endsWith(".rc"))
						books.add(f);
			}
		}
		for (File f : books)
			counts.add(countWords(f));
		showCounts();
	}

	private void showCounts() {
		adapter.clear();
		for (int i = 0; i < books.size(); i++)
			adapter.add(books.get(i).getName() + " (" + counts.get(i) + ")");
		adapter.notifyDataSetChanged();
	}

	private static int countWords(File file) {
		int n = 0;
		try {
			// A file that cannot be read counts only the lines read before the failure, or 0 if it
			// never opened.
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null)
				if (line.trim().length() > 0)
					n++;
			br.close();
		} catch (Exception ignored) {}
		return n;
	}

	/* loads the book into WordBook and shows its words */
	private void openBook(int pos) {
		if (pos < 0 || pos >= books.size())
			return;
		position = pos;
		File book = books.get(pos);
		HashMap<String, String> hashMap = new HashMap<>();
		// The word list screen gets the book's name and an editable flag. Folder files also get
		// their full path.
		hashMap.put("ItemName", "user_classify");
		hashMap.put("ItemInfo", book.getName());
		hashMap.put("editable", "1");
		if (wordFolder) {
			// Word-folder books load by name through WordBook; the others load by File.
			WordBook.getInstance().loadNamedFile(book.getName());
		} else {
			WordBook.getInstance().loadFileByName(book);
			hashMap.put("filepath", book.getAbsolutePath());
		}
		Intent intent = new Intent(this, explain_activity.class);
		intent.putExtra("HashObject", hashMap);
		startActivityForResult(intent, OPEN_LIST);
	}

	private boolean editBook(int pos) {
		// Returning true below consumes the long press, so no tap is also delivered.
		position = pos;
		File book = books.get(pos);
		Intent intent = new Intent(this, editUserGroup_activity.class);
		if (wordFolder)
			intent.putExtra("key", book.getName());
		else
			intent.putExtra("a_file", book.getAbsolutePath());
		intent.putExtra("title", book.getName());
		startActivityForResult(intent, EDIT_BOOK);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the list's title menu asks for the previous (1) or next (2) book
		if (requestCode == OPEN_LIST && resultCode == RESULT_OK && data != null) {
			// A command_pos of 1 means previous and any other value means next, so from position 3
			// this opens 2 or 4. A step past either end opens nothing.
			int next = position + (data.getIntExtra("command_pos", 0) == 1 ? -1 : 1);
			if (next >= 0 && next < books.size())
				openBook(next);
		}
	}
}
