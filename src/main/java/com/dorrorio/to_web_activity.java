/*
 * Shows a WebView page chosen from the searchkey extra; a missing or blank key finishes the
 * activity at once. showPage tells three cases apart: the read-me asset, a key containing "://"
 * that is loaded directly, and otherwise a word lookup, where the URL-encoded word replaces each
 * %s in the selected dictionary's spot. The dictionary list is WebDictStorage's static cache,
 * shared across the app, and is read again when the list editor returns RESULT_OK. Dictionary menu
 * ids are list indexes, which are stored directly as the selection pref.
 */
package com.dorrorio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.picker.ActionPopupMenu;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

/**
 * A web page for the extra "searchkey": a full URL is loaded as is, "read_me" shows the app's
 * read-me page, anything else is a word looked up through the chosen web dictionary
 * (pref m_nWebDictSelect). The menu switches dictionary or opens the list editor.
 */
public class to_web_activity extends Activity
{
	private static final int ID_EDIT_LIST   = 1000;
	private static final int REQ_EDIT_LIST  = 1;

	private WebView    webView;
	private String     searchKey;
	private DictEntry  dict = null;
	private List<DictEntry> dicts;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(this);
		setContentView(R.layout.to_web);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// This runs for every page that finishes while a dictionary is in use, including
				// pages reached by links. dict is null for the read-me and URL cases, so those
				// pages never scroll.
				if (dict != null && dict.shift > 0) view.scrollTo(0, dict.shift);
			}
		});
		findViewById(R.id.ivBack2Main).setOnClickListener(v -> finish());
		findViewById(R.id.ivMenu).setOnClickListener(v -> showMenu(v));

		Bundle extras = getIntent().getExtras();
		searchKey = extras != null ? extras.getString("searchkey") : null;
		if (searchKey == null || searchKey.trim().length() == 0)
		{
			finish(); return;
		}
		searchKey = searchKey.trim();
		loadDicts();
		showPage();
	}

	private void loadDicts()
	{
		// load fills the cache only when it is empty; its own returned copy is discarded, and
		// dicts then shares the cached list.
		if (WebDictStorage.cache == null)
			new WebDictStorage().load(this, new File(AppUtils.getWebDictPath(this, false), "web_dictionary.xml"));
		dicts = WebDictStorage.cache;
	}

	private boolean isWordLookup()
	{
		return !searchKey.equals("read_me") && !searchKey.contains("://");
	}

	/** The selected dictionary, or the first enabled one when that is missing or disabled. */
	private DictEntry selectedDict()
	{
		int select = AppUtils.getPrefs(this).getInt("m_nWebDictSelect", 0);
		// The pref is an index into the whole list. When the list has shrunk or that entry is
		// disabled, the first enabled entry is used without changing the pref; for example, index
		// 5 with three entries falls back this way.
		if (select >= 0 && select < dicts.size() && dicts.get(select).enabled) return dicts.get(select);
		for (DictEntry entry : dicts)
			if (entry.enabled) return entry;
		return null;
	}

	private void showPage()
	{
		TextView title = (TextView) findViewById(R.id.tvWebTitle);
		// Clearing dict means the scroll in onPageFinished and the checked menu item apply only to
		// word lookups.
		dict = null;
		if (searchKey.equals("read_me"))
		{
			title.setText(R.string.readme);
			webView.loadUrl("file:///android_asset/read_me.html");
		} else if (!isWordLookup())
		{
			title.setText(searchKey);
			webView.loadUrl(searchKey);
		} else
		{
			dict = selectedDict();
			// With no usable dictionary nothing is loaded, the earlier page stays, and the title
			// points the user to editing the list.
			if (dict == null || dict.getSpot() == null)
			{
				title.setText(R.string.edit_website_list); return;
			}
			title.setText(dict.name + ": " + searchKey);
			String word = searchKey;
			// URLEncoder turns "ice cream" into "ice+cream". If encoding throws, the raw word is
			// used, and replace fills in every %s.
			try { word = URLEncoder.encode(searchKey, "UTF-8");
			} catch (Exception e) {}
			webView.loadUrl(dict.getSpot().replace("%s", word));
		}
	}

	private void showMenu(View anchor)
	{
		ActionPopupMenu menu = new ActionPopupMenu(this, 1);
		if (isWordLookup())
			for (int i = 0; i < dicts.size(); i++)
				if (dicts.get(i).enabled) menu.addItem(0, i, Menu.NONE, dicts.get(i).name);
		menu.addItem(1, ID_EDIT_LIST, Menu.NONE, R.string.edit_website_list);
		menu.setOnItemClickListener((popup, id) -> onMenuItem(id));
		menu.showAt(anchor);
		// The check is set after showAt, using the same full-list index as the item ids.
		if (dict != null) menu.setCheckedItem(dicts.indexOf(dict));
		menu.setAnimationStyle(4);
	}

	private void onMenuItem(int id)
	{
		if (id == ID_EDIT_LIST)
		{
			startActivityForResult(new Intent(this, editWebDict_activity.class), REQ_EDIT_LIST);
			return;
		}
		// The choice becomes the default for later lookups, and the current word is shown through
		// it at once.
		AppUtils.getPrefsEditor(this).putInt("m_nWebDictSelect", id).apply();
		showPage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The list was saved or reset: read it again and show the page through it.
		if (requestCode == REQ_EDIT_LIST && resultCode == RESULT_OK)
		{
			loadDicts();
			showPage();
		} else super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through the WebView's history and closes the activity only when no
		// history is left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack(); return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy()
	{
		if (webView != null) webView.destroy();
		// Releases the WebView's resources before the activity goes.
		super.onDestroy();
	}
}
