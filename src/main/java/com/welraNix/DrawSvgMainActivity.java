/*
 * Builds a table of character tiles from charList and sizes the tiles to the screen, with an
 * optional ad banner. onResume uses 8 columns in landscape and 5 in portrait, and rebuilds the
 * table only when that count changes. It also reapplies a background when the stored style changes
 * or AppUtils.enabled is set. populateTable and createRow share nextIndex as their cursor into
 * charList, so rows must be built in order after it is reset.
 */
package com.welraNix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.util.ArrayList;

/**
 * Shows a grid of characters. Tapping one opens WelraNixActivity with that code point as "Key".
 */
public class DrawSvgMainActivity extends Activity {

	private AdView adView = null;

	private ArrayList<Integer> charList;
	private float textSize;

	/**
	 * Starts at 0, so the first onResume always finds a different column count and builds the
	 * table.
	 */
	private int columns = 0;

	/**
	 * Position in charList of the next tile to place; populateTable resets it and createRow
	 * advances it.
	 */
	private int nextIndex = 0;

	/**
	 * Starts at -1, so the first onResume applies a background unless the stored style is itself
	 * -1.
	 */
	private int lastBackgroundStyle = -1;

	private View.OnClickListener onTileClick = view -> openDrawing(view);

	/**
	 * With measure true the tile is only a sizing sample, so it gets no tag and no click listener.
	 */
	private View createCharView(Context context, int charIndx, boolean measure) {

		TextView newText = new TextView(context);
		newText.setText(Character.toString((char) charList.get(charIndx)
			.intValue()));
		newText.setTextSize(textSize);
		newText.setGravity(Gravity.CENTER);
		newText.setSingleLine(true);

		newText.setBackgroundResource(R.drawable.svg_bg);
		newText.setShadowLayer(2, 1f, 1f, Color.DKGRAY);

		AppUtils.applyTypeface(DrawSvgMainActivity.this, true, newText);

		if (!measure) {

			newText.setTag(charList.get(charIndx));
			newText.setOnClickListener(onTileClick);
		}

		return newText;
	}

	private TableRow createRow(Context context) {
		TableRow newRow = new TableRow(context);

		TableRow.LayoutParams params = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Margins shrink as the column count grows: 5 columns gives (8-5)/2 = 1, and 8 columns
		// gives 0, which is raised to 1.
		int pading = (8 - columns) / 2;
		if (pading < 1)
			pading = 1;

		params.setMargins(pading, pading, pading, pading);

		for (int i = 0; i < columns; i++) {
			View view = createCharView(newRow.getContext(), nextIndex, false);

			newRow.addView(view, params);
			nextIndex++;

			// Ends the row early once charList runs out, so the last row may hold fewer than
			// columns tiles.
			if (nextIndex >= charList.size()) {
				break;
			}
		}

		return newRow;
	}


	private void populateTable() {
		// One row more than the quotient leaves room for a partial last row. With 93 entries and 5
		// columns that is 19 rows, the last holding 3; the nextIndex check skips the spare row
		// when the list divides evenly.
		int numberOfRows = (charList.size() / columns) + 1;

		nextIndex = 0;

		TableLayout tableLayout =
				findViewById(R.id.MyTableLayout);

		// Clearing first makes a column change rebuild the table instead of appending rows to it.
		tableLayout.removeAllViews();

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < numberOfRows; i++) {

			if (nextIndex >= charList.size())
				break;

			TableRow newRow = createRow(tableLayout.getContext());

			tableLayout.addView(newRow, params);
		}
	}

	private void openDrawing(View view) {
		Intent intent = new Intent(DrawSvgMainActivity.this,
				WelraNixActivity.class);

		// The tag set in createCharView holds the code point, which the next activity reads back
		// as the int extra "Key".
		intent.putExtra("Key", ((Integer) view.getTag()).intValue());

		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_svgmain);

		// Goes full screen only when isOptionOne is false; the same check decides below whether an
		// ad is shown.
		if (!AppUtils.isOptionOne(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		charList = new ArrayList<>();
		// Adds the consecutive code points 12593 through 12686, then drops 12644, leaving 93
		// entries; passing an Integer to remove deletes that value, not the element at that index.
		for (int i = 12593; i <= 12686; i++) {
			charList.add(Integer.valueOf(i));
		}

		charList.remove(Integer.valueOf(12644));

		// ///////////////////////////////Admob
		// Layout///////////////////////////////////////
		try {
			LinearLayout linearLayoutAdmob = findViewById(R.id.linearLayoutAdmob);

			if (AppUtils.isOptionOne(this)) {
				linearLayoutAdmob.setVisibility(View.GONE);
			} else {

				// adView stays null when isOptionOne is true, and the lifecycle methods check for
				// null before touching it.
				adView = new AdView(this);
			}

			if (adView != null && linearLayoutAdmob != null) {

				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.SMART_BANNER);
				linearLayoutAdmob.addView(adView);

				AdRequest adRequest = new AdRequest.Builder().build();
				// Start loading the ad in the background.
				adView.loadAd(adRequest);

			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final int newColumns;
		if (metrics.widthPixels > metrics.heightPixels) {
			newColumns = 8;
		} else {
			newColumns = 5;
		}

		if (newColumns != columns) {

			try {
				// First guess is the column width divided by 2.5. A sample tile is then measured
				// and the size is scaled so its width fills 93% of the column. Example: 1000 px
				// wide with 5 columns gives 80; if the sample measures 250 px, 80 * 200 / 250 *
				// 0.93 = 59.52.
				textSize = (int) ((metrics.widthPixels / newColumns) / 2.5f);

				TextView tempText = (TextView) createCharView(this, 0, true);

				tempText.measure(metrics.widthPixels, metrics.heightPixels);
				int realTextWidth = tempText.getMeasuredWidth();

				float targetSize = metrics.widthPixels / newColumns;

				textSize = textSize * targetSize / realTextWidth * 0.93f;

			} catch (Exception ex) {

			}
			// If measuring throws, textSize keeps the last value it was given, and the table is
			// still rebuilt with the new column count.
			columns = newColumns;
			populateTable();
		}

		SharedPreferences prefs = AppUtils.getPrefs(this);

		int currentBackgroundStyle = prefs.getInt("background_style",
				0);

		// A redraw is also forced when AppUtils.enabled is set; the flag is cleared below, so it
		// causes one redraw only.
		if (lastBackgroundStyle == currentBackgroundStyle
				&& !AppUtils.enabled) {
			// If the background style is the same then do nothing

		} else {
			// Else in case the background style has changed then apply the new
			// one
			AppUtils.enabled = false;
			lastBackgroundStyle = currentBackgroundStyle;

			int[] backGrounds = { R.drawable.def_bg1,
					R.drawable.def_bg4, R.drawable.def_bg5 };

			View backGroundImage = findViewById(R.id.maincontainer);
			AppUtils.applyRandomBackground(this, backGroundImage,
					backGrounds, metrics.widthPixels, metrics.heightPixels);

		}

	}

}
