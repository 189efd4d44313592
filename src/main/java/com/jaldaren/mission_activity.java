/*
 * Shows a grid of face-down tiles as a reward screen: the player taps one tile, its hidden value
 * is added to the WordBook score, and the mission is marked done in shared preferences. onCreate
 * reads the mission title and value settings from the intent. It then either builds the grid at
 * once or, for the everyday mission with words to review, first starts test_activity and builds
 * the grid in onResume once the test returns. shuffleValues fills tileValues, which
 * TileClickListener reads by the column and row decoded from each button's id. applyOrientation
 * recreates the banner ad on each start and orientation change.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class mission_activity extends Activity {
    private AdView   adView = null;
    /**
     * Grid size; 7 rows by 4 columns gives 28 tiles, an even count, so neither createRow nor
     * shuffleValues leaves a cell out.
     */
    private int      rowCount = 7;
    private int      columnCount = 4;
    private float    fontSize = 3;
    private String   missionTitle = null;
    /**
     * Set from intent extras in onCreate; shuffleValues turns them into the tile values.
     */
    private int      startValue = 0;
    private int      stepValue = 0;
    private int      special1Value = 0;
    private int      special2Value = 0;
    /**
     * testStarted is true while the everyday mission's test_activity runs instead of the grid;
     * resumedOnce tells the first onResume after onCreate apart from the one after that test
     * returns.
     */
    private boolean  testStarted = false;
    private boolean  resumedOnce = false;

    private TableLayout tableLayout;
    /**
     * Indexed [column][row], matching the x and y encoded in each tile button's id.
     */
    private int tileValues[][];
    private TileClickListener tileClickListener;
    /**
     * Set by the first tile click and never cleared in this class, so only one tile can be picked
     * per activity instance.
     */
    private boolean tileClickLocked = false;

    /**
     * Handles a click on a tile.
     */
    class TileClickListener implements View.OnClickListener {
        /**
         * Shows the values of all tiles except the given one and disables further clicks.
         *
         * @param exceptTile
         *           The tile that was already revealed.
         */
        private void resetOtherTiles(Button exceptTile) {
            // Runs 300 ms after a reveal. It shows every other tile's value at the normal size
            // without the highlight color, and removes the listener from every button, the picked
            // one included.
            for (int y = 0; y < rowCount; y++) {
                TableRow row = (TableRow) tableLayout.getChildAt(y);

                for (int x = 0; x < columnCount; x++) {
                    Button button = (Button) row.getChildAt(x);
                    if (button != null) {
                        if (button != exceptTile) {
                            button.setBackgroundResource(R.drawable.widget_bg);
                            button.setText(String.valueOf(tileValues[x][y]));
                            button.setTextSize(fontSize);
                        }
                    }
                    button.setOnClickListener(null);
                }
            }
        }

        /**
         * Reveals the clicked tile, adds its value to the score and marks the mission as done.
         *
         * @param button
         *           The tile that was clicked.
         */
        @SuppressLint("NewApi")
        private void revealTile(final Button button, final int x, final int y) {
            // The picked tile is drawn 2 sizes larger and in dark red so it stands out from the
            // tiles revealed afterwards.
            button.setBackgroundResource(R.drawable.widget_bg);
            button.setText(String.valueOf(tileValues[x][y]));
            button.setTextSize(fontSize + 2);
            button.setTextColor(Color.rgb(127, 13, 13));
            // The picked value is the reward; e.g. with the default extras, the tile holding
            // special2 adds 60 score units.
            WordBook.getInstance().addScoreUnits(tileValues[x][y]);
            TextView scoreTV = (TextView) findViewById(R.id.tvScore);
            scoreTV.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
            // Mission bookkeeping. The everyday mission stores the completion time, and a festival
            // mission stores a flag for the current day. Any other title is removed from the set
            // of missions still to be finished.
            SharedPreferences prefs = AppUtils.getPrefs(getApplicationContext());
            if (prefs != null) {
                boolean cleanSharedPref = true;
                if (missionTitle.equals(getString(R.string.mission_geteveryday))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("mission_everyday", System.currentTimeMillis());
                    editor.apply();
                    cleanSharedPref = false;
                } else if (missionTitle.startsWith(getString(R.string.mission_festival1))) {
                    Date date = new Date(System.currentTimeMillis());
                    // Month and day are unpadded; Locale.US keeps ASCII digits in the key whatever
                    // the device language.
                    String dateString = new SimpleDateFormat("yyyy_M_d", Locale.US).format(date);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("mission_festival_"+dateString, true);
                    editor.apply();
                    cleanSharedPref = false;
                }
                if (cleanSharedPref) {
                    // getStringSet exists only from Honeycomb on, so older devices skip this step.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                        // Copied into a new HashSet because the set returned by getStringSet must
                        // not be modified in place.
                        Set<String> finishSet = new HashSet<String>(prefs.getStringSet("mission_finish_learn", new HashSet<String>()));
                        if (finishSet.remove(missionTitle)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // An emptied set removes the key rather than storing an empty set.
                            if (finishSet.size() != 0) {
                                editor.putStringSet("mission_finish_learn", finishSet);
                            } else {
                                editor.remove("mission_finish_learn");
                            }
                            editor.apply();
                        }
                    }
                }
            }
            // The Handler is created on the UI thread during the click, so the delayed reveal runs
            // there too; the delay lets the picked tile show alone first.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetOtherTiles(button);
                }
            }, 300);
        }

        /**
         * Handles a click on a tile.
         *
         * @param view
         *           The view object that was clicked.
         */
        @Override
        public void onClick(final View view) {
            // Locked before revealing, so any further tap is ignored, including one during the 300
            // ms delay.
            if (tileClickLocked) {
                return;
            }
            tileClickLocked = true;
            /*
             The tile's coordinates are encoded in its id.
            */
            int id = view.getId();
            // Reverses createTile's x * 100 + y; e.g. id 205 gives x = 2, y = 5. This holds while
            // rowCount stays below 100.
            int x = id / 100;
            int y = id % 100;

            revealTile((Button) view, x, y);
        }
    }

    /**
     * Builds a face-down tile: hidden background, no text, and an id encoding its column and row.
     * setTransformationMethod(null) drops the button's default all-caps transformation.
     */
    private View createTile(int x, int y) {
        Button button = new Button(tableLayout.getContext());

        button.setBackgroundResource(R.drawable.widgetbk_bg);
        button.setId(x * 100 + y);
        button.setOnClickListener(tileClickListener);
        button.setTextSize(fontSize);
        button.setTransformationMethod(null);
        AppUtils.applyTypeface(this, false, button);
        return button;
    }

    private TableRow createRow(int y) {
        TableRow row = new TableRow(tableLayout.getContext());

        row.setHorizontalGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives every tile an equal share of the row width.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
        for (int x = 0; x < columnCount; x++) {
            // When rows × columns is odd, the last cell of the last row gets no tile, so the
            // number of tiles stays even; shuffleValues skips the same cell.
            if (!((y + 1) == rowCount && (x + 1) == columnCount && ((rowCount * columnCount) % 2) == 1)) {
                View tile = createTile(x, y);
                row.addView(tile, params);
            }
        }

        return row;
    }

    /**
     * Must run after setContentView. It removes any previous rows and reallocates tileValues, so a
     * grid built again from onResume gets fresh random values.
     */
    private void buildGrid() {
        tileClickListener = new TileClickListener();

        tableLayout = (TableLayout) findViewById(R.id.MyTableLayout);
        tileValues = new int[columnCount][rowCount];
        tableLayout.removeAllViews();
        /*
         Add one TableRow of tiles for each row of the grid.
        */
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        for (int y = 0; y < rowCount; y++) {
            tableLayout.addView(createRow(y), params);
        }

        shuffleValues();
    }

    private void onBackClicked(View widget) {
        finish();
    }

    private void shuffleValues() {
        try {
            // Any exception is swallowed, leaving whatever values were set up to that point.
            Random rand = new Random();
            /*
             Fill the tiles with startValue, startValue + stepValue, ... column by column.
            */
            int field = startValue;
            for (int x = 0; x < columnCount; x++) {
                for (int y = 0; y < rowCount; y++) {
                    // With the default extras (start 5, step 1) and 4 columns of 7, column 0 gets
                    // 5 to 11 and column 3 gets 26 to 32. Cells [0][0] and [0][1], holding 5 and
                    // 6, are then overwritten with 50 and 60.
                    tileValues[x][y] = field;
                    field += stepValue;
                }
            }
            /*
             The first two tiles hold the special values.
             */
            tileValues[0][0] = special1Value;
            tileValues[0][1] = special2Value;
            /*
             Swap every tile with a randomly chosen one. The cell left out of a grid
             with an odd number of cells never takes part in a swap.
            */
            for (int x = 0; x < columnCount; x++) {
                for (int y = 0; y < rowCount; y++) {
                    // Each cell swaps with a randomly chosen cell, which may be one already
                    // visited, so a value can move several times.
                    int newX = rand.nextInt(columnCount);
                    int newY = rand.nextInt(rowCount);
                    // Drawing the cell itself means no swap for that cell.
                    if (x != newX || y != newY)  {
                        boolean valid = true;
                        if ((x+1) == columnCount && (y+1) == rowCount && (rowCount * columnCount)%2 == 1) {
                            valid = false;
                        }
                        if ((newX+1) == columnCount && (newY+1) == rowCount && (rowCount * columnCount)%2 == 1) {
                            valid = false;
                        }
                        if (valid) {
                            int temp = tileValues[x][y];
                            tileValues[x][y] = tileValues[newX][newY];
                            tileValues[newX][newY] = temp;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from onStart and onConfigurationChanged; lays out the title bar for the orientation,
     * then rebuilds the ad.
     */
    private void applyOrientation(int newOrientation) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Configuration.ORIENTATION_LANDSCAPE == newOrientation) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == newOrientation) {
            LinearLayout ll = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
            ll.setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
        // Exceptions in ad setup are ignored, so they can't stop the screen from starting.
        try {
            // With no network the whole block is skipped and an existing ad stays in place.
            if (AppUtils.isNetworkAvailable(this)) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
                // Any previous ad is detached and destroyed before a new one is made, so each call
                // leaves at most one AdView.
                if (adView != null) {
                    if (layout != null) {
                        layout.removeView(adView);
                    }
                    adView.removeAllViews();
                    adView.destroy();
                    adView = null;
                }
                // When AppUtils.isOptionOne is true, the ad area is hidden and no ad is created.
                if (AppUtils.isOptionOne(this)) {
                    layout.setVisibility(View.GONE);
                } else if (AppUtils.isNetworkAvailable(this)) {
                    adView = new AdView(this);
                }
                if (adView != null && layout != null) {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.SMART_BANNER);
                    layout.addView(adView);
                    AdRequest ar = new AdRequest.Builder().build();

                    adView.loadAd(ar);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = newConfig.orientation;
        // Other orientation values, such as undefined, are ignored.
        if (Configuration.ORIENTATION_LANDSCAPE == currentOrientation ||
                Configuration.ORIENTATION_PORTRAIT == currentOrientation) {
            applyOrientation(currentOrientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.memory_test);
        if (!AppUtils.isOptionOne(this)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WordBook wb  = WordBook.getInstance();
        wb.init(this, null);

        missionTitle = getIntent().getStringExtra("title");
        // Defaults when extras are missing: start 5, step 1, special values 50 and 60.
        startValue = getIntent().getIntExtra("startval", 5);
        stepValue = getIntent().getIntExtra("step", 1);
        special1Value = getIntent().getIntExtra("special1", 50);
        special2Value = getIntent().getIntExtra("special2", 60);

        ImageView ivBackView = (ImageView) findViewById(R.id.ivBack2Main);
        ivBackView.setOnClickListener( (View view) -> {
            onBackClicked(view); } );

        TextView tvTestTitle = (TextView) findViewById(R.id.tvTestTitle);
        tvTestTitle.setText(missionTitle);
        // The memory_test layout also carries quiz widgets; the counters, timer and menu are
        // hidden here.
        findViewById(R.id.ivHint).setVisibility(View.GONE);
        findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
        findViewById(R.id.tvCorrect).setVisibility(View.GONE);
        findViewById(R.id.tvAcross).setVisibility(View.GONE);
        findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
        findViewById(R.id.ivCorrect).setVisibility(View.GONE);
        findViewById(R.id.ivAcross).setVisibility(View.GONE);
        findViewById(R.id.ivChronometer).setVisibility(View.GONE);
        findViewById(R.id.crChronometer).setVisibility(View.GONE);
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
        View v = findViewById(R.id.ttb_second_frame);
        if (v != null) v.setVisibility(View.GONE);
        View ivMenu = findViewById(R.id.ivMenu);
        if (ivMenu != null) {
            ivMenu.setVisibility(View.GONE);
        }
        resumedOnce = false;
        testStarted = false;
        // Everyday mission: reload the words and switch to the eMinusScoreWord list mode. If no
        // quiz is running and there are words, a single test run in test_activity comes first and
        // the grid waits for onResume.
        if (missionTitle.equals(getString(R.string.mission_geteveryday))) {
            AppState.getInstance().loadWords();
            AppState.getInstance().clearSession();
            AppState.getInstance().setListMode(AppState.ListMode.eMinusScoreWord);
            if (!AppState.getInstance().isQuizRunning()) {
                AppState.getInstance().setStartTime(System.currentTimeMillis());
                if (!AppState.getInstance().isEmpty()) {
                    SharedPreferences prefs = AppUtils.getPrefs(this);
                    if (prefs != null) {
                        int testTimeLimit = prefs.getInt("test_timelimit", 200);
                        // (limit + 1) × 1000, e.g. the default 200 gives 201000.
                        AppState.getInstance().setRemainingTime((testTimeLimit+1)*1000);
                    }
                    Intent mostIntent = new Intent(this, test_activity.class);
                    mostIntent.putExtra("mission_one_test", true);
                    AppUtils.testCount = 1;
                    startActivity(mostIntent);
                    testStarted = true;
                }
            }
        }
        // If no test was started, the grid is built right away.
        if (!testStarted) {
            buildGrid();
        }
    }

    @Override
    public void onDestroy() {
        WordBook wb  = WordBook.getInstance();
        // Persists the score units added by revealTile.
        wb.saveScoreRecord();
        // The ad is detached from its layout before it is destroyed.
        if (adView != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (layout != null) {
                layout.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // The first onResume after onCreate only sets resumedOnce, so reaching here means
        // test_activity has returned. At least one correct answer builds the grid as the reward.
        // Otherwise, for the everyday mission, the timestamp is stored anyway and the activity
        // closes without a grid.
        if (testStarted && resumedOnce) {
            if (AppState.getInstance().correctCount > 0) {
                // Cleared so later resumes don't rebuild the grid.
                testStarted = false;
                buildGrid();
                return;
            } else if (missionTitle.equals(getString(R.string.mission_geteveryday))) {
                SharedPreferences prefs = AppUtils.getPrefs(this);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("mission_everyday", System.currentTimeMillis());
                    editor.apply();
                }
            }
            finish();
        }
        resumedOnce = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad and title-bar layout are refreshed on every start, not just at creation.
        int currentOrientation = this.getResources().getConfiguration().orientation;
        applyOrientation(currentOrientation);
        SharedPreferences prefs = AppUtils.getPrefs(this);
        if (prefs != null) {
            // Read here, after onCreate, so tiles built in onCreate start with the field's initial
            // 3. They carry no text until revealTile or resetOtherTiles sets the size again.
            fontSize = (float)prefs.getInt("font_size", AppUtils.textSize);
            AppState.getInstance().userPriority = prefs.getBoolean("user_priority", true);
        }
        TextView tv = (TextView) findViewById(R.id.tvScore);
        // Refreshed on every start, so returning to this screen shows the current total.
        tv.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
        AppUtils.applyTypeface(this, false, tv);
    }
}
