/*
 * Fills webdict_row rows from DictEntry items, working on its own copy of the given list, so
 * adding, removing or reordering here leaves the caller's list as it was; getEntries reads the
 * current order back. Edit mode swaps each row's menu button for the grabber icon, and the
 * explanation line is hidden when turned off or empty. Each menu button carries its entry as a tag
 * under tag_show_content, so a single shared click listener can tell which entry was tapped.
 */
package com.dorrorio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaldaren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the web dictionary list: name, explanation, a menu button (tagged with its entry) and,
 * in edit (manual sort) mode, the drag grabber. Disabled entries are greyed.
 */
public class WebDictAdapter extends ArrayAdapter<DictEntry>
{
	public boolean changed = false;
	private boolean editMode = false;
	private boolean showExplain = true;
	private View.OnClickListener menuClick;

	public WebDictAdapter(Context context, List<DictEntry> entries)
	{
		super(context, R.layout.webdict_row, new ArrayList<DictEntry>(entries));
	}

	public void updateList(List<DictEntry> entries)
	{
		// Notification is turned off so that clear and addAll do not each refresh the list. The
		// single notifyDataSetChanged afterwards refreshes once and, as ArrayAdapter does, turns
		// notification back on.
		setNotifyOnChange(false);
		clear();
		addAll(entries);
		notifyDataSetChanged();
	}

	/** The entries in their shown (possibly dragged) order. */
	public List<DictEntry> getEntries()
	{
		List<DictEntry> entries = new ArrayList<DictEntry>();
		for (int i = 0; i < getCount(); i++) entries.add(getItem(i));
		return entries;
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
		notifyDataSetChanged();
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public void setShowExplain(boolean show, boolean notify)
	{
		showExplain = show;
		// Passing false lets a caller change the flag together with another change without an
		// extra refresh.
		if (notify) notifyDataSetChanged();
	}

	public void setOnMenuClickListener(View.OnClickListener listener)
	{
		menuClick = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are reused, and every shown property is set below regardless of its
		// earlier value, so nothing from the previous entry remains.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.webdict_row, parent, false);
		DictEntry entry = getItem(position);
		TextView name = (TextView) row.findViewById(R.id.tvDictName);
		TextView explain = (TextView) row.findViewById(R.id.tvDictExplain);
		name.setText(entry.name);
		name.setTextColor(entry.enabled ? Color.BLACK : Color.GRAY);
		explain.setText(entry.explanation);
		// A null or empty explanation hides the line even when explanations are turned on.
		boolean hasExplain = entry.explanation != null && entry.explanation.length() > 0;
		explain.setVisibility(showExplain && hasExplain ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.icon).setVisibility(editMode ? View.VISIBLE : View.GONE);
		View menu = row.findViewById(R.id.ivItemMenu);
		menu.setVisibility(editMode ? View.GONE : View.VISIBLE);
		menu.setTag(R.id.tag_show_content, entry);
		menu.setOnClickListener(menuClick);
		return row;
	}
}
