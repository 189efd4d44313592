package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class edit_history_activity extends Activity
 {	
	private AdView				adView = null;
	private float				fontSize=3;
	private Typeface			typeface=null;
	
	private HistoryAdapter		adapter=null;
	private ActionPopupMenu      popupMenu = null;

	private boolean openSettings(int itemId)
	{
		switch (itemId)
		{
			// Id 0 is the only item added in showMenu, and it opens the settings screen.
			case 0: startActivity(new Intent(this, SettingActivity.class));
				return true;
		}
		return false;
	}

	private boolean showMenu(View button)
	{
		// A second popup is not built while one is still on screen.
		if (popupMenu != null && popupMenu.isShowing())return true;
		popupMenu = new ActionPopupMenu(this, 1);
		popupMenu.setOnItemClickListener((popupMenu, itemId) -> onPopupItemSelected(popupMenu, itemId));

		popupMenu.addItem(0, 0, 0, getString(R.string.setting));
		popupMenu.showAt(button);
		popupMenu.setAnimationStyle(4);

		return true;
	}

	private void onPopupItemSelected(ActionPopupMenu popupMenu, int itemId)
	{
		openSettings(itemId);
	}

	private void onBackClicked(View v)
	{
		finish();
	}

	private void onSelectAllChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(adapter!=null)adapter.setAllChecked(isChecked);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The default result is cancelled and carries back the launching intent unless something
		// later overrides it.
		setResult(RESULT_CANCELED,getIntent());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(this);
		setContentView(R.layout.edit_history);
		if(!AppUtils.isOptionOne(this))this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );//全螢幕顯示
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//進入 Activity 時不要自動開啟虛擬鍵盤
		WordBook.getInstance().registerActivity(this,null);

		SharedPreferences pref=AppUtils.getPrefs(this);
		if(pref!=null)
		{
			fontSize = (float)pref.getInt("font_size", AppUtils.defaultPadding);
			typeface=AppUtils.getCustomTypeface(getApplicationContext());//取得使用者指定的字體檔
		}
		TextView ItemTitle = (TextView)this.findViewById(R.id.ItemTitle);ItemTitle.setText(R.string.clear_selwrongrec);

		ImageView ivBack2Main = (ImageView)this.findViewById(R.id.ivBack2Main);
		ivBack2Main.setOnClickListener((v)->{onBackClicked(v);});
       
		CheckBox btnSelectAll = (CheckBox)this.findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnCheckedChangeListener((buttonView, isChecked)->onSelectAllChanged(buttonView,isChecked));

		final ListView list = (ListView)this.findViewById(R.id.list6);
		list.setFastScrollEnabled(true);//設定快速拉幕軸
		list.setAdapter(adapter = new HistoryAdapter(this,AppState.getInstance().getHistoryList()));
		
		// Any failure while setting up the ad is ignored, so the list still works without it.
		try  
		{
			final LinearLayout AdMobLayout = (LinearLayout)this.findViewById(R.id.linearLayoutAdmob8);
			// With option one set, no AdView is created, so the pause, resume and destroy calls on
			// it are skipped.
			if(AppUtils.isOptionOne(this))AdMobLayout.setVisibility(View.GONE);
			else adView = new AdView(this);
			if(adView!=null && AdMobLayout!=null)
			{
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.SMART_BANNER);
				AdMobLayout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
		catch(Exception ignored){}
	}

	@Override
	public void onDestroy()
	{
		// The ad view is released before the activity is torn down, and the field is cleared so it
		// is not used again.
		if(adView!=null){adView.destroy();adView=null;}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	} 
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
        if(keyCode==KeyEvent.KEYCODE_MENU)
		{
        	showMenu(null);
		    return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause()
	{
		if(adView!=null)adView.pause();
		super.onPause();
	}

    @SuppressLint("NewApi")
	@Override 
	public void onResume()
	{
		super.onResume();
		if(adView!=null)adView.resume();
		WordBook.getInstance().setContext(this);
		SharedPreferences pref=AppUtils.getPrefs(this);
		// The font size is read again on each resume, so a change made in Settings shows once the
		// list is redrawn below.
		fontSize=(float)pref.getInt("font_size", AppUtils.defaultPadding);
		if(adapter!=null)adapter.notifyDataSetChanged();
		try
		{
		    View mainframe = this.findViewById(R.id.drivecontainer);
		    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFFFDB9D, 0xFFC6F89A});
		    gd.setCornerRadius(0f);
			
		    // 將漸層設為容器背景
		    if(android.os.Build.VERSION.SDK_INT >= 16)mainframe.setBackground(gd);//for Android 4.1 and above,setBackground()
		    else mainframe.setBackgroundDrawable(gd);//for older versions
		}
		catch(Exception ignored){}
	}

	@Override 
	public void onStop()
	{
		// The score record is saved each time the screen leaves view, so edits made here are kept.
		WordBook.getInstance().saveScoreRecord();
		super.onStop();
	}
	
	public class HistoryAdapter extends BaseAdapter
	{
		private int rowColors[] = new int[] {0xFFFFFFFF, 0xE0F7F7E3};
		private LayoutInflater inflater;
		private ViewHolder holder;
		private List<Map<String,String>> items;

		// 將顯示資料綁定至ListView元件
		public HistoryAdapter(Context context, List<Map<String,String>> list) 
		{
			inflater = LayoutInflater.from(context);
			items = list;
		}

		@Override
		public int getCount()
		{
			if(items==null)return 0; else return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			// An out-of-range position or a missing list gives null, and getItemMap callers then
			// do nothing.
			if(items==null || position<0 || position>=items.size())return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent)
		{
			if (row == null)
			{
				row = inflater.inflate(R.layout.edit_history_row, parent, false);
				holder = new ViewHolder();
				holder.texts = (LinearLayout)row.findViewById(R.id.ItemTexts);
				holder.nameView = (TextView)row.findViewById(R.id.ItemName);
				holder.infoView = (TextView)row.findViewById(R.id.ItemInfo);
				holder.checkBox = (CheckBox)row.findViewById(R.id.ItemCheckBox);
				row.setTag(holder);
			}
			else holder = (ViewHolder)row.getTag();
			
			// With no list, the inflated row is returned blank.
			if(items==null)return row;
			
			// Items must be HashMap instances, because this cast and getItemMap both rely on it.
			final HashMap<String,String> map = (HashMap<String,String>)items.get(position);
			if(map!=null)
			{
				String name = map.get("Kr");
				String info = map.get("Ch");
				
				holder.nameView.setText(toSpanned(name));
				holder.infoView.setText(toSpanned(info));
				holder.nameView.setVisibility(View.VISIBLE);//預設就不要隱藏要顯示內容
				holder.infoView.setVisibility(View.VISIBLE);
				
				// The Korean line is drawn 2 units larger than the Chinese line; with fontSize 3
				// they are 5 and 3.
				holder.nameView.setTextSize(fontSize+2);
				holder.infoView.setTextSize(fontSize);;
				if (typeface!=null)
				{
					holder.nameView.setTypeface(typeface);
		            holder.infoView.setTypeface(typeface);
				}
				
				holder.texts.setOnClickListener(new RowClickListener(position));
				
				if(holder.checkBox != null)
                {
					// Recycled rows keep the listener bound to their old position, so it is
					// cleared before setChecked; otherwise restoring the state would flip the "Ne"
					// flag of a different item.
					holder.checkBox.setOnCheckedChangeListener(null);
                    // A row counts as checked only while its map lacks the "Ne" key; unchecking
                    // stores "Ne"="1" and checking removes it, so the flag lives in the shared
                    // item maps, not in the view.
                    holder.checkBox.setChecked(!map.containsKey("Ne"));// 存在即忽略
                } 
                holder.checkBox.setOnCheckedChangeListener((t, c)->onItemCheckedChanged(position,t,c));
			}
			// Rows alternate colours by position; for example, position 4 takes rowColors[0] and
			// position 5 takes rowColors[1].
			row.setBackgroundColor(rowColors[position % rowColors.length]);
			return row;
		}
		
		private void onItemCheckedChanged(int position, CompoundButton t, boolean c)
		{
			final HashMap<String, String> mapping = getItemMap(position);
			if(mapping == null)return;// 防呆

			if(c)mapping.remove("Ne");
			else mapping.put("Ne","1");
		}

		class RowClickListener implements View.OnClickListener
		{
			private int pos;
            RowClickListener(int position)
            {
                pos = position;
            }

            @Override
            public void onClick(View v)
            {
                HashMap<String,String> map = getItemMap(pos);
             	if(map!=null)
             	{
            		if(map.containsKey("Ne"))map.remove("Ne");
            		else map.put("Ne","1");    		
            		// The map is changed directly, so the list is redrawn to move the checkbox to
            		// the new state.
            		HistoryAdapter.this.notifyDataSetChanged();
             	}
            }
        }


		private class ViewHolder
		{
			LinearLayout texts;
			TextView nameView;
			TextView infoView;
			CheckBox checkBox;
		}
		protected HashMap<String,String> getItemMap(int position)
		{
        		return (HashMap<String,String>)this.getItem(position);
		}

		private Spanned toSpanned(String html)
		{
			// Android N and above need the flag argument, while older versions only have the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
			return Html.fromHtml(html);
		}

		public void setAllChecked(boolean isChecked)
		{
			// Edits go straight into the maps of the list given to the constructor, so every
			// caller holding that list sees the new "Ne" flags.
			for(Map<String,String> map : items)
			{
				if(map!=null)
				{
					if(isChecked)map.remove("Ne");
					else map.put("Ne","1");
				}
			}
			this.notifyDataSetChanged();
		}
	}
}
