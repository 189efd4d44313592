/*
 * Edits one user word group as a checkable, searchable list of word maps. Rows come from AppState
 * and are drawn by WordListAdapter, which also handles checking, editing, deleting and drag
 * reordering. The adapter writes the activity's modified flag and newWordCount, and reads
 * classifyMode, wordDisplayMethod, fontSize and typeface. Wherever the list is rebuilt, the same
 * sequence runs: set the classify mode, reload, switch to eUserClassify, sort only in mode 0, then
 * hand the list to the adapter. Leaving goes through confirmExit, which either saves through
 * saveAndExit, WordBook.saveCurrentWordbook and finishSave, or discards through abandonChanges.
 */
package com.jaldaren;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.my_folder.myfolder_activity;
import com.my_folder.SyncHelper;
import com.valrivel.TouchListView;
import com.valrivel.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class editUserGroup_activity extends ListActivity {
	/**
	 * Static, so it is shared by every instance of this activity; each message cancels the
	 * previous toast so messages replace each other instead of queueing.
	 */
	private static Toast toast = null;

	/**
	 * Adapter over a list of string maps. Kr is the name line, UsI (or Ch when UsI is absent) is
	 * the info line, Pk starting with '1' marks a row checked, and the USER key marks words added
	 * by the user.
	 */
	public class WordListAdapter extends BaseAdapter {

		/**
		 * Row backgrounds alternate by position parity, with one pair for ordinary words and one
		 * pair for USER words.
		 */
		private int[] normalColors = { 0xffffffff, 0xe0f7f7e3 };
		private int[] userColors = { 0xe0d3d3f5, 0xe0e3e3f7 };
		

		private LayoutInflater inflater;
		private List<Map<String, String>> items;
		private ItemViewHolder holder;

		public WordListAdapter(Context context, List<Map<String, String>> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		/**
		 * Uses the flag-taking Html.fromHtml on Android N and later, and the older one-argument
		 * form below that.
		 */
		private Spanned toSpanned(String html) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
			} else {
				return Html.fromHtml(html);
			}	
		}
		
		/**
		 * Keeps newWordCount in step with each box the user ticks. It depends on getView detaching
		 * the listener before it sets the box's state.
		 */
		private void onCheckChanged(int position, CompoundButton button, boolean isChecked){
			final HashMap<String, String> item = getItemMap(position);
			if(item != null) {
				if(isChecked) {
					item.put("Pk","1");
					newWordCount++;
				} else {
					item.put("Pk", "0"); 
					newWordCount--;
				}
			    modified = true;
			}

		}
		
		/**
		 * Moves the item, then renumbers Lid from 1 in the new list order. For example, A,B,C
		 * moved from 0 to 2 gives B,C,A with Lid 1,2,3. seq also advances past null entries, so
		 * Lid always equals position plus one.
		 */
		public void moveItem(int from, int to) {
			if(items != null && from >= 0  && from < items.size()) {
				HashMap<String, String> item = (HashMap<String, String>)items.remove(from);
				items.add(to, item);
				modified = true;
				int seq = 1;
				for(Map<String,String> x : items) {
					if(x != null) {
						x.put("Lid", String.valueOf(seq));
					}
					seq++;
				}
				notifyDataSetChanged();
			}
		}
		
		protected HashMap<String, String> getItemMap(int position) {
			return (HashMap<String, String>)getItem(position);
		}
		
		/**
		 * Clears every checked row and resets newWordCount to 0 outright instead of decrementing
		 * it. The redraw depends on the shared modified flag, which may already be true from
		 * earlier edits.
		 */
		public void uncheckAllItems(boolean notifyChange) {
			for(Map<String, String> m : items) {
				if(m!=null && m.containsKey("Pk") && (m.get("Pk").charAt(0) == '1')) { 
					m.put("Pk", "0"); 
					modified = true;
				} 	
			}
			newWordCount = 0;
			if(notifyChange && modified) {
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			if (items == null)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if(items != null && position >= 0 && position < items.size())
				return items.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the tagged ItemViewHolder when a recycled view is passed in. Because rows are
		 * recycled, every listener and visibility below is reset on each call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = (View) inflater.inflate(R.layout.edit_usergp_row, parent, false);
				holder = new ItemViewHolder();
				holder.texts = (LinearLayout) view.findViewById(R.id.ItemTexts);
				holder.name = (TextView) view.findViewById(R.id.ItemName);
				holder.info = (TextView) view.findViewById(R.id.ItemInfo);
				holder.checkBox = (CheckBox) view.findViewById(R.id.ItemCheckBox);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemViewHolder) view.getTag();
			}
			if (items == null)
				return view;

			int bkgColor; 
			
			HashMap<String, String> item = getItemMap(position);
			if(item != null) {
				String name = item.get("Kr");
				String info = item.get(item.containsKey("UsI") ? "UsI" : "Ch");
				holder.name.setText(toSpanned(name));
				holder.info.setText(toSpanned(info));
				if(typeface != null) {
					holder.name.setTypeface(typeface);
					holder.info.setTypeface(typeface);
				}
				// wordDisplayMethod 0 shows only the name, 1 shows only the info, and 2 shows
				// both.
				if(wordDisplayMethod == 0 || wordDisplayMethod == 2) {
					holder.name.setVisibility(View.VISIBLE);
				} else {
					holder.name.setVisibility(View.GONE);
				}
				if(wordDisplayMethod == 1 || wordDisplayMethod == 2) {
					holder.info.setVisibility(View.VISIBLE);
				} else {
					holder.info.setVisibility(View.GONE);		
				}
				
				// The icon appears only in classify mode 0, the mode in which the list accepts
				// drops.
				holder.icon.setVisibility(classifyMode == 0 ?  View.VISIBLE : View.GONE);	
				
				// The name is drawn two size units larger than the info line.
				holder.name.setTextSize( fontSize + 2 );
				holder.info.setTextSize( fontSize );
				// A new click listener is made each time so that it holds this row's position and
				// not the position of the row the view was last used for.
				holder.texts.setOnClickListener(new ItemClickListener(position));
				if(holder.checkBox != null) {
					// The listener is removed before setChecked so that restoring a recycled row's
					// state does not fire onCheckChanged and miscount newWordCount.
					holder.checkBox.setOnCheckedChangeListener(null);
					boolean checked = false;
					if(item.containsKey("Pk") && (item.get("Pk").charAt(0)) == '1')
						checked = true;
					holder.checkBox.setChecked(checked);
				}	
				holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked)->{
						onCheckChanged(position, buttonView, isChecked);
					}
				);
				
				// The USER key chooses the colour pair, and position parity chooses the entry
				// within it.
				if(item.containsKey("USER"))
					bkgColor = userColors [position % userColors.length];
				else 
					bkgColor = normalColors [position % normalColors.length];
			} else {
				bkgColor = normalColors [position % normalColors.length];
			}
			
			view.setBackgroundColor(bkgColor);
			return view;
		}

		/**
		 * Changes only rows whose state actually differs and counts only those. With 10 rows of
		 * which 3 are checked, checking all adds 7 to newWordCount. The count toast is shown only
		 * when notifyChange is set and something is modified.
		 */
		void setAllChecked(boolean Checked, boolean notifyChange) {
			for(Map<String, String> m : items) {
				if(m != null) {
					boolean haspk = m.containsKey("Pk");
					if(Checked) {
						if(!haspk || (m.get("Pk").charAt(0) != '1')) {
							m.put("Pk", "1");
							newWordCount++;
						} else {
							continue;
						}
					} else {
						if(haspk && m.get("Pk").charAt(0) == '1') {
							m.put("Pk", "0");
							newWordCount--;
						} else {
							continue;
						}
					}
					modified = true;
				}
			}
			if(notifyChange && modified) {
				notifyDataSetChanged();
				showMessage(String.format(getString(R.string.new_add_words), newWordCount), 0, Gravity.NO_GRAVITY);
			}
		}

		/**
		 * Replaces the shown list. A null list makes getCount return 0.
		 */
		public void setItems(List<Map<String, String>> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
		private class ItemViewHolder { // ViewHolder for list items
			LinearLayout texts;
			TextView name;
			TextView info;
			CheckBox checkBox;
			ImageView icon;
		}
		
		/**
		 * Handles a tap on a row's text area for the position captured when the row was bound.
		 */
		class ItemClickListener implements View.OnClickListener {
			private int position;

			ItemClickListener(int pos) {
				position = pos;
			}
			
			/**
			 * An empty explanation removes the UsI override. Text for a USER word overwrites Ch.
			 * For other words, text that differs from Ch is stored as UsI and Ch is left as it is,
			 * while text equal to Ch removes UsI, so the original value shows again.
			 */
			private void saveEdit(EditText et, HashMap<String, String> item, EditText etname, DialogInterface dialog, int which) {
				String s = et.getText().toString().trim();
				if(s.length() != 0) {
					s = AppUtils.escapeHtml(s);
					if(item.containsKey("USER")) {
						item.put("Ch", s);
					} else {
						if(!s.equals(item.get("Ch"))) {
							item.put("UsI", s);
						} else if(item.containsKey("UsI")) {
							item.remove("UsI");
						}
					}
					modified = true;
				} else if(item.containsKey("UsI")){
					item.remove("UsI");
					modified = true;
				}
				
				// An empty name is refused with an error toast and the old Kr is kept, yet the
				// dialog still closes and any explanation change stays.
				s = etname.getText().toString().trim();
				if(s.length() != 0) {
					if(!s.equals(item.get("Kr"))) {
						item.put("Kr", s);
						modified = true;
					}
				} else {
					showShortToast(R.string.err, 0);
				}
				
				notifyDataSetChanged();               
				dialog.dismiss();
			}
			
			/**
			 * Menu index 0 toggles the check, 1 opens the edit dialog, and 2 deletes a USER word.
			 * The delete menu entry is added only for USER items.
			 */
			private void onItemMenuSelected(HashMap<String, String> item, ActionMenu menu, int index) {
				if(index == 0) {
					toggleChecked(item);
				} else if(index == 1) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(inflater.getContext());
					dialog.setTitle( R.string.edit_name );
					dialog.setIcon( R.drawable.learnning_plan );
					
					LinearLayout ll = new LinearLayout(inflater.getContext());
					ll.setOrientation( LinearLayout.VERTICAL );
					
					TextView tvname = new TextView(inflater.getContext());
					tvname.setText(R.string.aword);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						tvname.setTextColor(Color.WHITE);
					
					final EditText etname = new EditText(inflater.getContext());
					// USER names are edited as stored. Other names have their tags stripped first,
					// and saveEdit then compares that stripped text with the stored Kr.
					if(item.containsKey("USER"))
						etname.setText(item.get("Kr"));
					else 
						etname.setText(AppUtils.stripTags(item.get("Kr")));
					
					TextView tv= new TextView(inflater.getContext());
					tv.setText(R.string.user_explain);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						tv.setTextColor(Color.WHITE);

					final EditText et = new EditText(inflater.getContext());
					et.setText(item.get(item.containsKey("UsI") ? "UsI" : "Ch"));
					ll.addView(tvname);       
					ll.addView(etname);       
					ll.addView(tv);       
					ll.addView(et);
					
					dialog.setView(ll);
						
					et.requestFocus();
					
					dialog.setPositiveButton(R.string.ok, (dlg,which)->{
						saveEdit(et, item, etname, dlg,which);
					}); 
					dialog.setNegativeButton(R.string.cancel, (dlg, whichButton)->{
						dlg.cancel();
					});
					dialog.show();
				} else if(index == 2) {
					// The map is removed from WordBook's list, then the AppState list is rebuilt
					// so that the deleted word disappears under the current classify mode.
					WordBook.getInstance().getWordList().remove(item);
					modified = true;
					AppState.getInstance().setClassifyMode(classifyMode);
					AppState.getInstance().reload();
					AppState.getInstance().reload();
					AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
					if(classifyMode == 0) {
						AppState.getInstance().sortList(true, 0);
					}
					setItems(AppState.getInstance().getWordList());
				}
			}
				
			/**
			 * Flips Pk between "1" and "0" and moves newWordCount by one in the same direction. A
			 * missing Pk counts as unchecked.
			 */
			private void toggleChecked(HashMap<String, String> item) {
				boolean pkge = false;
				if(item.containsKey("Pk") && (item.get("Pk").charAt(0) == '1'))
					pkge = true;
				
				if(!pkge) {
					item.put("Pk", "1");
					newWordCount++;
				} else  {
					item.put("Pk", "0");
					newWordCount--;
				}
				modified = true;
				notifyDataSetChanged();
			}
			
			/**
			 * An unchecked ordinary word is checked straight away. A checked word or a USER word
			 * opens a popup menu instead, so those can be edited or deleted.
			 */
			@Override
			public void onClick(View v) {
				final HashMap<String, String> item = getItemMap(position);
				if(item != null) { 
					boolean added = false; 
					if(item.containsKey("Pk") && item.get("Pk").charAt(0) == '1')
						added = true;
					
					if(added || item.containsKey("USER")) {
						ActionMenu popupMenu = new ActionMenu(inflater.getContext(), 0);
						popupMenu.addItem(0, R.string.select_name);
						popupMenu.addItem(1, R.string.edit_name);
						if(item.containsKey("USER"))
							popupMenu.addItem(2, R.string.delete_name);
						
						popupMenu.setOnItemClickListener((menu, index)->{
							onItemMenuSelected(item, menu, index);
						});
							
						popupMenu.showAt(v);
						popupMenu.setAnimationStyle(4);
					} else {
						toggleChecked(item);
					}
				}
			}
		}
	}
	
	/**
	 * The ad view is null when ads are turned off; the lifecycle methods below test for that.
	 */
	private AdView adView = null;
	/**
	 * Replaced from preferences in onCreate and again in onResume; the name line uses this value
	 * plus 2.
	 */
	float fontSize = 3;
	/**
	 * 0 sorts the list and allows drag reordering; 1 and 2 come from the display menu and disable
	 * dropping. The value is passed to AppState on each rebuild.
	 */
	private int classifyMode = 2;
	/**
	 * Kept in preferences under usrgrp_disp_method, and read by the adapter to choose which text
	 * lines are visible.
	 */
	private int wordDisplayMethod = 2;
	EditText searchInput = null;
	private WordListAdapter wordAdapter = null;
	/**
	 * Set by every edit, check change, move, import or delete; confirmExit asks to save only when
	 * it is true, and finishSave clears it.
	 */
	private boolean modified = false;
	private TouchListView listView = null;
	private Typeface typeface = null;
	/**
	 * Count captured at startup and shown next to the current count in the exit dialog.
	 */
	private int originalWordCount = 0;
	/**
	 * Current number of checked words. Some paths adjust it by one, while others recompute it from
	 * WordBook.countMarked.
	 */
	private int newWordCount = 0;
	/**
	 * True when the group was opened from a file path; finishSave then calls resetCurrentFile
	 * after saving.
	 */
	private boolean fromFile = false;

	/**
	 * Leaves without saving: resets WordBook's current file and finishes with RESULT_OK.
	 */
	private void abandonChanges(DialogInterface dialog, int which) {
		dialog.dismiss();
		WordBook.getInstance().resetCurrentFile();
		setResult(RESULT_OK, null);
		finish();
	}

	/**
	 * TouchListView reports a finished drag here. The listener is attached only while classify
	 * mode is 0.
	 */
	private TouchListView.DropListener dropListener = (from, to)-> moveItem(from, to);
	
	private void moveItem(int from, int to) {
		if(wordAdapter != null) 
			wordAdapter.moveItem(from, to);

	}

	/**
	 * The header back icon goes through the same confirmation as the hardware Back key.
	 */
	private void onBackClick(View v)	
	{
		confirmExit(true);
	}
	
    /**
     * The new word gets ID and Lid one above the larger of the list size and the highest existing
     * ID or Lid; with 40 words numbered 1 to 40 both are "41".
     * It starts checked and is counted, and only the explanation is HTML-escaped.
     */
    private void addUserWord(EditText etname, EditText et, DialogInterface dialog, int which) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("Kr", etname.getText().toString().trim());
		item.put("Ch", AppUtils.escapeHtml(et.getText().toString().trim()));
		
		List<Map<String, String>> items = WordBook.getInstance().getWordList();
		String id = Integer.toString(maxNumber(items, items.size()) + 1);
		item.put("ID", id);
		item.put("Lid", id);
		item.put("Pk", "1");
		newWordCount++;
		item.put("Mk", "0");
		item.put("USER","1");
		items.add(item);
		modified = true;
		// The new word is added to WordBook's list, so the AppState list is rebuilt to show it
		// under the current mode.
		if(wordAdapter!=null) {
			AppState.getInstance().setClassifyMode(classifyMode);
			AppState.getInstance().reload();
			AppState.getInstance().reload();
			AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
			if(classifyMode == 0) {
				AppState.getInstance().sortList(true, 0);
			}
			wordAdapter.setItems(AppState.getInstance().getWordList());
		}
	}
	
    /**
     * Takes the highest of start and every parseable ID or Lid. A missing key makes
     * Integer.parseInt(null) throw NumberFormatException, which is ignored like any other
     * non-numeric value. For example, start 3 with IDs up to 7 returns 7.
     */
    private static int maxNumber(List<Map<String, String>> items, int start) {
		int max = start;
		for(Map<String, String> m : items) {
			if(m == null)
				continue;
			for(String k : new String[] { "ID", "Lid" }) {
				try {
					max = Math.max(max, Integer.parseInt(m.get(k)));
				} catch (NumberFormatException e) {
				}
			}
		}
		return max;
	}

    /**
     * Called with the level picked in the star picker, which is passed to
     * WordBook.flagMarkedByLevel. In mode 0 the list is rebuilt and re-sorted; in other modes it
     * is only redrawn.
     */
    private void deleteUserWord(int which) {
    	WordBook.getInstance().flagMarkedByLevel(which);
		modified = true;
		if(classifyMode == 0) {
			AppState.getInstance().setClassifyMode(classifyMode);
			AppState.getInstance().reload();
			AppState.getInstance().reload();
			AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
			if(classifyMode == 0) {
				AppState.getInstance().sortList(true, 0);
			}
			wordAdapter.setItems(AppState.getInstance().getWordList());
		} else {
			wordAdapter.notifyDataSetChanged();
		}
		// Recounted from WordBook because the flagging may change any number of checks at once.
		newWordCount = WordBook.getInstance().countMarked();
		showMessage(String.format(getString(R.string.new_add_words), newWordCount), 0, Gravity.NO_GRAVITY);
	} 
	
	/**
	 * Passes the star picker's chosen index to deleteUserWord.
	 */
	private void importStarred(View v) {
		AppUtils.showStarPicker(this, null, v,true, -1, false, (idx)->{
			deleteUserWord(idx);
			}
		);
	}
	
	/**
	 * Loads each ticked book name from SyncHelper through WordBook.loadStorageFile. If nothing is
	 * ticked, the list and the modified flag are left untouched.
	 */
	private void importSelected(boolean[] items, ArrayList<String> keys, DialogInterface dialog,  int which) {
		dialog.dismiss();
		boolean imported = false;
		for(int i=0; i < items.length; i++) {
			if(items[i]) {
				WordBook.getInstance().loadStorageFile(keys.get(i), false);
				imported = true;
			}
		}
		if(imported) {
			modified = true;
			if(classifyMode == 0) {
				AppState.getInstance().setClassifyMode(classifyMode);
				AppState.getInstance().reload();
				AppState.getInstance().reload();
				AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
				if(classifyMode == 0) {
					AppState.getInstance().sortList(true, 0);
				}
				wordAdapter.setItems(AppState.getInstance().getWordList());
			} else {
				wordAdapter.notifyDataSetChanged();
			}
			newWordCount = WordBook.getInstance().countMarked();
			showMessage(String.format(getString(R.string.new_add_words), newWordCount), 0, Gravity.NO_GRAVITY);
		}
	}
	
	/**
	 * itemSel is filled by the multi-choice callback and read when OK is pressed; keys and items
	 * share one order, so an index means the same book in both.
	 */
	private void showImportDialog(View v) {
		SyncHelper syncHelper = new SyncHelper();
		ArrayList<String> keys = syncHelper.getBookNames();
		CharSequence[] items = (CharSequence[]) keys.toArray(new CharSequence[keys.size()]);
		boolean[] itemSel = new boolean[keys.size()];
		Arrays.fill(itemSel, false);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Not cancelable, so only OK or Cancel closes the dialog.
		dialog.setTitle(R.string.ugp_imports).setIcon(R.drawable.import_file).setCancelable(false).
		setMultiChoiceItems(items, itemSel,  (dlg, which, sel)->{
			itemSel[which] = sel;
		}).
		setPositiveButton(R.string.ok, (dlg,which)->{
			importSelected(itemSel, keys, dlg, which);
		}).
		setNegativeButton(R.string.cancel, (dlg, which)->{dlg.cancel();});
		dialog.show();
	}
	
	/**
	 * Handles only Enter key-down and returns true to consume it; every other key returns false so
	 * normal typing continues.
	 */
	private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
	if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	   	boolean newed = false;
	   	// An empty result offers to create the typed word. A non-empty result only reports the
	   	// number of matches.
	   	if(wordAdapter.getCount() == 0) {
    		String s = searchInput.getText().toString();
    		// The split is made at the first ASCII or fullwidth equals sign. "apple=fruit"
    		// pre-fills the name "apple" and the explanation "fruit", and "a=b=c" gives "a" and
    		// "b=c".
    		int ix = s.indexOf('=');
    		if(ix == -1) {
       			ix = s.indexOf('＝'); // fullwidth equals sign
       		}
    		if(ix != -1) {
    			final String k = s.substring(0, ix);
    			final String m = s.substring(ix+1);
    			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    			dialog.setTitle( R.string.new_item );
    			dialog.setIcon( R.drawable.learnning_plan );
    			
    			LinearLayout ll = new LinearLayout(this);
    			ll.setOrientation( LinearLayout.VERTICAL );
    			
    			TextView tvname = new TextView(this);
    			tvname.setText(R.string.aword);
    			final EditText etname= new EditText(this);
    			etname.setText(k);
    			
    		    TextView tv = new TextView(this);
    			tv.setText(R.string.user_explain);
    			final EditText et= new EditText(this);
				et.setText(m);
    			ll.addView(tvname);       
    			ll.addView(etname);       
    			ll.addView(tv);       
    			ll.addView(et);
    			
    			dialog.setView(ll);

    			dialog.setPositiveButton(R.string.ok, (dgi, which) -> {
    				addUserWord(etname, et, dgi,  which);
    			});
    			dialog.setNegativeButton(R.string.cancel, (dgi, which)->{
    				dgi.cancel();
    			});
    			dialog.show();
    			
    			// The search text is cleared while the dialog is still open, so the full list is
    			// already back when addUserWord runs.
    			searchInput.setText("");
    			newed = true;
    			if(wordAdapter!=null) {
    				AppState.getInstance().setClassifyMode(classifyMode);
    				AppState.getInstance().reload();
    				AppState.getInstance().reload();
    				AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
    				if(classifyMode == 0) {
    					AppState.getInstance().sortList(true, 0);
    				}
    				wordAdapter.setItems(AppState.getInstance().getWordList());
    			}    			
    		}
    		// Shown when there is no equals sign, to explain the name=explanation form.
    		if(!newed) {
    			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    			dialog.setIcon(R.drawable.descript);
    			dialog.setTitle("Add New Word");
    			dialog.setMessage(R.string.alert_newword_item);
    			dialog.setNeutralButton(R.string.ok,(dlg, which)->{dlg.cancel();});
    			dialog.show();
    		}
    	} else {
    		showMessage(getString(R.string.match_head)+String.valueOf(wordAdapter.getCount())+getString(R.string.match_tail), 0, Gravity.NO_GRAVITY);
       		
    	}
		return true;
	}

	return false;
	}
	
	/**
	 * Empties the search box, rebuilds the unfiltered list, and shows the soft keyboard again for
	 * a new search.
	 */
	private void clearSearch(View v) {
		searchInput.setText("");
		if(wordAdapter!=null) {
			AppState.getInstance().setClassifyMode(classifyMode);
			AppState.getInstance().reload();
			AppState.getInstance().reload();
			AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
			if(classifyMode == 0) {
				AppState.getInstance().sortList(true, 0);
			}
			wordAdapter.setItems(AppState.getInstance().getWordList());
		}    			

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		imm.showSoftInput(searchInput, 0);
	}
	
	/**
	 * Handles the ids added in showMenu: 0 opens settings, 2 asks before unchecking everything,
	 * and 3 switches to sorted mode 0. Any other id returns false.
	 */
	private boolean onMenuItemSelected(int index) {
		switch(index) {
			case 0: 
				Intent intent = new Intent(this, SettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				return true;
			
			case 2:
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("Confirm Uncheck...");
				dialog.setMessage(R.string.confirm_clear_uncheck);
				dialog.setIcon(R.drawable.correct);
				dialog.setPositiveButton(R.string.ok, (dlg, which)->{
					clearCheckedItems(dlg,which);
				});
				dialog.setNegativeButton(R.string.cancel, (dlg, which)->{dlg.cancel();});
				dialog.show();
				return true;
				
			case 3:
				// Does nothing if mode 0 is already active; otherwise it attaches the drop
				// listener and rebuilds a sorted list.
				if(classifyMode != 0 && wordAdapter!=null)
				{
					classifyMode = 0;
					if(listView != null)
						listView.setDropListener(dropListener);
					AppState.getInstance().setClassifyMode(classifyMode);
					AppState.getInstance().reload();
					AppState.getInstance().reload();
					AppState.getInstance().setListMode(AppState.ListMode.eUserClassify); 						
					AppState.getInstance().sortList(true, 0);
					wordAdapter.setItems(AppState.getInstance().getWordList());
				}
				return true;
		}
		return false;
	}
	/**
	 * After checking all, the icon hides itself and shows the uncheck icon, so only the opposite
	 * action is offered.
	 */
	private void checkAll(View v) {
		wordAdapter.setAllChecked(true, true);
		v.setVisibility(View.GONE);
		findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Reads WordBook's list and returns the matching maps in order, or null when keyword or list
	 * is null. Entries too short to contain the keyword are skipped without a search.
	 */
	private List<Map<String, String>> searchWords(String keyword, boolean tipNumber) {
		List<Map<String, String>> items = WordBook.getInstance().getWordList();
		List<Map<String, String>> resultItems = null;
		if (keyword != null && items != null) {
			resultItems = new ArrayList<Map<String, String>>();
			int searchLength = keyword.length();
			String keywordLower = keyword.toLowerCase(Locale.US);
			for (Map<String, String> o : items) {
				if(o == null)
					continue;
				
				boolean foundEn  = false;
				//following check may be wrong if keyword match a html shadow in value
				String key = o.get("Kr");
				// Names are matched without regard to case, using Locale.US for lower-casing.
				if (key != null && (searchLength <= key.length())) {
					foundEn = key.toLowerCase(Locale.US).contains(keywordLower);
				}
				
		        boolean foundCh = false;
		        // Only tried when the name did not match. The explanation is matched with case,
		        // using UsI when present and otherwise Ch.
		        if (!foundEn) {
		        	key = "UsI";
		        	if(!o.containsKey(key))
		        		key = "Ch";
		        		
					String value = o.get(key);
					if (value != null && (searchLength <= value.length())) {
						foundCh = value.contains(keyword);
					}
		        }
		        
		        if(foundEn || foundCh) {
					resultItems.add(o);
		        }
		    }
				
			if (tipNumber) {
				showMessage(getString(R.string.match_head)+String.valueOf(resultItems.size())+getString(R.string.match_tail), 0, Gravity.NO_GRAVITY);
			}
		}

		return resultItems;
	}
    
	/**
	 * Kept as a field so that showMenu can tell whether the menu is already on screen.
	 */
	private ActionPopupMenu popupMenu = null;
	
	/**
	 * Returns early while the menu is showing, so repeated taps do not stack menus. Each new menu
	 * routes selections to onMenuItemSelected.
	 */
	private boolean showMenu(View v) {
		if(popupMenu != null && popupMenu.isShowing()) {
			return true;
		}
    	
        popupMenu = new ActionPopupMenu(this, 1);
        popupMenu.setOnItemClickListener((menu1, index)->{
        	onPopupItemSelected(menu1, index);
        });
        popupMenu.addItem(1, 2, 0, getString(R.string.clear_checked));
        popupMenu.addItem(1, 3, 0, getString(R.string.ugp_sort));
        popupMenu.addItem(2, 0, 0, getString(R.string.setting));

        popupMenu.showAt(v);
        popupMenu.setAnimationStyle(4);
		return true;
	}
	
	/**
	 * Mirror of checkAll: after unchecking, the check-all icon is shown again.
	 */
	private void uncheckAll(View v) {
		wordAdapter.setAllChecked(false, true);
		v.setVisibility(View.GONE);
		findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Indexes 0 to 2 set the classify mode and rebuild the list. Indexes 3 to 5 map to display
	 * methods 0 to 2; for example, 4 gives method 1, which shows only the info line.
	 */
	private void onDispMethodSelected(ActionPopupMenu item, int index) {
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        if(index < 3) {
        	classifyMode = index;
        	AppState.getInstance().setClassifyMode(classifyMode);
			AppState.getInstance().reload();
			AppState.getInstance().reload();
			AppState.getInstance().setListMode(AppState.ListMode.eUserClassify); 		    			
        	if(index == 0) {
        		AppState.getInstance().sortList(true, 0);
        		if(listView != null)
        			listView.setDropListener(dropListener);
        	} else {
        		if(listView != null)
        			listView.setDropListener(null);
        	}
        	wordAdapter.setItems(AppState.getInstance().getWordList());	
        } else {
	    	wordDisplayMethod = (index - 3);
	    	editor.putInt("usrgrp_disp_method", wordDisplayMethod);
        	wordAdapter.notifyDataSetChanged();
        }
        // Only the display method is put into preferences; the classify mode lasts for this screen
        // only.
        editor.apply();
	}
	
	private void showShortToast(int resId, int yOffset) {
        showToast(resId, yOffset, Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * Same as showMessage but takes a string resource id.
	 */
	private void showToast(int resId, int yOffset, int gravity) {
		if (toast != null)
		{
			toast.cancel();
		}

		toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, yOffset);
		toast.show();
	}
	
	private void showMessage(String msg, int yOffset, int gravity) {
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, yOffset);
		toast.show();
	}	

	/**
	 * Runs from the confirmation dialog's OK button.
	 */
	private void clearCheckedItems(DialogInterface dialog, int which) {
		if(wordAdapter != null) {
			wordAdapter.uncheckAllItems(true);
		}
	}
	
	private void onPopupItemSelected(ActionPopupMenu item, int index) {
        onMenuItemSelected(index);
	}
	
	/**
	 * When not in mode 0, the list is rebuilt in mode 0 and sorted before saving, so the saved
	 * list is the full sorted one. The progress marker stays visible until finishSave runs from
	 * the save callback.
	 */
	private void saveAndExit(final boolean exitAfter, DialogInterface dialog, int which) {
		dialog.dismiss();
		if(classifyMode != 0) {
			AppState.getInstance().setClassifyMode(0);
			AppState.getInstance().reload();
			AppState.getInstance().reload();
			AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);			
			AppState.getInstance().sortList(true, 0);	
		}
		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		WordBook.getInstance().saveCurrentWordbook(AppState.getInstance().getWordList(),
				() -> {
					finishSave(exitAfter);
				});
	}

	/**
	 * Hides the progress marker, passes newWordCount to myfolder_activity, and clears modified. It
	 * closes the screen only when exitAfter is set.
	 */
	private void finishSave(final boolean exitAfter) {
		findViewById(R.id.marker_progress).setVisibility(View.GONE);
		if(fromFile) WordBook.getInstance().resetCurrentFile();
		myfolder_activity.updateCurrentItemPosition(newWordCount);
		modified = false;
		if (exitAfter) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	/**
	 * Re-applies the app's locale setting after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppUtils.applyLocale(this, newConfig);
	}
	
	/**
	 * The intent selects the source: a named book by "key", a file by "a_file", or the current
	 * list by "inActiveList". That choice sets originalWordCount before the list is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(this);
		setContentView(R.layout.edit_user_group);
		
		if(!AppUtils.isOptionOne(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		Window win = getWindow();
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		WordBook.getInstance().init(this,null);	
		Intent intent = getIntent();
		// The screen closes with RESULT_CANCELED unless at least one of the three extras is
		// present.
		if ( intent == null || (!intent.hasExtra("key") && !intent.hasExtra("a_file")) && !intent.hasExtra("inActiveList")) {
			setResult(RESULT_CANCELED, null);
          
			finish();
			return;
		}
		String title = null;
		// key takes precedence over a_file. In the inActiveList case nothing is loaded and the
		// starting count comes from countMarked.
		if(intent.hasExtra("key")) {
			String key = intent.getStringExtra("key");
			WordBook.getInstance().loadNamedFile(key);
			originalWordCount = WordBook.getInstance().getIdCounter();
		} else if(intent.hasExtra("a_file")) {
			String filePath = intent.getStringExtra("a_file");
			File userFile = new File(filePath);
			WordBook.getInstance().loadFileByName(userFile);
			originalWordCount = WordBook.getInstance().getIdCounter();
			fromFile = true;
		} else {
			originalWordCount = WordBook.getInstance().countMarked();
		}
		newWordCount = originalWordCount;
		showMessage(String.format(getString(R.string.original_words), newWordCount), 0, Gravity.NO_GRAVITY);
		title = intent.getStringExtra("title");
        
        // Stored values override the field defaults; display method 2, both lines, is the
        // fallback.
        SharedPreferences pref = AppUtils.getPrefs(this);
	    if (pref != null) {
	    	// The font size falls back to AppUtils.textSize when it is not stored.
	    	fontSize = pref.getInt("font_size", AppUtils.textSize);
	        wordDisplayMethod = pref.getInt("usrgrp_disp_method", 2);
	    }

		TextView headTitle = (TextView)findViewById(R.id.ItemTitle);
		headTitle.setText(getString(R.string.edit_name)+": "+title);
			
		ImageView back = (ImageView) findViewById(R.id.ivBack2Main);
		
		back.setOnClickListener((v)->{
			onBackClick(v);
			});

		ImageView menuImg = (ImageView) findViewById(R.id.ivMenu);
		if(menuImg != null) {
			menuImg.setOnClickListener((v)-> {
				showMenu(v);
			});
		}
		    
		searchInput = (EditText) findViewById(R.id.search_keyword5);
		searchInput.clearFocus();
		searchInput.setOnKeyListener((v, keyCode, event)->{
			return onSearchKey(v, keyCode, event);
			}
		); 
				
		// Each change filters by the whole box text. Emptying the box hides the erase button and
		// rebuilds the full list through the usual sequence.
		TextWatcher filterTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String keyword = searchInput.getText().toString();
				if(keyword.length() != 0) {
					if(wordAdapter!=null) {
						List<Map<String, String>> resultItems = searchWords(keyword, false);
						wordAdapter.setItems(resultItems);
						Button clearBtn = (Button) findViewById(R.id.btnErase5);
						clearBtn.setVisibility(View.VISIBLE);
					}
		        } else {
		        	Button clearBtn = (Button) findViewById(R.id.btnErase5);
		        	clearBtn.setVisibility(View.GONE);
		        	if(wordAdapter!=null) {
		        		AppState.getInstance().setClassifyMode(classifyMode);
		    			AppState.getInstance().reload();
		    			AppState.getInstance().reload();
		    			AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
		    			if(classifyMode == 0) {
		    				AppState.getInstance().sortList(true, 0);
		    			}
		    			wordAdapter.setItems(AppState.getInstance().getWordList());
		        	}
		        }
			}
		};
		
		searchInput.addTextChangedListener(filterTextWatcher);
		
		AppUtils.applyTypeface(this, false, headTitle, searchInput);
		
		Button clearSearchBtn = (Button) findViewById(R.id.btnErase5);
		clearSearchBtn.setOnClickListener((v)->{
			clearSearch(v);
			});

		ImageView checkAllBtn = (ImageView) findViewById(R.id.ivCBCheck); 
		if(checkAllBtn != null) {
			checkAllBtn.setOnClickListener((v)->{
				checkAll(v);
			});
		}
		ImageView uncheckAllBtn = (ImageView) findViewById(R.id.ivCBUncheck);
		if(uncheckAllBtn != null) {
			uncheckAllBtn.setOnClickListener((v)->{
				uncheckAll(v);
			});
		}
		// Ids 0 to 2 pick the classify mode and ids 3 to 5 the display method, matching
		// onDispMethodSelected.
		ActionPopupMenu dispMethodPopup = new ActionPopupMenu(this,1);
		dispMethodPopup.addItem(0, 0, 0, R.string.dispShowChecklist); //唯显勾选清单
		dispMethodPopup.addItem(0, 1, 0, R.string.dispShowUnchecklist); //唯显未勾选清单
		dispMethodPopup.addItem(0, 2, 0, R.string.dispShowAlllist); //勾选未勾选都显示
		dispMethodPopup.addItem(0, 3, 0, R.string.dispShowEn);
		dispMethodPopup.addItem(0, 4, 0, R.string.dispShowCh);
		dispMethodPopup.addItem(0, 5, 0, R.string.dispShowBoth);
		dispMethodPopup.setOnItemClickListener((menuitem, index)->{
			onDispMethodSelected(menuitem, index);
		});

		Button dispMethodBtn = (Button)findViewById(R.id.btnDispMethod);
		if(dispMethodBtn != null) {
			dispMethodBtn.setOnClickListener((v)->{
					dispMethodPopup.showAt(v);
					dispMethodPopup.setAnimationStyle(4);
				} 
			);
		}
		
		Button importStarBtn = (Button) findViewById(R.id.btnImportStar);
		importStarBtn.setOnClickListener((v)-> {
			importStarred(v);
		});
		
		Button importClassifyBtn = (Button)findViewById(R.id.btnImportClassify);
		importClassifyBtn.setOnClickListener((v)->{
				showImportDialog(v);
		});
		
		// The first build uses the default classify mode 2, so the list is not sorted and no drop
		// listener is attached yet.
		AppState.getInstance().setClassifyMode(classifyMode);
		AppState.getInstance().reload();
		AppState.getInstance().reload();
		AppState.getInstance().setListMode(AppState.ListMode.eUserClassify);   
		if(classifyMode == 0) {
			AppState.getInstance().sortList(true, 0);
		}
		wordAdapter = new WordListAdapter(this,AppState.getInstance().getWordList());
		
		// The layout's list must be a TouchListView for drag reordering and setItemHeight.
		listView = (TouchListView) getListView();

		setListAdapter(wordAdapter);
		
		listView.setFastScrollEnabled(true); 
		// Hides the keyboard as soon as the list starts scrolling.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
				if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
			}
 
			public void onScroll(AbsListView view, int firstVisibleItem,
			   int visibleItemCount, int totalItemCount) { }
		});
		
		// Ads are skipped and their container hidden when AppUtils.isOptionOne is true. Any
		// exception during ad setup is ignored, so the editor still opens.
		try {

			LinearLayout adWrapper = (LinearLayout)findViewById(R.id.linearLayoutAdmob5);
			// Create an ad

			if(AppUtils.isOptionOne(this))
				adWrapper.setVisibility(View.GONE);
			else
				adView = new AdView(this);


			if ((adView != null) && (adWrapper != null)) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);

				adWrapper.addView(adView);

				AdRequest adRequest = new AdRequest.Builder( ).build();

				// Start loading the ad in the background.
				adView.loadAd(adRequest);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The ad view is destroyed before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/**
	 * Back is consumed and routed through confirmExit, so unsaved changes prompt first. Other keys
	 * use the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
   	 if(keyCode == KeyEvent.KEYCODE_BACK)
   	 {
   		 confirmExit(true);
   	 }
   	 else
   		 return super.onKeyDown(keyCode, event);
   	 
   	 return true;
    }

	/**
	 * The hardware menu key clicks the menu icon. callOnClick is used from API 15 and performClick
	 * below that.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_MENU) {
			
			View v = findViewById(R.id.ivMenu);
			if(v != null) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					v.callOnClick();	
				} else {
					v.performClick();
				}
			}
			
			return true;
		}
		return super.onKeyUp(keyCode, event); 
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Rereads the font size and typeface in case the settings screen changed them, then redraws
	 * the rows.
	 */
	@Override
    public void onResume() {
   	 super.onResume();
   	 if(adView != null) 
   		 adView.resume();
	 WordBook.getInstance().setContext(this);
  	 fontSize = AppUtils.getPrefs(this).getInt("font_size", AppUtils.textSize);
  	 typeface = AppUtils.getCustomTypeface(getApplicationContext());
  	
  	if(wordAdapter != null)
  	{
  		if(listView != null) {
  			// A throwaway row is inflated and measured without size limits to tell TouchListView
  			// the height of a row for dragging.
  			View v = wordAdapter.getView(0, null, listView);
  			if (v != null) {
  				int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
  				v.measure(spec, spec);
  				listView.setItemHeight(v.getMeasuredHeight());
  			}
  			listView.invalidateViews();
  		}
  		// Recounted from WordBook; a toast appears only when the count differs from the starting
  		// count.
  		newWordCount = WordBook.getInstance().countMarked();
  	}
  	if(newWordCount != originalWordCount)
  		showMessage(String.format(getString(R.string.new_add_words), newWordCount), 0, Gravity.NO_GRAVITY);
    }

	/*判断是否返回，要看看数据是否被更改，如果有更改，则要提示用户是否放弃改变。*/
	public void confirmExit(boolean exitAfter) {
		// The dialog shows the starting and current counts. Save always appears, Abandon only when
		// leaving, and Cancel keeps editing.
		if(modified) {
			newWordCount = WordBook.getInstance().countMarked();
			String msg = String.format(getString(R.string.original_words), originalWordCount) + "\n" + 
					String.format(getString(R.string.new_add_words), newWordCount);
			AlertDialog.Builder dialog = new  AlertDialog.Builder(this);
			dialog.setTitle(R.string.edit_user_classify). //Edit User list
					setIcon(R.drawable.testing).
					setMessage(msg).
					setPositiveButton(R.string.save, (dlg, which)->{
						saveAndExit(exitAfter,dlg,which);
					});
			if(exitAfter) {
				dialog.setNeutralButton(R.string.abandon, (dlg, which)->{
					abandonChanges(dlg,which);
				});
			}
			dialog.setNegativeButton(R.string.cancel, (dlg, which)->{
				dlg.cancel();
			});
			dialog.show();
		} else if(exitAfter) {
			setResult(RESULT_OK, null);
			finish();
		}
	}
}
