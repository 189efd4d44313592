/*
 * Lets the user trace the character passed as the int extra "Key" over a GlyphView that shows it
 * as a guide. onCreate places the view and a control strip side by side in landscape, or stacked
 * in portrait. The strip holds a color swatch showing the character, a clear button and a speak
 * button. onTouch turns touches on the GlyphView into smoothed path segments and commits a stroke
 * on release. Speech uses SpeakTask when the network was available and the preference allows, and
 * otherwise uses TextToSpeech once onInit has marked it ready.
 */
package com.welraNix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.wordbook.AppState;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;

import java.util.Locale;

public class WelraNixActivity extends Activity implements
		View.OnTouchListener, TextToSpeech.OnInitListener {

	private AdView adView = null;

	private GlyphView canvas;

	/**
	 * Last accepted touch point; ACTION_MOVE uses it as the curve's control point and measures the
	 * 4 px threshold from it.
	 */
	private float lastX, lastY;

	private TextToSpeech tts = null;
	/**
	 * Holds network availability as it was at creation, while webSpeakEnabled holds the
	 * "UseWebSpeak" preference; SpeakTask is used only when both are true.
	 */
	private boolean useWebSpeak = false;

	private boolean webSpeakEnabled = true;

	/**
	 * Committed strokes keep their own copy of the paint, so a new color changes only the drawing
	 * done after it.
	 */
	private void applyColor(View view, int color) {
		((TextView) view).setTextColor(color);
		canvas.paint.setColor(color);

		SharedPreferences.Editor prefs = AppUtils
				.getPrefsEditor(WelraNixActivity.this);
		prefs.putInt("SvgDrawColor", color);
		// apply() writes in the background; onCreate reads "SvgDrawColor" back on the next launch.
		prefs.apply();
	}

	private void pickColor(final View view) {
		// The picker opens on the current paint color and passes the chosen color to applyColor.
		final int initialColor = canvas.paint.getColor();
		AppUtils.showColorPicker(this, initialColor, color -> applyColor(view, color));
	}

	private void clearDrawing(final View view) {
		canvas.clear();
	}

	private void speakChar(int value, final View view) {

		if (useWebSpeak && webSpeakEnabled) {
			SpeakTask speakTask = new SpeakTask(this, 4,
					Character.toString((char) value), true, null);
			speakTask.execute();

		} else {
			// ttsReady is set in onInit, so a tap before the engine answers, or after Korean was
			// rejected, shows the error toast.
			if (AppState.getInstance().ttsReady && tts != null) {
				// QUEUE_FLUSH drops any speech still playing, so repeated taps don't pile up.
				tts.speak(Character.toString((char) value),
						TextToSpeech.QUEUE_FLUSH, null);
			} else {
				Toast.makeText(WelraNixActivity.this,
						R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.svg_activity);

		if (!AppUtils.isOptionOne(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Falls back to 0 when the activity is started without the extra.
		int currentCharKey = getIntent().getIntExtra("Key", 0);

		LinearLayout myLinearLayout = findViewById(
				R.id.MyLinearLayout);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// Landscape puts the canvas and the controls side by side; otherwise the layout keeps its
		// own orientation.
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			myLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}

		canvas = new GlyphView(myLinearLayout.getContext(), null);

		// The character is set before the view is added and sized, because GlyphView measures the
		// glyph in onSizeChanged.
		canvas.setChar((char) currentCharKey);
		canvas.setOnTouchListener(this);
		LinearLayout.LayoutParams params;
		// Zero size along the layout's axis with weight 1 makes the canvas take all the space the
		// control strip leaves.
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
		}
		params.weight = 1.0f;

		myLinearLayout.addView(canvas, params);

		LinearLayout controlsLayout = new LinearLayout(
				myLinearLayout.getContext());

		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			controlsLayout.setOrientation(LinearLayout.VERTICAL);

			controlsLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			controlsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 20, 0, 20);
		} else {
			controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
			controlsLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			controlsLayout.setGravity(Gravity.CENTER_VERTICAL);
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(20, 0, 20, 0);
		}

		SharedPreferences prefs = AppUtils.getPrefs(WelraNixActivity.this);
		// Red is used until applyColor saves a choice.
		int savedColor = prefs
				.getInt("SvgDrawColor", (int) 0xffff0000); // Red Default
		canvas.paint.setColor(savedColor);

		TextView colorTextView = new TextView(controlsLayout.getContext());

		colorTextView.setText(Character.toString((char) currentCharKey));

		colorTextView.setTextColor(canvas.paint.getColor());
		colorTextView
				.setBackgroundResource(R.drawable.svg_bg);
		colorTextView.setTextSize(Math.min(displayMetrics.widthPixels,
				displayMetrics.heightPixels) / 15f);

		AppUtils.applyTypeface(this, false, colorTextView);

		colorTextView.setOnClickListener(view -> pickColor(view));

		controlsLayout.addView(colorTextView, params);

		ImageView clearImageView = new ImageView(controlsLayout.getContext());
		clearImageView.setImageResource(R.drawable.svg_clear);
		clearImageView.setOnClickListener(view -> clearDrawing(view));
		controlsLayout.addView(clearImageView, params);

		// This activity's onInit is called back later and updates AppState.ttsReady then.
		tts = new TextToSpeech(getApplicationContext(), this);
		webSpeakEnabled = prefs.getBoolean("UseWebSpeak", true);
		useWebSpeak = AppUtils.isNetworkAvailable(this);
		ImageView speakImageView = new ImageView(controlsLayout.getContext());
		speakImageView.setImageResource(R.drawable.svg_speak);
		speakImageView
				.setOnClickListener(view -> speakChar(currentCharKey, view));
		controlsLayout.addView(speakImageView, params);

		myLinearLayout.addView(controlsLayout);

		// ///////////////////////////////Admob
		// Layout///////////////////////////////////////
		try {
			LinearLayout linearLayoutAdmob =
					findViewById(R.id.linearLayoutAdmob);

			if (AppUtils.isOptionOne(this)) {
				linearLayoutAdmob.setVisibility(View.GONE);
			} else {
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

		// Clearing the reference makes a late onInit see null and skip setLanguage.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS && tts != null) {
				int result = tts.setLanguage(Locale.KOREAN);

				// Ready unless the Korean data is missing or the language is unsupported; every
				// other result counts as ready.
				AppState.getInstance().ttsReady = !(result == TextToSpeech.LANG_MISSING_DATA ||
					result == TextToSpeech.LANG_NOT_SUPPORTED);

			} else {
				AppState.getInstance().ttsReady = false;
			}
		} catch (Exception ex) {

		}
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
	}

	/** Handle the touch event for the canvas view. **/
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();
		/* Branch on the type of touch event. **/
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			canvas.currentPath.moveTo(eventX, eventY);
			lastX = eventX;
			lastY = eventY;
			canvas.invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// commitPath stores currentPath as a stroke with a copy of the current paint and
			// starts a fresh path.
			canvas.commitPath();
			return true;
		case MotionEvent.ACTION_MOVE:
			final float dX = Math.abs(eventX - lastX);
			final float dY = Math.abs(eventY - lastY);
			// Moves under 4 px on both axes add nothing but still redraw. Each accepted move adds
			// a quadratic curve with the previous point as control and the midpoint as end, which
			// smooths the line. Example: last point (0,0) and event (10,0) add quadTo(0,0, 5,0).
			if (dX >= 4 || dY >= 4) {
				canvas.currentPath.quadTo(lastX, lastY, (eventX + lastX) * .5f,
						(eventY + lastY) * .5f);
				lastX = eventX;
				lastY = eventY;
			}
			canvas.invalidate();
			return true;
		default:
			return false;
		}
	}
}
