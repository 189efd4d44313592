/*
 * Lets the user view, search, add, edit, delete, sort and reorder the entries of the web
 * dictionary file web_dictionary.xml. onCreate loads the entries through WebDictStorage into the
 * master list `entries`, and a WebDictAdapter shows the copy that filterEntries builds from
 * `query`. Edit, add and delete dialogs update both lists and set adapter.changed. Leaving through
 * back or the back icon goes to closeActivity, which asks whether to save. Saving writes `entries`
 * and clears WebDictStorage.cache. The search bar state and the explanation flag are kept in
 * shared preferences, and manual sort reorders only the adapter's list until commitSort copies it
 * back into `entries`.
 */
package com.dorrorio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.TouchListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class editWebDict_activity extends ListActivity 
{	 
	/**
	 * IDs for the main popup menu; handleMenuItem switches on them.
	 */
	private   static final int ID_SEARCH_MODE            = 2;
	private   static final int ID_EXPLAIN_MODE           = 4;
	private   static final int ID_SORT_ASC               = 10;
	private   static final int ID_RESET_DEFAULT          = 15;
	private   static final int ID_README                 = 20;
	   
	/**
	 * Indexes passed back by the per-item ActionMenu to onItemMenuSelected.
	 */
	private   static final int ID_EDIT_ITEM              = 0;
	private   static final int ID_DELETE_ITEM            = 1;
	// --------------------------------------------------------
	private   AdView          adView                    = null;
	
	/**
	 * Static, so it is shared by every instance; each show method cancels the previous toast so a
	 * new message replaces it at once.
	 */
	private   static Toast    toast                      = null;
	/**
	 * Holds the displayed, possibly filtered list; its public `changed` flag decides whether
	 * closeActivity asks to save.
	 */
	private WebDictAdapter    adapter                    = null;
	private   TouchListView   listView                   = null;
	/**
	 * The single dialog slot: edit and delete dialogs return early while it is showing, so only
	 * one is open at a time.
	 */
	private   AlertDialog     dialog                     = null;
	
	private   boolean         showExplain                = true;
	
	/**
	 * Master list of all entries, the one that is saved; the adapter shows a filtered copy of it.
	 */
	private   List<DictEntry>   entries  = null;
	
	EditText   searchField               = null;
	/**
	 * Current search text; null or empty means no filtering. It is set only while the search bar
	 * is visible.
	 */
	private   String          query                      = null;
	
	private ActionPopupMenu menu              = null;
	
	// drag-and-drop reorder listener
	private TouchListView.DropListener dropListener = (from, to) -> moveItem(from, to);
	
	/**
	 * Attached by the adapter to each row's menu control.
	 */
	private View.OnClickListener itemMenuClick = v -> showItemMenu(v);
		
	   
	   
	/**
	 * Removes the entry from both the shown list and the master list, so later re-filtering and
	 * saving both drop it.
	 */
	private void deleteItem(DictEntry item, DialogInterface di, int i)
	{	
		adapter.remove(item); adapter.changed = true;
		entries.remove(item);
	}
	   
	
    
    // handle the list item's menu selection
    private void onItemMenuSelected(final DictEntry item, ActionMenu menu, int index)
	{
		// The index is the position chosen in the menu built by showItemMenu: ID_EDIT_ITEM opens
		// the edit dialog, and ID_DELETE_ITEM asks for confirmation before deleting.
		switch (index)
		{
		case ID_EDIT_ITEM: showEditDialog(true, item); 
			break;
				
		case ID_DELETE_ITEM:
			// Skip if another dialog (edit or delete) is already open, so two dialogs never
			// compete for the `dialog` field.
			if (dialog != null && dialog.isShowing()) return;
			
			dialog = new AlertDialog.Builder(this)
					.setTitle("Confirm Delete...")
				    .setMessage(getString(R.string.confirm_delete_item1)+item.name+getString(R.string.confirm_delete_item3))
				    .setIcon(R.drawable.eraser)
				    .setNegativeButton(R.string.cancel, (di, i) -> di.cancel())
				    .setPositiveButton(R.string.ok, (di, i) -> deleteItem(item, di, i))
				    .create();
				
				dialog.show();	
			break;
		}
	}
	
    
    // show this list item's menu
  	private void showItemMenu(View anchor)
  	{
  		// The row's entry is read from the tag the adapter stores on the anchor view under
  		// tag_show_content.
  		final DictEntry item = (DictEntry) anchor.getTag(R.id.tag_show_content);
  		
  		ActionMenu menu = new ActionMenu(this, 0);
  		
  		menu.addItem(ID_EDIT_ITEM,   R.string.properties_name);  // edit item
  		menu.addItem(ID_DELETE_ITEM, R.string.delete_name);
  		
  		menu.setOnItemClickListener((popup, index) -> onItemMenuSelected(item, popup, index));
  		menu.showAt(anchor);
  		menu.setAnimationStyle(4);
  	}
  	
    
    private void onBackClicked(View v)
    {
    	closeActivity();
    }
    
    private boolean onSearchKey(View view, int keyCode, KeyEvent event)
	{
		// If the event is a key-down event on the "enter" button
		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				(keyCode == KeyEvent.KEYCODE_ENTER))
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Enter only hides the keyboard; filtering already happens live in the TextWatcher.
			// Returning true consumes the key.
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);	
			return true;
		}
		else
			return false;
	}
	
    private void clearSearch(View v)
    {
    	// Clearing the text also fires the TextWatcher. The explicit refilter here shows the full
    	// list along with the match-count toast.
    	searchField.setText(""); query = null;
    	if (adapter != null) adapter.updateList(filterEntries(true));
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchField, 0);         
    }
    
    
    private void onAddClick(View v)
    {
    	// Opens the dialog in new-item mode. The entry joins the lists only if saveItem accepts
    	// it.
    	try{ showEditDialog(false, new DictEntry(null)); 
    	}catch(Exception e){}    	
    }
    
    private void hideSearchBar(View v)
    {
		LinearLayout bar = (LinearLayout) findViewById(R.id.SearchFrame);
		if (bar != null) bar.setVisibility(View.GONE);
		
		// hide keyboard
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0); 
		
		SharedPreferences.Editor prefs = AppUtils.getPrefsEditor(this);
		// Removing the key equals false, because every reader uses false as the default.
		prefs.remove("search_web_dict_toolbar");
		prefs.apply();
		
    	query = null;
    	if (adapter != null)
    	{
    		// With query null, filterEntries returns every entry, and the toast reports the total.
    		adapter.updateList(filterEntries(false));
    		showToastText(getString(R.string.off)+"\n"+getString(R.string.total_head)+
		             String.valueOf(adapter.getCount())+
		             getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);
    	}
    }
	
	private void commitSort(View v)
    {
    	findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
    	findViewById(R.id.llManSort).setVisibility(View.GONE);
    	
    	// The adapter held the full list during manual sort (onSortChosen cleared query), so its
    	// reordered list can replace the master list without losing entries.
    	entries = adapter.getEntries();
    	adapter.setEditMode(false); listView.setDropListener(null);
    	
    	// Re-applies the search text after sorting when the search bar is enabled; otherwise the
    	// reordered list is simply redrawn.
    	boolean isShow = AppUtils.getPrefs(this).getBoolean("search_web_dict_toolbar", false);
    	if (isShow) 
    	{
    		findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
    		query = searchField.getText().toString().trim();
    		adapter.updateList(filterEntries(false));
    	} else adapter.notifyDataSetChanged();	
    }
	
	private void cancelSort(View v)
    {
    	findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
    	findViewById(R.id.llManSort).setVisibility(View.GONE);
    	
    	// Nothing is copied back from the adapter; rebuilding from `entries` below drops the drag
    	// reorder.
    	adapter.setEditMode(false); listView.setDropListener(null);
    	
    	boolean isShow = AppUtils.getPrefs(this).getBoolean("search_web_dict_toolbar", false);
    	if (isShow)
    	{ 
    		findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
    		query = searchField.getText().toString().trim();
    	}
        adapter.updateList(filterEntries(false));
    }
	
	private void pickShiftPos(Button btn, View v)
	{
		int range=0, step=5000;
    	// Seeds the picker with the button's current number, or 0 when its text doesn't parse.
    	try{range = Integer.valueOf(btn.getText().toString().trim());
    	}catch(Exception e){}
  	    
    	// The picked number is written into the button text, which is where saveItem reads the
    	// shift value.
    	AppUtils.showRangeDialog(this, 0, step, range, "pixel", num -> 
		{
			try{btn.setText(String.valueOf(num));
			}catch(Exception e){}
		});
	}
	
	// handle main option menu
	private boolean handleMenuItem(int index)
	{
		switch(index) {
		
		case ID_SEARCH_MODE: // search bar
			
			SharedPreferences prefs = AppUtils.getPrefs(this);
			
			// Toggles the stored search-bar flag; it is absent (false) by default.
			boolean show = !prefs.getBoolean("search_web_dict_toolbar", false);
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
	   		
			String message = getString(show ? R.string.on : R.string.off);
			    
	        LinearLayout f = (LinearLayout) findViewById(R.id.SearchFrame);
	        if (f != null)
	        {
	        	if (show)
	        	{   f.setVisibility(View.VISIBLE); 
	        		prefsEditor.putBoolean("search_web_dict_toolbar", true);
	        		// Turning the bar on picks up any text already in the field, so the list is
	        		// filtered immediately.
	        		if (searchField!=null) query = searchField.getText().toString().trim(); 
	         	} else	
	         	{   f.setVisibility(View.GONE);
	         	    prefsEditor.remove("search_web_dict_toolbar");
	         	    query = null; 
	         	
	         	    // hide keyboard
    	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);    	
	         	}   
	            if (adapter != null) adapter.updateList(filterEntries(false)); 
	            
	            showToastText(message+"\n"+getString(R.string.total_head)+
	                                 String.valueOf(adapter.getCount())+
	                                 getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);         	
	        } 
	        
	        // Applied even when the search frame is missing, in which case the editor holds no
	        // changes.
	        prefsEditor.apply();
			return true;
			
		case ID_EXPLAIN_MODE:
			
			showExplain = !showExplain;
		    showToast(showExplain ? R.string.on : R.string.off, 0);
		    
		    // Stored in prefs below so onCreate and onStart restore it.
		    if (adapter != null) adapter.setShowExplain(showExplain, true);
		    
		    prefsEditor = AppUtils.getPrefsEditor(this);
    		prefsEditor.putBoolean("web_dict_show_explain", showExplain);  
    		prefsEditor.apply();	 	
			return true;	
			
		case ID_SORT_ASC:
			// The chosen index goes to onSortChosen: 0 ascending, 1 descending, 2 manual drag
			// sort.
			new AlertDialog.Builder(this)
		    .setItems(R.array.sort_classify, (dialog, which) -> onSortChosen(dialog, which)).show();
			return true;
			
		case ID_RESET_DEFAULT:
			new AlertDialog.Builder(this)
			.setTitle(R.string.reset_default)
			.setPositiveButton(R.string.ok, (dialog, which) -> resetDefault(dialog, which))
			.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel()).show();
			return true;
			
		case ID_README:
			new AlertDialog.Builder(this)
			.setTitle(R.string.readme).setMessage(R.string.edit_web_dictionary_info)
		    .setNeutralButton(R.string.quit, (dialog, which) -> dialog.cancel()).show();
			return true;
			
		default: 
		    return false;
		}
	}
	
	private void saveItem(EditText nameField, DictEntry item, EditText explainField,EditText spotField,
                               Button btnPos, CheckBox cbEnabled,
                               boolean isEdit, View v)
    {
		// Counts the fields that differ from the entry. Only a non-zero count adds a new item or
		// marks the list changed.
		int dataChanged = 0, shiftPos;
		
		String itemName = nameField.getText().toString().trim();
    	int len = itemName.length();
    	if (len == 0)
    	{
    		// Each validation failure returns before dismiss. The OK button's listener is replaced
    		// after show, so the dialog stays open for correction.
    		showToast(R.string.empty_major_name,0); return;	
    	} else
    	{
    		if (!itemName.equals(item.name)) { item.name = itemName; dataChanged++;
    		}
    	}
    	
    	String tmp = spotField.getText().toString().trim();
    	if (tmp.length() == 0)
    	{
    		showToast(R.string.not_text_data,0); return;	
    	} else if(!tmp.contains("%s"))
    	{
    		// The spot must contain %s, the slot for the search word, which testUrl fills with
    		// String.format.
    		showToast(R.string.edit_web_dict_spot_info,0); return;	
    	}else
    	{
    		if (!tmp.equals(item.getSpot())) { item.setSpot(tmp); dataChanged++;    		
    		}
    	}
    	
    	tmp = explainField.getText().toString().trim();
    	if (!tmp.equals(item.explanation)) { item.explanation = tmp; dataChanged++;
    	}
    	
    	// A non-numeric button text counts as shift 0.
    	shiftPos=0; try{ shiftPos = Integer.valueOf(btnPos.getText().toString().trim());
    	}catch(Exception e){}
    	if (shiftPos != item.shift)  {  item.shift = shiftPos; dataChanged++;
    	}
    	
    	if (cbEnabled.isChecked() != item.enabled)  {  item.enabled = cbEnabled.isChecked(); dataChanged++;
    	}
    	
    	if (dataChanged != 0 && adapter != null)
    	{
    		// add update list item
    		if (!isEdit) 
    		{
    			// A new item is appended to both the master list and the adapter and scrolled into
    			// view. An edited item is the same object already in both lists, so a redraw is
    			// enough.
    			entries.add(item);
    			
    			adapter.add(item);
     			
     			int lastPos = adapter.getCount()-1;
     			AppUtils.scrollToPosition(listView,lastPos);
     			
    		}
    		
    		adapter.changed = true; adapter.notifyDataSetChanged();
    	}
    	
    	// Reached only when every validation passed, even if nothing changed.
    	dialog.dismiss();
    }
   
    
    // determine the querying item
	private List<DictEntry> filterEntries(boolean doCount)
    {
		// Always returns a new list, so the adapter never shares the master list object.
		List<DictEntry> newEntries = new ArrayList<DictEntry>();

		// No query: a copy of all entries (empty if none).
		if (query == null || query.length() == 0)
		{   // show all user's items
    	    if (entries != null && entries.size() > 0) newEntries.addAll(entries);	
    	    return newEntries;
		}
		
		if (entries == null) return newEntries;	
		
		int size = query.length();
		
		Pattern pattern = null;
		// check if wildcard ? or * or [] has used
		if (query.indexOf('?') != -1 ||
			query.indexOf('？') != -1 ||
			query.indexOf('*') != -1 || 
			query.indexOf('[') != -1
		)		
		try {	
			// Generate regular expression
			String tmp = query.replaceAll("[\\?？]", ".");
			// Wildcards map to regex: ? and the full-width ？ become ., and * becomes .*. Example:
			// "ca?" becomes "ca."; "[ab]*" first becomes "[ab].*".
			tmp = tmp.replaceAll("\\*", ".*");
			// Restores * after a bracket class, so "[ab].*" turns back into "[ab]*", meaning any
			// run of a or b.
			tmp = tmp.replaceAll("\\]\\.\\*", "]*");		
			// An invalid expression leaves pattern null, and the search falls back to the plain
			// substring test below.
			pattern = java.util.regex.Pattern.compile(tmp, java.util.regex.Pattern.CASE_INSENSITIVE);

		}catch(PatternSyntaxException e){}
		
		// Lower-cased once for the plain case-insensitive substring test; Locale.US keeps case
		// mapping independent of the device language.
		String mojiLowerCase = query.toLowerCase(Locale.US);
		
		try{	
			
			// An entry matches if its name or, failing that, its explanation matches. The regex
			// uses find(), so it may match anywhere, not only the whole text.
			for(DictEntry entry: entries)
			{
				boolean found = false;
	        	
		        if (entry.name != null)
		        {
		        // The length check skips fields shorter than the query, which cannot contain it.
		        if (pattern != null) found = pattern.matcher(entry.name).find();
		        else if (size <= entry.name.length())
		        	found = entry.name.toLowerCase(Locale.US).contains(mojiLowerCase);
		        
		        } 
		        
		        if (!found && entry.explanation != null)
		        {
		        if (pattern != null) found = pattern.matcher(entry.explanation).find();
		        else if (size <= entry.explanation.length())
		        	found = entry.explanation.toLowerCase(Locale.US).contains(mojiLowerCase);
		        	
		        }
		        
		        if (found) newEntries.add(entry);	
			}					
		} catch(Exception e){} 
		
		// Only live-search callers pass true, to show the match count.
		if (doCount)
		showToastText(getString(R.string.match_head)+
		          String.valueOf(newEntries.size())+
		          getString(R.string.match_tail), 0, Gravity.CENTER_VERTICAL);
		
		return newEntries;
		
    } 
      
    
    
    // pop up the main option menu
    private boolean showMainMenu(View anchor)
    {
    	// Pressing again while the popup is open does nothing.
    	if (menu != null && menu.isShowing()) return true;
    	
    	menu = new ActionPopupMenu(this, 1);
    	menu.setOnItemClickListener((popup, which) -> onMenuItem(popup, which));
		menu.addItem(0, ID_SEARCH_MODE, Menu.NONE, R.string.searchState);
		menu.addItem(2, ID_EXPLAIN_MODE, Menu.NONE, getString(R.string.explain_name)+":"+
                                     (showExplain ? getString(R.string.on):
                                    	 	         getString(R.string.off)));
				
		menu.addItem(3, ID_SORT_ASC, Menu.NONE,R.string.ugp_sort);
		
		
	    String fileName = "web_dictionary.xml";
		// check existence 
  		File file = new File(AppUtils.getWebDictPath(this,true), fileName);
  		// add "reset default" item if user file exists!
  		if (file.exists()) menu.addItem(3, ID_RESET_DEFAULT, Menu.NONE, R.string.reset_default);	
		
		menu.addItem(3, ID_README, Menu.NONE, R.string.readme);	  
		
		menu.showAt(anchor);
        menu.setAnimationStyle(4); 
        return true;
    }
   
	private void testUrl(EditText spotField, View v)
	{
		String errMsg;
		// Checks the same spot rules as saveItem before trying to open the URL.
		String spot = spotField.getText().toString().trim();
		if (spot.length()==0)
    	{ showToast(R.string.not_text_data, 0); return;
    	}else if (!spot.contains("%s"))
    	{ showToast(R.string.edit_web_dict_spot_info, 0); return;		
    	}else if (!spot.contains("://"))
    	{  errMsg = "Not a URL. Ex. it should be http://..."; 		
    	}else 
    	{    	
    	   try 
    	   {   
    		  Intent intent = new Intent();
    	      // Fills %s with a fixed sample word. Other format specifiers in the spot can throw
    	      // and end in the generic "URL incorrect" message.
    	      Uri uri = Uri.parse(String.format(spot, "시험"));
              intent.setAction(Intent.ACTION_VIEW);
              intent.addCategory(Intent.CATEGORY_BROWSABLE);                     
           	  intent.setData(uri);
           	  // Opens the URL in any app that handles browsable VIEW intents. A missing handler is
           	  // reported separately from a malformed URL.
           	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           	  startActivity(intent);
           	  return;             	                 	         
    	   }catch(ActivityNotFoundException e) 
    	   { errMsg = "No application found which can open the file"; 
    	   }catch(Exception e) { errMsg = "The URL incorrect."; }	
    	}
    	
    	Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();	
	}
	  
	
	// TRUE, pop up edit dialog; FALSE, create a new item    
	private void showEditDialog(boolean isEdit, DictEntry entry)
	{
		// isEdit false means a new entry, whose fields start empty except for shift and the
		// enabled state.
		if (dialog != null && dialog.isShowing()) return ;
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);		     
        
        builder.setTitle(isEdit ? R.string.properties_name:R.string.new_item);
	    
        LinearLayout linear = new LinearLayout(this);
	    linear.setOrientation(LinearLayout.VERTICAL);
	 
	    // major item name============================
	    TextView majorNameTitle = new TextView(this);
	    majorNameTitle.setText(R.string.major_name);
	    linear.addView(majorNameTitle);
	    
	    final EditText majorNameEdit = new EditText(this);
	    if (isEdit && entry.name != null)
	    	majorNameEdit.setText(entry.name);
	    linear.addView(majorNameEdit);
	    
	    // explanation =========================
	    TextView explainTitle = new TextView(this);
	    explainTitle.setText(R.string.explain_name);
	    linear.addView(explainTitle);
	    
	    final EditText explainEdit = new EditText(this);
	    if (isEdit && entry.explanation != null)
	    	explainEdit.setText(entry.explanation);
	    linear.addView(explainEdit);
	    
	    // spot content =========================
	    TextView spotContentTitle = new TextView(this);
	    spotContentTitle.setText(R.string.edit_web_dict_spot);
	    linear.addView(spotContentTitle);
	    
	    final EditText spotEdit = new EditText(this);
	    if (isEdit && entry.getSpot() != null) spotEdit.setText(entry.getSpot());

	    linear.addView(spotEdit);
	    
	    LinearLayout linear2 = new LinearLayout(this);
	    linear2.setOrientation(LinearLayout.HORIZONTAL);
	    // shift pos ==========================
	    TextView shiftPosContentTitle = new TextView(this);
	    shiftPosContentTitle.setText(R.string.edit_web_shift_pos);
	    linear2.addView(shiftPosContentTitle);
	    
	    final Button btnPos = new Button(this);
        // The shift is shown as button text and edited through pickShiftPos instead of a text
        // field.
        btnPos.setText(String.valueOf(entry.shift));
	    btnPos.setOnClickListener(v -> pickShiftPos(btnPos, v));  
	  	    
	    linear2.addView(btnPos);	    
	    linear.addView(linear2);	    
	    
	    CheckBox cbEnabled = new CheckBox(this);
	    cbEnabled.setText(R.string.edit_web_enable);
	    cbEnabled.setChecked(entry.enabled);
	    // The enabled checkbox is shown only when editing. A new entry keeps its default enabled
	    // value, which saveItem then compares against unchanged.
	    if (isEdit) linear.addView(cbEnabled);
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(linear);
        
		// OK and Test get empty listeners here. Their real handlers are set after show(), because
		// getButton returns the buttons only once the dialog is shown, and this also stops OK from
		// closing the dialog on its own.
		builder.setView(scrollView)
		.setPositiveButton(R.string.ok, (di, i) -> {})
		.setNegativeButton(R.string.cancel, (di, i) -> di.cancel())
		.setNeutralButton(R.string.test, (di, i) -> {});
		
		// show dialog
        dialog = builder.create();          
        dialog.show();
        
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
		.setOnClickListener(v -> {		
		saveItem(majorNameEdit, entry, explainEdit, spotEdit, btnPos, cbEnabled, isEdit, v);	
        });
        
        // test url
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
		.setOnClickListener(v -> { testUrl(spotEdit, v);	
        });
	}
    
	
    
 
    
	// show a short toast, cancelling the previous one
	private void showToast(int resText, int yPos)
	{
		// yPos is the vertical offset from the centre.
		showToastAt(resText, yPos, Gravity.CENTER_VERTICAL);		
	}
	
	private void showToastAt(int resText, int yPos, int gravity)
	{
		if (toast != null) toast.cancel();
		
		toast = Toast.makeText(this, resText, Toast.LENGTH_SHORT);	
		toast.setGravity(gravity, 0, yPos);
		
		// display popup message
		toast.show();
	}
	
	private void showToastText(String msg, int yPos, int gravity)
	{
		if (toast != null) toast.cancel();
		
		toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);	
		toast.setGravity(gravity, 0, yPos);
		
		// display popup message
		toast.show();
	}
    
		
	
	// process sort from long list menu
    private void onSortChosen(DialogInterface dialog, int indexWhich)
    {
    	// The sort list dialog is closed first, whatever the choice.
    	dialog.dismiss();
    	
    	if (adapter == null) return;
    	
    	if (indexWhich == 2) // manual sort
    	{ 
    	  // Already in drag mode: ignore the repeated choice.
    	  if (adapter.isEditMode()) return; 	
    		
    	  findViewById(R.id.SearchFrame).setVisibility(View.GONE);
    	  findViewById(R.id.TopFrame).setVisibility(View.GONE);
    	  findViewById(R.id.llManSort).setVisibility(View.VISIBLE);
    	  // Clearing the query makes the adapter show every entry, so commitSort can take the
    	  // adapter's whole list as the new master list.
    	  query = null;
    	  
    	  // hide keyboard
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
	      
	      adapter.setEditMode(true);   	  
	  
    	  
    	  adapter.updateList(filterEntries(false));
    	  if (listView != null)
    	  {
		      if (adapter.getCount() > 0)
		      {
		      // Measures the first row with unconstrained specs so the drag list knows the row
		      // height used to place dropped items.
		      View view = adapter.getView(0, null, listView);
    	      view.measure(
    	      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    	      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    	      listView.setItemHeight(view.getMeasuredHeight());
		      }
    	      listView.setDropListener(dropListener);
    	  }
    	  
    	      
    	} else
    	{
    		// handle asc or dsc
    	    boolean isDsc = (indexWhich == 1);
    	    
    	    // Sorts the master list itself by name, ignoring case; descending reverses the sign of
    	    // each comparison. Example: "abc" vs "Abd" gives a negative value, so "abc" comes
    	    // first ascending and second descending.
    	    Collections.sort(entries, (first, second) -> 
		        {
    	    	   int diff = first.name.compareToIgnoreCase(second.name);
    		       return isDsc ? diff * -1 : diff;
		        });

	        adapter.updateList(filterEntries(false));
		    // Set after updateList so the new order counts as an unsaved change.
		    adapter.changed = true;
    	}
    	
    } 
	 

	
	// force to reset user's web dictionary file to installed file
	private void resetDefault(DialogInterface dialog, int indexWhich)
    {
    	   dialog.dismiss();
    	     
    	   final String fileName = "web_dictionary.xml";
    	   
    	   File file = new File(AppUtils.getWebDictPath(this,true), fileName);

   	       if (file.exists())
    	   {    		     	   
    	    // The user copy is deleted, and the entries are then reloaded through
    	    // WebDictStorage.load from the same path.
    	    file.delete(); 
    	    
    	    entries = new WebDictStorage().load(this,file);
    	    adapter.updateList(filterEntries(false));
    	    // The shown list now matches storage, so leaving does not prompt to save.
    	    adapter.changed = false;
    	    
    	    // force to reset WebDictStorage.cache and rid of definition in memory
    	    WebDictStorage.clearCache();
    	   } 	
    }
	
	private void onMenuItem(ActionPopupMenu menu, int index)
	{				
		handleMenuItem(index);     	
	}
	
	
	   
	   private void saveAndExit(DialogInterface dialog, int indexWhich)
	   {
     		  dialog.dismiss();
     		  
     		  final String fileName = "web_dictionary.xml";
     		  File file = new File(AppUtils.getWebDictPath(this,true), fileName);
     		  
     		  // The full master list is written, not the filtered view. The cache is cleared so
     		  // the next reader loads the saved file. A failed write keeps the editor open.
     		  if (!new WebDictStorage().save(file, entries))
     		  { showToast(R.string.err, 0); return; }
     		  // Reached only after a successful write, so a failed save keeps the changed flag and
     		  // the prompt on the next close.
     		  adapter.changed = false;
     		  
     		  // force to reload WebDictStorage.cache
     		  WebDictStorage.clearCache();
     		  
     		  this.setResult(RESULT_OK, null); finish();	
	   }
	   
	   private void abandonAndExit(DialogInterface dialog, int indexWhich)
	   {
     		  dialog.dismiss();
     		  
     		  // RESULT_OK when WebDictStorage.cache is null, which resetDefault leaves behind;
     		  // otherwise RESULT_CANCELED.
     		  setResult(WebDictStorage.cache == null ? RESULT_OK :RESULT_CANCELED, null);
     		  finish();	
	   }
	   
	   // move item from position to position
	   private void moveItem(int from, int to)
	   {  
	       // Reorders only the adapter's list. commitSort copies it into `entries`, and cancelSort
	       // discards it.
	       DictEntry item = adapter.getItem(from);
	       adapter.remove(item);
	       adapter.insert(item, to);
	       adapter.changed = true;
	   }
   
	public void closeActivity()
    {      
    	// Confirm user's setting if data has been changed
        if (adapter != null && adapter.changed)
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);		     
        builder.setTitle(R.string.edit_website_list)
        .setIcon(R.drawable.testing)
	    .setMessage(R.string.settingDataChanged)
	    .setPositiveButton(R.string.save, (dialog, indexWhich) -> saveAndExit(dialog, indexWhich)
	    );
   
	    builder.setNeutralButton(R.string.abandon,(dialog, indexWhich) -> abandonAndExit(dialog, indexWhich));
 
	    builder.setNegativeButton(R.string.cancel, (dialog, indexWhich) -> dialog.cancel());

	    builder.show();
        } else
        {   int requestCode = WebDictStorage.cache == null ? 
                RESULT_OK
           :RESULT_CANCELED;
            this.setResult(requestCode, null); finish();
        }
    }
 
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); // (意：關閉應用程式標題)
        
  		AppUtils.initLocale(this);
  		
        setContentView(R.layout.edit_webdict_activity);
        // Fullscreen and the ad banner apply only when isOptionOne is false.
        if (!AppUtils.isOptionOne(this))
        getWindow().setFlags
        (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        ImageView backMainBtn = (ImageView) findViewById(R.id.ivBack2Main);
        backMainBtn.setOnClickListener(v -> onBackClicked(v));
              
        SharedPreferences prefs = AppUtils.getPrefs(this);
        boolean isShow = prefs.getBoolean("search_web_dict_toolbar", false);
        
		LinearLayout bar = (LinearLayout) findViewById(R.id.SearchFrame);
		if (bar != null)
			bar.setVisibility(isShow ? View.VISIBLE: View.GONE);
		
		searchField = (EditText) findViewById(R.id.search_keyword5); 
		// The query is read before the adapter is built, so the first list already honours saved
		// search text when the bar is visible.
		if (isShow) query = searchField.getText().toString().trim();
		              
		searchField.setOnKeyListener((view, keyCode, event) -> onSearchKey(view, keyCode, event)
    	);
		
		searchField.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				LinearLayout f = (LinearLayout) findViewById(R.id.SearchFrame);
			    
				// Text changes refilter only while the search frame is visible, so text edits made
				// while it is hidden leave the list alone.
				if (f.getVisibility() == View.VISIBLE)
				{
					query = searchField.getText().toString().trim();
				    Button erase = (Button) findViewById(R.id.btnErase5);
				    // The erase button appears only when there is text to clear.
				    erase.setVisibility(query.length() == 0 ? View.GONE : View.VISIBLE);
					
					if (adapter != null) adapter.updateList(filterEntries(true));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
		Button btn = (Button) findViewById(R.id.btnErase5);
		btn.setOnClickListener(v -> clearSearch(v));
		
	    final String fileName = "web_dictionary.xml";
	    // parse the web dictionary
  		File file = new File(AppUtils.getWebDictPath(this, false), fileName);
  	    // `entries` must be loaded before filterEntries builds the adapter's first list.
  	    entries = new WebDictStorage().load(this, file);
        
	    adapter = new WebDictAdapter(this, filterEntries(false));
		setListAdapter(adapter);
		showExplain = prefs.getBoolean("web_dict_show_explain", true);
		adapter.setShowExplain(showExplain, false);
		adapter.setOnMenuClickListener(itemMenuClick);
		// The layout's list must be a TouchListView for this cast and for drag reorder.
		listView = (TouchListView) getListView();
	
	    // pop-up general menu if user click on the option menu
		ImageView menu = (ImageView) findViewById(R.id.ivMenu);
		if (menu != null) menu.setOnClickListener(v -> showMainMenu(v));
		
		ImageView add = (ImageView) findViewById(R.id.ivNewItem);
		if (add != null)  add.setOnClickListener(v -> onAddClick(v));
		
		// hide toolbar
		ImageView hide = (ImageView) findViewById(R.id.toolbar_hide);
		if (hide != null)  hide.setOnClickListener(v -> hideSearchBar(v));
		
		// setup commit & cancel event listeners
		Button okBtn = (Button) findViewById(R.id.btnOK);
		if (okBtn != null) okBtn.setOnClickListener(v -> commitSort(v));
		
		Button cancelBtn = (Button) findViewById(R.id.btnCancel);
		if (cancelBtn != null) cancelBtn.setOnClickListener(v -> cancelSort(v));
		
		try{
	    LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob6);
        // Any exception in the ad setup is swallowed, and the screen works without ads.
        if (AppUtils.isOptionOne(this))
        {
	       linearLayoutAdmob.setVisibility(View.GONE);	
	    } else adView = new AdView(this);
		
        if (adView!= null && linearLayoutAdmob != null)
		{		
	     adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	     adView.setAdSize(AdSize.SMART_BANNER);     
	     linearLayoutAdmob.addView(adView);	    	
		 AdRequest adRequest = new AdRequest.Builder().build();
		
		 // Start loading the ad.
		 adView.loadAd(adRequest);
		}
		}catch(Exception e){}
    }
	
	
	@Override
	public void onDestroy() 
	{    
		// The banner is destroyed and released before the activity goes away.
		if (adView != null) adView.destroy();
        adView = null;
		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
    	if (keyCode == KeyEvent.KEYCODE_MENU)
    	{
            View v = findViewById(R.id.ivMenu);
            // The hardware menu key opens the same popup as the menu icon.
            if (v != null) v.callOnClick();
            return true;
    	} else 
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	// Back always goes through closeActivity, so unsaved changes are never dropped without
	    	// the prompt.
	    	closeActivity(); return true;
	    }else return super.onKeyDown(keyCode, event);     
	}	
	
	@Override
	public void onPause()
	{ 
		if (adView != null) adView.pause();
		super.onPause();	
	}
	
	@Override
	public void onResume()
	{
	  super.onResume();
	  if (adView != null) adView.resume();
	  
	  if (adapter != null)
	  {
		  // Each resume leaves drag mode and detaches the drop listener.
		  adapter.setEditMode(false); listView.setDropListener(null);
		  adapter.notifyDataSetChanged();
	  }
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();	
		
		// load showing explanation flag
		SharedPreferences prefs = AppUtils.getPrefs(this);
		// Refreshes the flag from prefs; the adapter gets it in onCreate and when toggled.
		showExplain = prefs.getBoolean("web_dict_show_explain", true);	
	}
	
	@Override
	public void openOptionsMenu() 
	{    
		// use layout screen size to trigger, if > large then skip
	    Configuration config = getResources().getConfiguration();
	    int screenLayout = config.screenLayout;

	    // When the screen size class is above large, the configuration is set to large while the
	    // platform opens the options menu, then restored to the saved value.
	    if (((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
	         	> Configuration.SCREENLAYOUT_SIZE_LARGE))
	    {   // force set screen layout = large
	    	config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	    	super.openOptionsMenu();
	    	// recover original layout size
        	config.screenLayout = screenLayout;
	    } else super.openOptionsMenu();	    
	}
       
}
