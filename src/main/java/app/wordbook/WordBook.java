/*
 * Keeps one shared in-memory word list, fills it from a user dictionary file or a packaged one,
 * and lays wordbook picks, marks, scores, dates and flags over it before writing them back to
 * record files. A caller gets the instance through getInstance and calls init, which loads the
 * dictionary (in the background when a callback is given). loadScoreRecord then merges stored
 * scores into each word map by its numeric ID, and loadUserData merges added words by key. Answers
 * reach the maps through applyScore, which also feeds a running total held in two counters and
 * capped by a level. Saving runs through saveScoreRecord, saveMarks and the AsyncTask subclasses,
 * which pack each score and its MM/dd date into one integer, and saveScoreRecord writes nothing
 * until mIsLoaded has been set by a load.
 */
package app.wordbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.SparseIntArray;

import com.my_folder.SyncHelper;
import com.valrivel.HistoryEntry;
import com.valrivel.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Process-wide holder of the word list and score state, reached through getInstance. Loaders are
 * inner classes that append to or edit mWordList directly, and the tasks read the same fields from
 * worker threads.
 */
public class WordBook {
	/**
	 * Static reference to the one instance. Because the instance holds a Context, the lint warning
	 * for a static Context is suppressed here.
	 */
	@SuppressLint("StaticFieldLeak")
	private static WordBook mInstance = null;
	/**
	 * Every asset, file, directory and preference lookup goes through this Context, including the
	 * lookups made on background threads. It is set by init or setContext, so init must run before
	 * any load or save.
	 */
	private Context mContext = null;
	/**
	 * One map per word. "ID" is a 1-based position number, "Kr" is the text before the separator
	 * and "Ch" the text after it. "So" holds a score string, "Da" an MM/dd date, "Ne" a
	 * wrong-answer flag and "Mk" a one-digit mark level. "Pk" starting with '1' means the word is
	 * in the current wordbook, "Lid" holds its order there, "USER" marks a word that was not in
	 * the base dictionary, and "UsI" holds a wordbook's own meaning.
	 */
	protected List<Map<String, String>> mWordList = null;
    /**
     * Size of the list right after DictionaryLoader finishes, before any wordbook adds words.
     */
    protected int mLoadCount = 0;

	/**
	 * History entries kept in memory. ScoreSaveTask writes them to the history file and
	 * loadScoreRecord reads them back.
	 */
	protected ArrayList<HistoryEntry> mHistory = null;
    /**
     * Caps the value getTotalScore reports. It is recomputed as total / 999 + 3, so a total of
     * 2100 gives level 5.
     */
    private int mMaxLevel = 3;
    /**
     * Number of words that have a score. applyScore raises it on a word's first answer and
     * loadScoreRecord raises it for each restored score.
     */
    public int mAnswerCount = 0;
    /**
     * Number of words whose stored score is negative. applyScore lowers it before re-adding a
     * negative result.
     */
    public int mWrongCount = 0;
    /**
     * Threshold loaded from preferences. Once a non-negative answer brings a word's score to this
     * value, applyScore drops the word's "Ne" flag.
     */
    public int mNegVal = 5;
    /**
     * Written to the score record. Loads only raise it, taking the larger of memory and file.
     */
    public int mHighScore = 0;
    /**
     * The total is kept as mTotalScore1 * 400 + mTotalScore2. For example, setTotalScore(1234)
     * stores 3 here and 34 below.
     */
    private int mTotalScore1 = 0;
    private int mTotalScore2 = 0;
    /**
     * Spending is tracked twice, times 3 here and times 7 in the next field. addSpend keeps the
     * two in step, and getSpendLimit checks that they still agree.
     */
    private int mAlreadyScore3 = 0;
    private int mAlreadyScore7 = 0;
    /**
     * Set whenever a mark changes. saveMarks writes the marks file only while this is true and
     * clears it after a successful write.
     */
    private boolean mMarkChanged = false;
    /**
     * Total recorded at the last score backup, so ScoreSaveTask can tell when another backup is
     * due.
     */
    private int mLastBackScore = 0;
    /**
     * Gate between loading and saving. loadScoreRecord sets it so it runs once, and
     * saveScoreRecord refuses to write until it is set.
     */
    private boolean mIsLoaded = false;
    /**
     * Dirty flag for scores. saveIfDirty saves only when it is set, and ScoreSaveTask clears it
     * when it starts.
     */
    boolean mIsScoreChanged = false;
	/**
	 * Name of the open wordbook without its extension, used as the base name of its ".rc" record.
	 * A load with the same name is skipped.
	 */
	private String mFileName = null;
	/**
	 * Absolute path of the open wordbook file. It is null for assets and imports, and saveWordbook
	 * falls back to it when no name is passed.
	 */
	private String mFullPath = null;
	/**
	 * Shared with EntryLoader as the running order number for picked words. WordbookSaveTask
	 * reuses it as the count of lines written.
	 */
	private int mCounter = 0;
    /**
     * Last date from formatToday in MM/dd form. applyScore stamps it into "Da".
     */
    public String mToday;

    /**
     * Class names allowed through openRecordStream. These are the collection, boxed-number and
     * String types the record writers serialize.
     */
    private static final Set<String> RECORD_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.ArrayList", "java.util.HashMap", "java.util.HashSet",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
            "java.lang.Boolean", "java.lang.String"));

	/**
	 * Notified once a background load or save has finished.
	 */
	public static interface Callback {
		public void onFinished();
	}

	/**
	 * A fresh instance is built when none exists or when reset(…, false) has nulled the word list,
	 * so callers never get an instance without a list.
	 */
	public static WordBook getInstance() {
		if (mInstance == null
				|| (mInstance != null && mInstance.mWordList == null))
			mInstance = new WordBook();
		return mInstance;
	}

	/**
	 * Creates empty lists only; nothing is read until init.
	 */
	protected WordBook() {
        mWordList = new ArrayList<Map<String, String>>();
        mHistory = new ArrayList<HistoryEntry>();
        new ScoreSaveTask();
        new WordbookSaveTask(null, null, null);
	}

	/* init: loads preferences, dictionary and score record */
	public void init(Context context, Callback callback) {
        // The Context is stored before the emptiness test, so a repeated init still updates it.
        mContext = context;
        // Loading only happens when the list is empty and a Context is present. Otherwise only the
        // callback runs.
        if (mWordList.size() == 0 && getContext() != null)
        {
            // Preferences are read only while both total counters are zero, so a score already in
            // memory is not replaced by stored values.
            if (mTotalScore1 == 0 && mTotalScore2 == 0)
            {
                SharedPreferences prefs;
                if ((prefs = AppUtils.getPrefs(mContext)) != null)
                {
                    mTotalScore1 = prefs.getInt("syncscore_total1", 0);
                    mTotalScore2 = prefs.getInt("syncscore_total2", 0);
                    // Level is derived from the stored total, e.g. 3 * 400 + 34 = 1234, and 1234 /
                    // 999 + 3 gives level 4.
                    mMaxLevel = (mTotalScore1 * 400 + mTotalScore2) / 999 + 3;
                    mAlreadyScore3 = prefs.getInt("syncscore_spend3", 0);
                    mAlreadyScore7 = prefs.getInt("syncscore_spend7", 0);
                    mNegVal = prefs.getInt("threshold_neg_val", 5);
                }
            }

            // Refreshes mToday before any score is loaded or answered.
            formatToday();

            // With a callback, the dictionary is read on a worker thread and loadAndNotify runs
            // afterwards on the UI thread. Without one, the load, score merge and sync all run on
            // the calling thread.
            if (callback != null)
                new LoadTask(() -> loadAndNotify(callback)).execute();
            else
            {
                // The constructor itself does all the loading into mWordList, so it must run
                // before loadScoreRecord, which matches scores to the IDs it assigns.
                new DictionaryLoader();
                loadScoreRecord();
                new SyncHelper().run();
            }
        }
        else
            if (callback != null)
                callback.onFinished();
	}

    /**
     * Produces a date such as "07/15" using the US locale. The score encoders read only its
     * digits, so this date becomes 715.
     */
    public String formatToday()
    {
        return mToday = new SimpleDateFormat("MM/dd", Locale.US).format(new Date());
    }

    /* loads the dictionary in background, then notifies the callback */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Run on the UI thread by onPostExecute once the background load ends.
         */
        Callback mCallback = null;

        public LoadTask(Callback callback) {
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Load errors are swallowed, so the callback still fires even when no dictionary could
            // be read.
            try {
                new DictionaryLoader();
            }
            catch (Exception ignored) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mCallback != null) mCallback.onFinished();
        }
    }
    /**
     * Runs on the UI thread after the background load. Scores are merged first so the sync and the
     * callback see a complete list.
     */
    private void loadAndNotify(Callback callback)
    {
        loadScoreRecord();
        new SyncHelper().run();
        callback.onFinished();
    }

    /**
     * Turns the two counters into one total and clamps it by level. The first case returns 44
     * whenever mTotalScore2 reaches 999, which addScoreUnits allows up to 1399. Example: counters
     * 10 and 0 give 4000; at level 7, 6993 is not below 4000, so 4000 is returned.
     */
    public int getTotalScore()
    {
        if (mTotalScore2 >= 999)
            return 44;

        int ret = mTotalScore1 * 400 + mTotalScore2;

        // Above the level's ceiling, the result drops to (level - 3) * 999, e.g. level 3 with 4000
        // gives 0. A negative result becomes 55.
        if (mMaxLevel * 999 < ret)
            if ((ret = (mMaxLevel - 3) * 999) < 0)
                ret = 55;

        return ret;
    }

    /**
     * Each 250 points of total gives one unit, minus what has been spent. For example, a total of
     * 1000 with 2 spent gives 4 - 2 = 2.
     */
    public int getRemainingQuota()
    {
        return getTotalScore() / 250 - getSpendLimit();
    }

    /**
     * Spending is read from both counters. When 3- and 7-multiples disagree, the limit equals the
     * full earned amount, which makes getRemainingQuota return 0.
     */
    public int getSpendLimit()
    {
        int iRet1 = mAlreadyScore3 / 3;
        int iRet2 = mAlreadyScore7 / 7;

        if (iRet1 == iRet2)
            return iRet1;
        return getTotalScore() / 250;
    }

    /**
     * Returns the live list itself, so caller edits are kept and are saved by the next score save.
     */
    public ArrayList<HistoryEntry> getHistory()
    {
        return mHistory;
    }

    /* keep only history entries younger than the given number of days */
    public void trimHistory(int days)
    {
        if (mHistory == null)
            return;

        // Built into a new list and swapped in, so nothing is removed from the list while
        // iterating it.
        ArrayList<HistoryEntry> kept = new ArrayList<HistoryEntry>(mHistory.size());

        if (days > 0)
        {
            for (HistoryEntry h : mHistory)
            {
                long age = System.currentTimeMillis() - h.getTimestamp();
                if (TimeUnit.MILLISECONDS.toDays(age) < days)
                    kept.add(h);
            }
        }

        mHistory = kept;
    }

	/* load dictionary from asset */
	public void loadAsset(String fileName) {
		// A null name is ignored, and the same name as the open wordbook returns early without
		// reloading.
		if (fileName == null)
			return;
		else {
			if (mFileName != null && mFileName.equals(fileName))
				return;
			mFileName = fileName;
			// Asset wordbooks have no file path, so saveWordbook with a null name has nothing to
			// write back to.
			mFullPath = null;
		}

		try {
			// Existing picks and their order are cleared and the order counter reset, so the
			// asset's lines become the only picked words, numbered from 1.
			clearFlags();
			mCounter = 0;
			InputStream istr = mContext.getResources().getAssets()
					.open(fileName);
			// The asset is gzip-compressed text. Unlike loadFile, no per-wordbook record is merged
			// afterwards.
			new EntryLoader(new GZIPInputStream(istr), null, false);
			istr.close();
		} catch (Exception ex) {
		}
	}

	/* load file by name */
	public void loadFileByName(File file) {
		if (file == null)
			return;

		// The name without its last extension becomes the wordbook name, e.g. "words.txt" becomes
		// "words" and "a.b.txt" becomes "a.b".
		String name = file.getName();
        int index = name.lastIndexOf('.');

        if (index != -1) {
            name = name.substring(0, index);
        }

		loadFile(file, name);
	}

	/* load user classification */
	public void loadNamedFile(String fileName) {
		if (fileName == null)
			return;

		// Looks the name up in the user classification directory without creating it, and uses the
		// full file name as the wordbook name.
		String path = AppUtils.getUserClassifyDir(mContext, false);
		if (path != null)
			loadFile(new File(path, fileName), fileName);
	}

	/* load file */
	private void loadFile(File file, String fileName) {
		// Reopening the same wordbook name is a no-op, so the list keeps its current picks.
		if (mFileName != null && mFileName.equals(fileName))
			return;
		mFileName = fileName;
		mFullPath = file.getAbsolutePath();
		try {
			clearFlags();
			mCounter = 0;

			// The name and path are recorded and picks cleared even when the file is missing,
			// leaving an empty wordbook open.
			if (file.exists()) {
				InputStream istr = new FileInputStream(file);
				new EntryLoader(istr, null, false);
				istr.close();
				// After the words are read, the wordbook's ".rc" record adds scores, flags and
				// marks for its added words.
				loadUserData(fileName);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes both the wordbook and its ".rc" score record. The open name is cleared only when the
	 * wordbook file itself existed.
	 */
	public void deleteFile(String fileName) {
		String path = AppUtils.getUserClassifyDir(mContext, true);
		if (path != null) {
			File file = new File(path, fileName);
			if (file.exists()) {
				file.delete();
				if (mFileName != null && mFileName.equals(fileName))
					mFileName = null;
			}

			file = new File(path, fileName + ".rc");
			if (file.exists())
				file.delete();
		}
	}

	/* get file name */
	public String getCurrentFile() {
		return mFileName;
	}

	/**
	 * After a load this is the number of picked lines. After a WordbookSaveTask it is the number
	 * of lines written.
	 */
	public int getIdCounter() {
		return mCounter;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Map<String, String>> getWordList() {
		return mWordList;
	}

    /**
     * Finds the word by "ID" in the list and updates both the list map and the caller's map. Each
     * answer is also added to the running total through addScoreUnits, negative ones included.
     */
    public void applyScore(Map<String, String> item, int score, boolean limit)
    {
        if (item == null) return;
        // The limit applies only to wrong answers: with it, a negative answer can never leave the
        // score above 0.
        int iScore = 0, iLimit = limit && score < 0 ? 1 : 0;
        String idVal = item.get("ID");

        for (Map<String, String> e : mWordList)
        {
            String sTmp = e.get("ID");
            if (sTmp != null && sTmp.equals(idVal))
            {
                addScoreUnits(score);

                if (e.containsKey("So"))
                {
                    // An existing negative score is uncounted first. For example, a stored -2 with
                    // score -1 decrements then increments mWrongCount, leaving it unchanged.
                    iScore = Integer.valueOf(e.get("So"));

                    if (iScore < 0 )
                        mWrongCount --;

                    iScore += score;
                }
                else
                {
                    iScore = score;
                    mAnswerCount ++;
                }

                // Example: a stored 3 plus a limited answer of -1 gives 2, which is then clamped
                // to 0.
                if(iLimit != 0 && iScore > 0)
                    iScore = 0;

                e.put("So", String.valueOf(iScore));
                item.put("So", String.valueOf(iScore));
                formatToday();
                e.put("Da", mToday);
                item.put("Da", mToday);

                // mWrongCount rises for every wrong answer even when the resulting score stays
                // positive. "Ne" is set once and kept until a right answer reaches mNegVal.
                if (score < 0 )
                {
                    mWrongCount ++;

                    if (!e.containsKey("Ne"))
                        e.put("Ne", "1");
                }
                else
                {
                    if (iScore >= mNegVal && e.containsKey("Ne"))
                        e.remove("Ne");
                }

                // IDs are matched once; the first map with the ID is the only one changed.
                break;
            }
        }
    }

    /**
     * Sets the score directly instead of adding to it. An empty or null date removes "Da" from
     * both maps, and the change is marked dirty for saveIfDirty.
     */
    public void setScore(Map<String, String> item, int score, String today)
    {
        if (item == null) return;
        String idVal = item.get("ID");

        for (Map<String, String> e : mWordList)
        {
            String sTmp = e.get("ID");
            if (sTmp != null && sTmp.equals(idVal))
            {
                e.put("So", String.valueOf(score));

                item.put("So", String.valueOf(score));

                if (today != null && today.length() != 0)
                {
                    e.put("Da", today);
                    item.put("Da", today);
                }
                else
                {
                    if (e.containsKey("Da"))
                        e.remove("Da");

                    if (item.containsKey("Da"))
                        item.remove("Da");
                }

                mIsScoreChanged = true;
                break;
            }
        }
    }

	/**
	 * Linear scan that returns the first word whose key equals the argument, or null.
	 */
	public Map<String, String> findByKey(String key) {
		for (Map<String, String> e : mWordList) {
			String sTmp = e.get("Kr");

			if (sTmp == null || !sTmp.equals(key))
				continue;

			return e;
		}
		return null;
	}

	/**
	 * Deletes the user dictionary for the current language and reloads the packaged one, keeping
	 * marks, scores, dates and flags by key. When no user file exists it falls back to
	 * resetDictionary.
	 */
	public void deleteUserDictionary() {
		try {
			String path = AppUtils.initBaseDir(mContext, false);
			if (path != null) {
				String fileName = "user_dictionary_en.txt";

                // Language index 1, 2 and 3 select their own file names, and any other index uses
                // the default name. The same mapping is repeated for every per-language file
                // below.
                switch (AppUtils.getLanguageIndex(mContext))
                {
                    case 1:
                        fileName = "user_dictionary_cn.txt";
                        break;
                    case 2:
                        fileName = "user_dictionary.txt";
                        break;
                    case 3:
                        fileName = "user_dictionary_jp.txt";
                        break;
                }

				File file = new File(path, fileName);

				if (file.exists())
				{
					if(file.delete())
					{
                        // Remembers the old maps by key. Words sharing a key collapse to the last
                        // one seen.
                        HashMap<String, Map<String, String>> hsTmp = new HashMap<String, Map<String, String>>();

                        if (mWordList != null)
                        {
                            for (Map<String, String> e : mWordList)
                            {
                                hsTmp.put(e.get("Kr"), e);
                            }

                            mWordList.clear();
                        }

                        // With the user file gone, the loader now reads the packaged asset and
                        // gives new IDs.
                        new DictionaryLoader();

                        for (Map<String, String> e : mWordList)
                        {
                            Map<String, String> hsExTmp = hsTmp.get(e.get("Kr"));
                            if (hsExTmp != null)
                            {
                                // Each field is copied or removed, so a reloaded word ends up
                                // exactly as the old one was for these four keys.
                                if (hsExTmp.containsKey("Mk"))
                                    e.put("Mk", hsExTmp.get("Mk"));
                                else
                                    e.remove("Mk");

                                if (hsExTmp.containsKey("So"))
                                    e.put("So", hsExTmp.get("So"));
                                else
                                    e.remove("So");

                                if (hsExTmp.containsKey("Da"))
                                    e.put("Da", hsExTmp.get("Da"));
                                else
                                    e.remove("Da");

                                if (hsExTmp.containsKey("Ne"))
                                    e.put("Ne", hsExTmp.get("Ne"));
                                else
                                    e.remove("Ne");
                            }
                        }

                        // mIsLoaded is forced so that saveScoreRecord rewrites the records under
                        // the new IDs. Marks are marked dirty for the same reason.
                        mIsLoaded = true;
                        saveScoreRecord();
                        setMarksDirty(true);
                        saveMarks(false);
                    }
                }
				else
					resetDictionary();
			}
		} catch (Exception ex) {
				AppUtils.showCustomToast(getContext(), "Error: Cannot delete Dictionary in SD card!");
		}
	}

    /**
     * Rewrites the current language's user dictionary with one word's meaning. When no user file
     * exists yet, it copies the packaged dictionary as plain text. The result replaces the file
     * only when a line actually changed.
     */
    public void saveDictionaryEntry(Map<String, String> entry) {
        if (entry == null) return;

        String path = AppUtils.initBaseDir(mContext, true);

        if (path != null)
        {
            String fileName = "user_dictionary_en.txt";

            switch (AppUtils.getLanguageIndex(mContext))
            {
                case 1:
                    fileName = "user_dictionary_cn.txt";
                    break;
                case 2:
                    fileName = "user_dictionary.txt";
                    break;
                case 3:
                    fileName = "user_dictionary_jp.txt";
                    break;
            }

            File file = new File(path, fileName);
            File fTmp = new File(path, "user_dictionary.tmp");

            // Without a user file, the source is the packaged dictionary, whose lines are Base64
            // and are decoded below before matching.
            boolean isDefault = !file.exists();

            // The separator is included in the search, so "cat=" matches "cat=..." lines but not
            // "cats=...".
            String sSearch = entry.get("Kr");
            sSearch += "=";
            String sNew = sSearch + entry.get("Ch");

            BufferedReader inputStream = null;
            BufferedWriter outputStream = null;
            boolean bFound = false;
            boolean bChanged = false;

            try
            {
                if (isDefault) {
                    String fileName2 = "en_korean_en.dz";

                    switch (AppUtils.getLanguageIndex(mContext))
                    {
                        case 1:
                            fileName2 = "en_korean_cn.dz";
                            break;
                        case 2:
                            fileName2 = "en_korean_tw.dz";
                            break;
                        case 3:
                            fileName2 = "en_korean_jp.dz";
                            break;
                    }

                    // Asset choice follows the language index the same way as the user file name.
                    InputStream is = mContext.getResources().getAssets().open(fileName2);
                    GZIPInputStream gis = new GZIPInputStream(is);
                    inputStream = new BufferedReader(new InputStreamReader(gis));
                } else
                    inputStream = new BufferedReader(new FileReader(file));

                outputStream = new BufferedWriter(new FileWriter(fTmp));
                String aLine;

                while ((aLine = inputStream.readLine()) != null)
                {
                    if(isDefault)
                        aLine = new String(Base64.decode(aLine, 0), "UTF8");

                    // only the first matching line is replaced
                    if(!bFound && aLine.startsWith(sSearch))
                    {
                        if(!aLine.equals(sNew))
                        {
                            aLine = sNew;
                            bChanged = true;
                        }

                        bFound = true;
                    }

                    // Every line is copied to the temporary file, changed or not, so the rewritten
                    // file keeps the original order.
                    outputStream.write(aLine + "\n");
                }
            }
            catch (Exception fEx){
                // Any read or write error discards the change, so the original file stays as it
                // was.
                bChanged = false;
                AppUtils.showCustomToast(getContext(), "Error: Cannot modify Dictionary in SD card!");
            }
            finally{
                if (inputStream != null)
                {
                    try {
                        inputStream.close();
                    }
                    catch (IOException ignored) {}
                }

                if (outputStream != null)
                {
                    try {
                        outputStream.close();
                    }
                    catch (IOException ex) { bChanged = false; }
                }

                // Only a changed file replaces the dictionary. A key that was not found, or one
                // already holding this meaning, just deletes the temporary file.
                if(bChanged)
                {
                    file.delete();
                    fTmp.renameTo(file);
                }
                else
                    fTmp.delete();
            }
        }
    }

	/**
	 * Sorts in place by key, ignoring case. The IDs are not renumbered here.
	 */
	public void sortWordList() {
		Collections.sort(mWordList, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> one, Map<String, String> two) {
				return one.get("Kr")
						.compareToIgnoreCase(two.get("Kr"));
			}
		});
	}

	/**
	 * Writes the whole list as the user dictionary in "key=meaning" lines, sorted by key. It then
	 * rewrites the score record and marks, which depend on IDs.
	 */
	public void saveUserDictionary() {
		try {
			String path = AppUtils.initBaseDir(mContext, true);
			if (path != null) {
                String fileName = "user_dictionary_en.txt";

                switch (AppUtils.getLanguageIndex(mContext))
                {
                    case 1:
                        fileName = "user_dictionary_cn.txt";
                        break;
                    case 2:
                        fileName = "user_dictionary.txt";
                        break;
                    case 3:
                        fileName = "user_dictionary_jp.txt";
                        break;
                }

				File file = new File(path, fileName);
				file.createNewFile();

				OutputStream oStream = new FileOutputStream(file);

                sortWordList();

                if (mWordList != null)
                {
                    int iTmp = 0;

                    for (Map<String, String> e : mWordList)
                    {
                        // IDs are renumbered 1..n in sorted order and the "USER" flag dropped, so
                        // every word now counts as a dictionary word that DictionaryLoader will
                        // number the same way.
                        e.put("ID", String.valueOf(++iTmp));
                        e.remove("USER");
                        oStream.write((e.get("Kr") + "=" + e.get("Ch") + "\n").getBytes());
                    }
                }

				oStream.flush();
				oStream.close();

                // Score and mark records are keyed by ID, so they are rewritten right after
                // renumbering to stay aligned with the new order.
                mIsLoaded = true;
                saveScoreRecord();
                setMarksDirty(true);
                saveMarks(false);
			}
		} catch (Exception ex) {
			AppUtils.showCustomToast(getContext(), "Error: Cannot save Dictionary in SD card!");
		}
	}

	/**
	 * Resolves the target file and hands the write to a background task. With full the name is a
	 * complete path, otherwise it is relative to the user classification directory, and a null
	 * name means the open wordbook's path. The callback runs once in every branch.
	 */
	public void saveWordbook(List<Map<String, String>> wordList, String fileName, boolean full, Callback callback)
	{
		File file = null;
		try
		{
			if (fileName != null)
			{
				if(full)
					file = new File(fileName);
				else
				{
					String path = AppUtils.getUserClassifyDir(mContext, true);
					if (path != null)
						file = new File(path, fileName);
				}
			}
			else if(mFullPath != null)
				file = new File(mFullPath);

			// No resolvable file means nothing is written, but the callback still fires.
			if (file != null)
				new WordbookSaveTask(wordList, file.getAbsolutePath(), callback).execute();
            else
                if (callback != null) callback.onFinished();
		}
		catch (Exception ex)
		{
			AppUtils.showCustomToast(getContext(), "Error: Cannot save Wordbook in SD card!");
            if (callback != null) callback.onFinished();
		}
	}

	/**
	 * Returns false only when no wordbook is open. With an asset or imported wordbook, mFullPath
	 * is null and the callback fires without a write.
	 */
	public boolean saveCurrentWordbook(final List<Map<String, String>> wordList, final Callback callback) {
		if (mFileName == null)
			return false;

		saveWordbook(wordList, null, true, callback);

		return true;
	}

    /**
     * Writes the picked words of a list, or of the main list when none is given, one per line.
     */
    class WordbookSaveTask extends AsyncTask<Void, Void, Void> {
        Callback callback;
        /**
         * Shadows the outer list; the outer one is reached through WordBook.this when this one is
         * null.
         */
        private List<Map<String, String>> mWordList = null;
        private String mPath;

        public WordbookSaveTask(List<Map<String, String>> wordList, String path, Callback callback) {
            mWordList = wordList;
            mPath = path;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File file = new File(mPath);
                file.createNewFile();

                OutputStream oStream = new FileOutputStream(file);

                if (mWordList != null)
                {
                    // The outer order counter is reused as the number of lines written.
                    mCounter = 0;

                    for (Map<String, String> e : mWordList)
                    {
                        if (e == null) continue;

                        // Only words with "Pk" starting with '1' are written. An added word always
                        // gets a meaning, preferring "UsI", while a dictionary word gets "=UsI"
                        // only when it has its own meaning, otherwise just the key.
                        if(e.containsKey("Pk") && e.get("Pk").charAt(0) == '1')
                        {
                            String aLine = e.get("Kr");

                            if (e.containsKey("USER"))
                            {
                                if (e.containsKey("UsI"))
                                    aLine += ("=" + e.get("UsI"));
                                else
                                    aLine += ("=" + e.get("Ch"));
                            }
                            else
                                if (e.containsKey("UsI"))
                                    aLine += ("=" + e.get("UsI"));

                            oStream.write(aLine.getBytes());
                            oStream.write("\n".getBytes());
                            mCounter++;
                        }
                    }
                }
                else if (WordBook.this.mWordList != null)
                {
                    mCounter = 0;

                    for (Map<String, String> e : WordBook.this.mWordList)
                    {
                        if (e.containsKey("Pk") && e.get("Pk").charAt(0) == '1')
                        {
                            String aLine = e.get("Kr");

                            if (e.containsKey("USER"))
                            {
                                if (e.containsKey("UsI"))
                                    aLine += ("=" + e.get("UsI"));
                                else
                                    aLine += ("=" + e.get("Ch"));
                            }
                            else
                                if (e.containsKey("UsI"))
                                    aLine += ("=" + e.get("UsI"));

                            oStream.write(aLine.getBytes());
                            oStream.write("\n".getBytes());
                            mCounter++;
                        }
                    }
                }

                oStream.flush();
                oStream.close();
            }
            catch (Exception ignored) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (callback != null) callback.onFinished();
        }
    }

    /**
     * Adds or updates one word and then appends it to the wordbook file. A word whose key already
     * exists only takes the new "UsI" and, if it differs, the new mark.
     */
    public boolean addUserWord(Map<String, String> item, File wb)
    {
        boolean addNew = true;
        try
        {
            String key = item.get("Kr");

            for (Map<String, String> eo : mWordList)
            {
                if (eo == null) continue;

                // The key is compared against each stored key. A null key throws here, and the
                // catch below treats it as a new word.
                if(key.equals(eo.get("Kr")))
                {
                    if (item.containsKey("UsI"))
                    {
                        eo.put("UsI", item.get("UsI"));
                        if (item.containsKey("Mk"))
                        {
                            String mkVal = eo.get("Mk");
                            if (mkVal == null || !mkVal.equals(item.get("Mk")))
                            {
                                eo.put("Mk", item.get("Mk"));
                                setMarksDirty(true);
                            }
                        }
                    }
                    addNew = false;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            addNew = true;
        }

        if (addNew)
        {
            // A new word's ID is one past the list size. "Ch" defaults to the user meaning, and
            // the word is picked and flagged "USER".
            item.put("ID", Integer.toString(mWordList.size() + 1));
            if (!item.containsKey("Ch"))
                item.put("Ch", item.get("UsI"));
            item.put("Pk", "1");
            item.put("USER", "1");
            if (item.containsKey("Mk"))
                setMarksDirty(true);
            mWordList.add(item);
        }

        // The caller's map is written, not the stored one, even when only the stored word was
        // updated.
        List<Map<String, String>> lo = new ArrayList<Map<String, String>>();
        lo.add(item);

        return writeWords(lo, wb);
    }

    /**
     * Appends the words to an existing file or creates a new one. It returns false when any error
     * occurs, including a null file, which reaches the create branch and throws.
     */
    public boolean writeWords(List<Map<String, String>> wordList, File wb)
    {
        try {
            if (wb != null && wb.exists())
            {
                // The FileWriter's second argument opens in append mode.
                FileWriter outputStream = new FileWriter(wb, true);

                for (Map<String, String> e : wordList)
                {
                    if (e == null) continue;
                    String wordBook = e.get("Kr");

                    if (e.containsKey("USER"))
                    {
                        if (e.containsKey("UsI"))
                            wordBook += ("=" + e.get("UsI"));
                        else
                            wordBook += ("=" + e.get("Ch"));
                    }
                    else
                        if (e.containsKey("UsI"))
                            wordBook += ("=" + e.get("UsI"));

                    // Each appended word starts with a newline. A blank line this leaves after a
                    // file that already ended with one is skipped by EntryLoader's parseLine,
                    // which returns on empty lines.
                    outputStream.write("\n" + wordBook);
                }

                outputStream.close();
            }
            else
            {
                wb.createNewFile();

                OutputStream outputStream = new FileOutputStream(wb);

                for (Map<String, String> e : wordList)
                {
                    if (e == null) continue;
                    String wordBook = e.get("Kr");

                    if (e.containsKey("USER"))
                    {
                        if (e.containsKey("UsI"))
                            wordBook += ("=" + e.get("UsI"));
                        else
                            wordBook += ("=" + e.get("Ch"));
                    }
                    else
                        if (e.containsKey("UsI"))
                            wordBook += ("=" + e.get("UsI"));

                    // A new file gets a trailing newline after each word instead of a leading one.
                    outputStream.write((wordBook + "\n").getBytes());
                }

                outputStream.flush();
                outputStream.close();
            }

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /* user history */
    public void addHistory(long timestamp, int firstValue, int secondValue, int thirdValue, int fourthValue)
    {
        // Entries are kept only in memory until the next ScoreSaveTask writes the history file.
        if (mHistory != null)
            mHistory.add(new HistoryEntry(timestamp, firstValue, secondValue, thirdValue, fourthValue));
    }

	/* save score record */
	public void saveScoreRecord() {
        // Nothing is saved before loadScoreRecord has run, so a fresh or reset state cannot
        // overwrite the stored record.
        if (mHistory == null) return;

        if (!mIsLoaded)
            return;

        // Totals go to preferences first, so they survive even if the record write fails.
        savePreferences();

        // With external storage mounted, the full save runs in ScoreSaveTask. Otherwise a reduced
        // record with only dictionary scores is written to internal storage.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new ScoreSaveTask().execute();
        }
        else {
            try {
                ArrayList<Integer> iSave = new ArrayList<Integer>();
                // One slot per list position, filled by ID - 1. Words never scored keep 0.
                Integer[] iScore = new Integer[mWordList.size()];
                Arrays.fill(iScore, 0);
                Integer idRec;

                for (Map<String, String> e : mWordList)
                {
                    String idVal = e.get("ID");
                    // The scan stops at the first word without an ID, so any words after it are
                    // not recorded.
                    if (idVal == null)
                        break;

                    idRec = Integer.valueOf(idVal);

                    if (e.containsKey("So"))
                    {
                        iScore[idRec - 1] = Integer.valueOf(e.get("So"));

                        // Scores are clamped to ±9999, so the date can be stored in the digits
                        // above 10000 without mixing the two.
                        if (iScore[idRec - 1] >= 10000)
                            iScore[idRec - 1] = 9999;

                        else if (iScore[idRec - 1] <= -10000)
                            iScore[idRec - 1] = -9999;
                    }

                    // the date (MMdd digits, 9 for infinity) is stored above the score
                    if (e.containsKey("Da"))
                    {
                        String sDate = e.get("Da");
                        int iDelta = 0;

                        for (int i = 0; i < sDate.length(); i++)
                        {
                            char c = sDate.charAt(i);

                            if (c >= '0' && c <= '9')
                                iDelta = iDelta * 10 + (int)(c - '0');
                            else if (c == 8734)
                            {
                                iDelta = 9;
                                break;
                            }
                        }

                        // The date is added with the score's sign. For example, a score of -3 on
                        // "07/15" gives -3 - 715 * 10000 = -7150003, and a score of 0 is treated
                        // as negative, giving -7150000.
                        if (iDelta > 0)
                        {
                            if (iScore[idRec - 1] > 0)
                                iScore[idRec - 1] += iDelta * 10000;
                            else
                                iScore[idRec - 1] -= iDelta * 10000;
                        }
                    }

                    if (e.containsKey("Ne"))
                    {
                        // Words flagged "Ne" are saved by ID in a separate list.
                        iSave.add(idRec);
                    }
                }

                List<Integer> iArray = new ArrayList<Integer>(Arrays.asList(iScore));
                // MODE_PRIVATE replaces the internal record on every save. This copy is read only
                // when no record file is found on external storage.
                try (OutputStream fos = getContext().openFileOutput("test_score.rc", Context.MODE_PRIVATE);
                     ObjectOutputStream out = new ObjectOutputStream(fos))
                {
                    // The order written here (high score, total, the two spend counters, the score
                    // list, then the flagged IDs) is the order loadScoreRecord reads back.
                    out.writeInt(mHighScore);
                    out.flush();
                    out.writeInt(getTotalScore());
                    out.flush();
                    out.writeInt(mAlreadyScore3);
                    out.flush();
                    out.writeInt(mAlreadyScore7);
                    out.flush();
                    out.writeObject(iArray);
                    out.flush();
                    out.writeObject(iSave);
                    out.flush();
                }

                // Cleared only after a successful internal write. When external storage is used,
                // the task clears it itself.
                mIsScoreChanged = false;
            }
            catch (Exception ex)
            {
                AppUtils.showCustomToast(getContext(), "Error: Cannot save score record!");
            }
        }
	}

	/**
	 * Builds the score, history and per-wordbook records from a snapshot of the list and writes
	 * them to external storage, backing up the old score file first.
	 */
	class ScoreSaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * Snapshot of the word maps, taken in onPreExecute so the background writes never touch
         * the live list.
         */
        private List<Map<String, String>> mWords = null;
        private List<HistoryEntry> mEntries = null;

        /**
         * Runs on the calling thread before the background work. The dirty flag is cleared before
         * the snapshot is taken, so a score changed while this task runs marks the record dirty
         * again. The list, its entries and the history are copied here for the background work.
         */
        @Override
        protected void onPreExecute() {
            mIsScoreChanged = false;
            if (mWordList != null) {
                mWords = new ArrayList<Map<String, String>>(mWordList.size());
                for (Map<String, String> e : mWordList)
                    mWords.add(e == null ? null : new HashMap<String, String>(e));
            }
            if (mHistory != null)
                mEntries = new ArrayList<HistoryEntry>(mHistory);
        }
        @Override
		protected Void doInBackground(Void... params) {
            List<Integer> iSave;
            HashMap<String, Integer> iScore;
            HashMap<String, Integer> iMark;
            HashSet<String> sNew;

            try
            {
                String path = AppUtils.initBaseDir(mContext, true);

                // Without the base directory nothing is written, and the error is shown on the UI
                // thread.
                if (path == null) {
                    ((Activity) getContext()).runOnUiThread(() -> showPermissionError());
                    return null;
                }

                // Added words are recorded only when a wordbook is open, because their record file
                // is named after it.
                boolean bSaveUser = mFileName != null;
                iScore = new HashMap<String, Integer>();
                iMark = new HashMap<String, Integer>();
                sNew = new HashSet<String>();
                iSave = new ArrayList<>();
                Integer idRec;
                Integer[] iScorer = new Integer[mWords.size()];
                Arrays.fill(iScorer, 0);

                for (Map<String, String> e : mWords)
                {
                    String idVal = e.get("ID");
                    if (idVal == null)
                        break;

                    idRec = Integer.valueOf(idVal);

                    if (e.containsKey("USER"))
                    {
                        // Added words are saved by key, and only if they are picked in the open
                        // wordbook. Unpicked ones are skipped entirely.
                        if (!bSaveUser || (!e.containsKey("Pk") || e.get("Pk").charAt(0) != '1'))
                            continue;

                        String key = e.get("Kr");
                        int iRec = -9999;

                        if (e.containsKey("So"))
                        {
                            iRec = Integer.valueOf(e.get("So"));

                            if (iRec >= 10000)
                                iRec = 9999;

                            else if (iRec <= -10000)
                                iRec = -9999;
                        }
                        else
                            iRec = 0;

                        if (e.containsKey("Da"))
                        {
                            String sDate = e.get("Da");
                            int iDelta = 0;

                            for (int i = 0; i < sDate.length(); i++)
                            {
                                char c = sDate.charAt(i);

                                if (c >= '0' && c <= '9')
                                    iDelta = iDelta * 10 + (int)(c - '0');
                                else if (c == 8734)
                                {
                                    iDelta = 9;
                                    break;
                                }
                            }

                            if (iDelta > 0)
                            {
                                if (iRec > 0)
                                    iRec += iDelta * 10000;
                                else
                                    iRec -= iDelta * 10000;
                            }
                        }

                        // Only nonzero encoded values are kept, which keeps words without score or
                        // date out of the map.
                        if (iRec != 0)
                            iScore.put(key, iRec);

                        if (e.containsKey("Ne"))
                            sNew.add(key);

                        // A mark of '0' is treated as no mark.
                        if (e.containsKey("Mk") && e.get("Mk").charAt(0) != '0')
                            iMark.put(key, (int) (e.get("Mk").charAt(0) - '0'));
                    }
                    else
                    {
                        // Dictionary words are encoded exactly as in saveScoreRecord, into a slot
                        // per ID.
                        if (e.containsKey("So"))
                        {
                            iScorer[idRec - 1] = Integer.valueOf(e.get("So"));

                            if (iScorer[idRec - 1] >= 10000)
                                iScorer[idRec - 1] = 9999;

                            else if (iScorer[idRec - 1] <= -10000)
                                iScorer[idRec - 1] = -9999;
                        }

                        if (e.containsKey("Da"))
                        {
                            String sDate = e.get("Da");
                            int iDelta = 0;

                            for (int i = 0; i < sDate.length(); i++)
                            {
                                char c = sDate.charAt(i);

                                if (c >= '0' && c <= '9')
                                    iDelta = iDelta * 10 + (int)(c - '0');
                                else if (c == 8734)
                                {
                                    iDelta = 9;
                                    break;
                                }
                            }

                            if (iDelta > 0)
                            {
                                if (iScorer[idRec - 1] > 0)
                                    iScorer[idRec - 1] += iDelta * 10000;
                                else
                                    iScorer[idRec - 1] -= iDelta * 10000;
                            }
                        }

                        if (e.containsKey("Ne"))
                            iSave.add(idRec);
                    }
                }

                List<Integer> iArray = new ArrayList<Integer>(Arrays.asList(iScorer));
                // The record goes to a temporary file first and replaces the language file only
                // after the backup step below.
                File file = new File(path, "test_score.tmp");
                file.createNewFile();
                OutputStream recordOut = new FileOutputStream(file);
                ObjectOutputStream out = new ObjectOutputStream(recordOut);

                // Same field order as the internal record in saveScoreRecord, so both are read by
                // the same code in loadScoreRecord.
                out.writeInt(mHighScore);
                out.flush();
                out.writeInt(getTotalScore());
                out.flush();
                out.writeInt(mAlreadyScore3);
                out.flush();
                out.writeInt(mAlreadyScore7);
                out.flush();
                out.writeObject(iArray);
                out.flush();
                out.writeObject(iSave);
                out.flush();
                out.close();
                recordOut.close();

                // score backup
                String sRcFile = "test_score_en.rc";

                switch (AppUtils.getLanguageIndex(mContext))
                {
                    case 1:
                        sRcFile = "test_score_cn.rc";
                        break;
                    case 2:
                        sRcFile = "test_score.rc";
                        break;
                    case 3:
                        sRcFile = "test_score_jp.rc";
                        break;
                }

                File fTest = new File(path, sRcFile);

                if (fTest.exists())
                {
                    // Above a total of 500 the old file may become the backup. Below it, a larger
                    // old file is moved aside, so a smaller new record never silently replaces a
                    // bigger one.
                    if (getTotalScore() > 500)
                    {
                        // The backup's total is read once per instance. Index 1 of the array holds
                        // the total read from it.
                        if (mLastBackScore == 0)
                        {
                            int[] iSnap = {0, 0, 0, 0, 0};
                            if(WordBook.getInstance().readScoreBackup(true, false, iSnap))
                                mLastBackScore = iSnap[1];
                        }

                        // A new backup is made when the last one is under 1000, or when the total
                        // has grown by more than 200. For example, from 1500 a total of 1650 keeps
                        // the old backup and 1750 makes a new one.
                        if (mLastBackScore < 1000 || getTotalScore() - mLastBackScore > 200)
                        {
                            fTest.renameTo(new File(path, "test_score.bak"));
                            mLastBackScore = getTotalScore();
                        }
                    }
                    else
                    {
                        if (file.length() < fTest.length())
                        {
                            // The displaced file is named after its own modification date, so
                            // several of them can coexist in the cache directory.
                            String dTmp = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(fTest.lastModified());
                            fTest.renameTo(new File(AppUtils.getCacheDirectory(mContext), "test_score" + dTmp + ".rc"));
                        }
                    }
                }

                // The new record now takes the language file's name.
                file.renameTo(fTest);

                file = new File(path, "test_history.rc");
                if (!file.exists())
                    file.createNewFile();

                OutputStream fileOut = new FileOutputStream(file);
                ObjectOutputStream historyOut = new ObjectOutputStream(fileOut);

                // Count first, then per entry a long and four ints, the order loadScoreRecord
                // reads.
                historyOut.writeInt(mEntries.size());
                historyOut.flush();

                for (HistoryEntry h : mEntries)
                {
                    historyOut.writeLong(h.getTimestamp());
                    historyOut.flush();
                    historyOut.writeInt(h.getFirstValue());
                    historyOut.flush();
                    historyOut.writeInt(h.getSecondValue());
                    historyOut.flush();
                    historyOut.writeInt(h.getThirdValue());
                    historyOut.flush();
                    historyOut.writeInt(h.getFourthValue());
                    historyOut.flush();
                }

                historyOut.flush();
                historyOut.close();
                fileOut.close();

                // Without an open wordbook, the score and history files are the only output.
                if (!bSaveUser)
                    return null;

                path = AppUtils.getUserClassifyDir(mContext, false);

                if (path == null)
                    return null;

                file = new File(path, mFileName + ".rc");

                // An existing wordbook record over 400 bytes is kept as ".bak" before being
                // replaced.
                if (file.exists() && file.length() > 400)
                    file.renameTo(new File(path, mFileName + ".bak"));

                SharedPreferences xmltmp = mContext.getSharedPreferences("user_classify", Context.MODE_PRIVATE);

                if (iScore.size() > 0 || sNew.size() > 0 || iMark.size() > 0 || xmltmp != null)
                {
                    ObjectOutputStream out2 = null;
                    if (!file.exists())
                        file.createNewFile();

                    try
                    {
                        // Writes the score map, the flag set and the mark map, then a boolean and
                        // the "user_classify" preferences, matching what loadUserData reads.
                        out2 = new ObjectOutputStream(new FileOutputStream(file));
                        out2.writeObject(iScore);
                        out2.flush();
                        out2.writeObject(sNew);
                        out2.flush();
                        out2.writeObject(iMark);
                        out2.flush();
                        if (xmltmp != null)
                        {
                            out2.writeBoolean(true);
                            out2.flush();
                            out2.writeObject(xmltmp.getAll());
                        }
                        else
                            out2.writeBoolean(false);
                        out2.flush();
                    }
                    catch (Exception ignored){}
                    finally
                    {
                        try
                        {
                            if (out2 != null)
                            {
                                out2.flush();
                                out2.close();
                            }
                        }
                        catch (IOException ignored) {}
                    }
                }
                else if (file.exists())
                    file.delete();
            }
            catch (Exception ex)
            {
                ((Activity)getContext()).runOnUiThread(() -> showSaveError());
            }

            return null;
		}

        private void showSaveError() {
            AppUtils.showCustomToast(getContext(), "Error: Cannot save score record in SD card!");
        }

        private void showPermissionError() {
            AppUtils.showCustomToast(getContext(), "Error: No permission to save record in SD card!");
        }
    }

	/* load score record */
	public void loadScoreRecord() {
        // Runs once until mIsLoaded is cleared. The flag is set before reading, so a failed read
        // still counts as loaded and later saves are allowed.
        if (mIsLoaded) return;

        mIsLoaded = true;
        boolean bInterr = true;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String path = AppUtils.initBaseDir(mContext, false);

            if (path != null)
            {
                InputStream fileIn = null;
                ObjectInputStream in = null;

                try {
                    File file = new File(path, "test_history.rc");
                    if (file.exists())
                    {
                        fileIn = new FileInputStream(file);
                        in = openRecordStream(fileIn);
                        // The history is replaced, not merged, with the stored count of entries.
                        int iCount = in.readInt();
                        mHistory = new ArrayList<HistoryEntry>(iCount);

                        for (int i = 0; i < iCount; i++)
                            mHistory.add(new HistoryEntry(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));

                        in.close();
                        fileIn.close();
                    }
                }
                catch (Exception ignored) { closeQuietly(in, fileIn); }

                try
                {
                    String sRcFile = "test_score_en.rc";

                    switch (AppUtils.getLanguageIndex(mContext))
                    {
                        case 1:
                            sRcFile = "test_score_cn.rc";
                            break;
                        case 2:
                            sRcFile = "test_score.rc";
                            break;
                        case 3:
                            sRcFile = "test_score_jp.rc";
                            break;
                    }

                    // Falls back to the shared "test_score.rc" when the language file is missing.
                    if(!(new File(path, sRcFile)).exists())
                        sRcFile = "test_score.rc";

                    File file = new File(path, sRcFile);
                    if (file.exists())
                    {
                        // an existing record file is never replaced by the internal one, even if reading fails
                        bInterr = false;

                        fileIn = new FileInputStream(file);
                        in = openRecordStream(fileIn);

                        int iTmp = in.readInt();
                        // Merging keeps the larger high score and the larger total, so stored
                        // values never lower what is in memory.
                        if (mHighScore < iTmp)
                            mHighScore = iTmp;

                        iTmp = in.readInt();
                        if (getTotalScore() < iTmp)
                            setTotalScore(iTmp, true);

                        // Either value above 1000100 sets the total to 55.
                        if (getTotalScore() > 1000100 || mHighScore > 1000100)
                            setTotalScore(55, true);

                        int iSpend3 = in.readInt();
                        int iSpend7 = in.readInt();
                        // The spend counters are replaced together, keeping their 3:7 pairing
                        // intact for getSpendLimit.
                        if (mAlreadyScore3 < iSpend3 || mAlreadyScore7 < iSpend7)
                        {
                            mAlreadyScore3 = iSpend3;
                            mAlreadyScore7 = iSpend7;
                        }

                        List<Integer> iScore = (ArrayList<Integer>)in.readObject();
                        List<Integer> iSave = (ArrayList<Integer>)in.readObject();
                        int iState = 0;
                        Integer idRec;

                        for (Map<String, String> e : mWordList)
                        {
                            String idVal = e.get("ID");
                            if (idVal == null)
                                break;

                            idRec = Integer.valueOf(e.get("ID"));

                            // IDs beyond the stored list are left without a score.
                            if (idRec <= iScore.size())
                            {
                                iState = iScore.get(idRec - 1);
                                int iTest = iState % 10000;

                                iTmp = Math.abs(iState) / 10000;
                                if(iTmp > 0)
                                    e.put("Da", iTmp == 9 ? "\u221e" : String.format(Locale.US, "%02d/%02d", iTmp / 100, iTmp % 100));

                                // A word counts as answered when it has a nonzero score or a date,
                                // so a score of 0 with a date is restored as "0".
                                if (iTest != 0 || iTmp > 0)
                                {
                                    mAnswerCount ++;
                                    if(iTest < 0)
                                        mWrongCount ++;

                                    e.put("So", String.valueOf(iTest));
                                }
                            }

                            if (iSave != null && iSave.contains(idRec))
                                e.put("Ne", "1");
                        }

                        in.close();
                        fileIn.close();
                    }
                }
                catch (Exception ignored) { closeQuietly(in, fileIn); }
            }
        }

        // The internal record is used only when no external score file was found, whether storage
        // was missing or the file was.
        if (bInterr)
        {
            ObjectInputStream in = null;

            try
            {
                // openFileInput throws when the internal file is absent, and the catch below
                // ignores it.
                if (getContext() != null)
                    in = openRecordStream(getContext().openFileInput("test_score.rc"));

                if (in != null)
                {
                    int iTmp = in.readInt();
                    if (mHighScore < iTmp)
                        mHighScore = iTmp;

                    iTmp = in.readInt();
                    if (getTotalScore() < iTmp)
                        setTotalScore(iTmp, true);

                    if (getTotalScore() > 1000100 || mHighScore > 1000100)
                        setTotalScore(55, true);

                    int iSpend3 = in.readInt();
                    int iSpend7 = in.readInt();
                    if (mAlreadyScore3 < iSpend3 || mAlreadyScore7 < iSpend7)
                    {
                        mAlreadyScore3 = iSpend3;
                        mAlreadyScore7 = iSpend7;
                    }

                    List<Integer> iScore = (ArrayList<Integer>)in.readObject();
                    List<Integer> iSave = (ArrayList<Integer>)in.readObject();
                    int iState = 0;
                    Integer idRec;

                    for (Map<String, String> e : mWordList)
                    {
                        String idVal = e.get("ID");
                        if (idVal == null)
                            break;

                        idRec = Integer.valueOf(e.get("ID"));

                        if (idRec <= iScore.size())
                        {
                            iState = iScore.get(idRec - 1);
                            int iTest = iState % 10000;

                            iTmp = Math.abs(iState) / 10000;
                            if(iTmp > 0)
                                e.put("Da", iTmp == 9 ? "\u221e" : String.format(Locale.US, "%02d/%02d", iTmp / 100, iTmp % 100));

                            if (iTest != 0 || iTmp > 0)
                            {
                                mAnswerCount ++;
                                if(iTest < 0)
                                    mWrongCount ++;

                                e.put("So", String.valueOf(iTest));
                            }
                        }

                        if (iSave != null && iSave.contains(idRec))
                            e.put("Ne", "1");
                    }
                    in.close();
                }
            }
            catch (Exception ignored) {}
        }
	}

    /**
     * Totals of 60 or less are never written, so preferences keep their previous values.
     */
    public void savePreferences() {
        if (getTotalScore() > 60) {
            if (mContext != null) {
                try {
                    SharedPreferences prefs = AppUtils.getPrefs(mContext);

                    if (prefs != null) {
                        SharedPreferences.Editor edit = prefs.edit();
                        // The threshold read by init is not written here, only the totals and
                        // spend counters.
                        edit.putInt("syncscore_total1", mTotalScore1);
                        edit.putInt("syncscore_total2", mTotalScore2);
                        edit.putInt("syncscore_spend3", mAlreadyScore3);
                        edit.putInt("syncscore_spend7", mAlreadyScore7);
                        edit.apply();
                    }
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Drops every word flagged "USER" and returns how many remain. The remaining IDs are not
     * renumbered.
     */
    public int removeUserWords()
    {
        Iterator<Map<String, String>> it = mWordList.iterator();

        while (it.hasNext())
        {
            Map<String, String> e = it.next();
            if (e == null) continue;

            if(e.containsKey("USER"))
                it.remove();
        }

        return mWordList.size();
    }

	/**
	 * Background version of loadFile that reads a wordbook and its record without setting
	 * mFileName or mFullPath.
	 */
	private class FileLoadTask extends AsyncTask<Void, Void, Void> {
		File mFile;
		String mName;

		public FileLoadTask(File file) {
			mFile = file;
			mName = file.getName();
            // Same extension stripping as loadFileByName, e.g. "list.txt" gives the record name
            // "list".
            int index = mName.lastIndexOf('.');

            if (index != -1) {
                mName = mName.substring(0, index);
            }
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				InputStream istr = new FileInputStream(mFile);
				new EntryLoader(istr, null, false);
				istr.close();
				loadUserData(mName);
			} catch (Exception ex) {
			}
			return null;
		}
	}

	/**
	 * Reloads the dictionary from scratch and then merges the score record again by ID.
	 */
	public void resetDictionary() {
        if (mWordList != null)
            mWordList.clear();

        new DictionaryLoader();

        // Cleared so loadScoreRecord runs again instead of returning at once.
        mIsLoaded = false;
        loadScoreRecord();
	}

    public void setMarksDirty(boolean isDirty)
    {
        mMarkChanged = isDirty;
    }

	/**
	 * Writes every positive mark by ID to the language marks file, backing up a large old file
	 * first. With bImport it also queues a full score save so the open wordbook's record gets the
	 * new marks.
	 */
	public void saveMarks(boolean bImport) {
		try
        {
            if (mMarkChanged && mWordList != null)
            {
                SparseIntArray iFlags = new SparseIntArray();
                for (Map<String, String> e : mWordList)
                {
                    if(e == null || !e.containsKey("Mk")) continue;
                    // Marks are stored as one digit, so '3' gives level 3.
                    int iMark = (int)(e.get("Mk").charAt(0) - '0');

                    if (iMark > 0)
                        iFlags.put(Integer.valueOf(e.get("ID")), iMark);
                }

                String dir = AppUtils.initBaseDir(mContext, true);
                // Without the directory it returns with the dirty flag still set, so a later call
                // retries.
                if(dir == null)
                    return;

                File file = new File(dir, "marks15.tmp");
                file.createNewFile();
                FileOutputStream fs = new FileOutputStream(file);
                ObjectOutputStream fo = new ObjectOutputStream(fs);
                int iSize = iFlags.size(), iKey;
                // Count first, then ID and level pairs in ascending ID order. DictionaryLoader
                // reads them back in the same layout.
                fo.writeInt(iSize);
                fo.flush();

                for (int i = 0; i < iSize; i++)
                {
                    iKey = iFlags.keyAt(i);
                    fo.writeInt(iKey);
                    fo.flush();
                    fo.writeInt(iFlags.get(iKey));
                    fo.flush();
                }

                fo.flush();
                fo.close();
                String sMarks = "marks15_en.rc";
                switch (AppUtils.getLanguageIndex(mContext))
                {
                    case 1:
                        sMarks = "marks15_cn.rc";
                        break;
                    case 2:
                        sMarks = "marks15.rc";
                        break;
                    case 3:
                        sMarks = "marks15_jp.rc";
                        break;
                }

                File mFile = new File(dir, sMarks);
                // An old file over 500 bytes becomes marks15.bak before the new one takes its
                // name.
                if (mFile.exists() && mFile.length() > 500)
                    mFile.renameTo(new File(dir, "marks15.bak"));
                file.renameTo(mFile);

                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && bImport && mFileName != null && mIsLoaded)
                    new ScoreSaveTask().execute();

                mMarkChanged = false;
            }
		} catch (Exception ex) {
			AppUtils.showCustomToast(getContext(), "Error: Cannot save marker record in SD card!");
		}
	}

    /**
     * Both counters grow by the same amount of spending, e.g. 2 adds 6 and 14, so each still
     * divides to 2.
     */
    public void addSpend(int totalSpent)
    {
        if (totalSpent != 0)
        {
            mAlreadyScore3 += totalSpent * 3;
            mAlreadyScore7 += totalSpent * 7;
        }
    }

	/**
	 * Reads the wordbook's ".rc" record and applies it only to added words, matching them by key.
	 * Scores and dates fill only words that have no score yet, flags and marks are added, and a
	 * stored copy of the "user_classify" preferences replaces the current ones.
	 */
	public void loadUserData(String fileName) {
        ObjectInputStream file = null;
        try {
            String path = AppUtils.getUserClassifyDir(mContext, false);
            if (path == null) return;
            File userRec = new File(path, fileName + ".rc");

            // A wordbook without a record simply keeps its words unscored.
            if (!userRec.exists()) return;

            file = openRecordStream(new FileInputStream(userRec));

            Map<String, Integer> iScore = (HashMap<String, Integer>)file.readObject();
            Set<String> sNew = (HashSet<String>)file.readObject();
            String sTest;
            int iRec;

            if (mWordList == null) return;

            for (Map<String, String> e : mWordList)
            {
                if (!e.containsKey("USER")) continue;

                sTest = e.get("Kr");

                // a record keeps the score below 10000 and the MMdd date (9 for infinity) above it
                if (!e.containsKey("So") && iScore.containsKey(sTest))
                {
                    // For example, a stored -7150003 gives the score -3 and the date "07/15".
                    e.put("So", String.valueOf((iRec = iScore.get(sTest)) % 10000));

                    int iDate = Math.abs(iRec) / 10000;
                    if (iDate > 0)
                        e.put("Da", iDate == 9 ? "\u221e" : String.format(Locale.US, "%02d/%02d", iDate / 100, iDate % 100));
                }

                if (!e.containsKey("Ne") && sNew.contains(sTest))
                    e.put("Ne", "1");
            }

            // Marks are read after the first pass and overwrite any mark already on an added word,
            // e.g. 2 becomes '2'.
            Map<String, Integer> iMarks = (HashMap<String, Integer>)file.readObject();
            for (Map<String, String> e : mWordList)
            {
                if (!e.containsKey("USER")) continue;

                sTest = e.get("Kr");
                if (iMarks.containsKey(sTest))
                    e.put("Mk", String.valueOf((char)(iMarks.get(sTest) + '0')));
            }

            boolean bLoad;

            // Read in its own try, so a record without the trailing preference block still keeps
            // the scores and marks applied above.
            try{
                bLoad = file.readBoolean();

                if (bLoad)
                {
                    SharedPreferences.Editor xmltmp = mContext.getSharedPreferences("user_classify", Context.MODE_PRIVATE).edit();
                    // The current preferences are cleared first, so the stored set fully replaces
                    // them.
                    xmltmp.clear();

                    Map<String, ?> xml = (Map<String, Object>)file.readObject();
                    for (Map.Entry<String, ?> m : xml.entrySet()) {
                        Object v = m.getValue();
                        String key = m.getKey();

                        // Only boolean, float, int, long and string values are restored; other
                        // value types are skipped.
                        if (v instanceof Boolean)
                            xmltmp.putBoolean(key, (Boolean) v);
                        else if (v instanceof Float)
                            xmltmp.putFloat(key, (Float) v);
                        else if (v instanceof Integer)
                            xmltmp.putInt(key, (Integer) v);
                        else if (v instanceof Long)
                            xmltmp.putLong(key, (Long) v);
                        else if (v instanceof String)
                            xmltmp.putString(key, ((String) v));
                    }
                    xmltmp.apply();
                }
            }
            catch (Exception ignored) {}
        }
        catch (Exception ignored) {}
        finally {
            if(file != null)
            {
                try
                {
                    file.close();
                }
                catch (IOException ignored){}
            }
        }
	}

    /**
     * Removes the "Ne" flag from every word, skipping null entries.
     */
    public void clearNewFlags() {
        for (Map<String, String> e : mWordList)
        {
            if(e == null || !e.containsKey("Ne")) continue;
            e.remove("Ne");
        }
    }

    /**
     * Puts test_score.bak in place of the language score file and reloads it. It returns true only
     * if a backup existed and no error escaped.
     */
    public boolean restoreScoreBackup()
    {
        try
        {
            String sScoreBackup = "test_score.bak";
            String dir = AppUtils.initBaseDir(mContext, false);

            if (dir != null)
            {
                File fTmp = new File(dir, sScoreBackup);

                if (fTmp.exists())
                {
                    String sRcFile = "test_score_en.rc";

                    switch (AppUtils.getLanguageIndex(mContext))
                    {
                        case 1:
                            sRcFile = "test_score_cn.rc";
                            break;
                        case 2:
                            sRcFile = "test_score.rc";
                            break;
                        case 3:
                            sRcFile = "test_score_jp.rc";
                            break;
                    }

                    File fRc = new File(dir, sRcFile);
                    if (fRc.exists()) fRc.delete();

                    fTmp.renameTo(new File(dir, sRcFile));
                    mIsLoaded = false;
                    // The total is zeroed first because loadScoreRecord only raises totals, so the
                    // backup's total is taken as it is. The high score and spend counters are
                    // still merged upward.
                    setTotalScore(0, true);
                    loadScoreRecord();
                    savePreferences();

                    return true;
                }
            }
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    /**
     * Reports whether a score backup exists. With bFull, iInfo[0] and iInfo[1] get the high score
     * and total. With bRead as well, iInfo[2] counts nonzero scores, iInfo[3] the flagged IDs and
     * iInfo[4] the file's modification date as an eight-digit yyyyMMdd number, so the array needs
     * five slots.
     */
    public boolean readScoreBackup(boolean bFull, boolean bRead, int[] iInfo)
    {
        InputStream fileIn = null;
        ObjectInputStream in = null;

        try
        {
            String dir = AppUtils.initBaseDir(mContext, false);
            if (dir != null)
            {
                File fBack = new File(dir, "test_score.bak");

                if (fBack.exists())
                {
                    if (bFull)
                    {
                        fileIn = new FileInputStream(fBack);
                        in = openRecordStream(fileIn);

                        iInfo[0] = in.readInt();
                        iInfo[1] = in.readInt();

                        if (bRead)
                        {
                            // The two spend counters are read and discarded to reach the lists
                            // that follow them.
                            in.readInt();
                            in.readInt();
                            List<Integer> iTmp = (ArrayList<Integer>)in.readObject();
                            iInfo[2] = 0;
                            for (Integer i : iTmp)
                                if (i != 0)
                                    iInfo[2] ++;
                            iTmp = (ArrayList<Integer>)in.readObject();
                            iInfo[3] = iTmp.size();
                            Date fDate = new Date(fBack.lastModified());
                            iInfo[4] = Integer.valueOf(new SimpleDateFormat("yyyyMMdd", Locale.US).format(fDate));
                        }

                        in.close();
                        fileIn.close();
                    }

                    // Without bFull this returns true on existence alone, leaving iInfo untouched.
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
        }

        return false;
    }

	/* wordlist item counted number */
	public int countMarked() {
		int count = 0;
		if (mWordList == null)
			return count;

		try {
			for (Map<String, String> e : mWordList) {
				if (e == null)
					continue;
				if (e.containsKey("Pk")
						&& e.get("Pk").charAt(0) == '1')
					count++;
			}
		} catch (Exception ex) {
		}

		return count;
	}

	/**
	 * Picks every word whose mark equals the given level. A level of 0 or less picks nothing.
	 */
	public void flagMarkedByLevel(int level) {
		if (mWordList == null)
			return;

		for (Map<String, String> e : mWordList) {
			if (!e.containsKey("Mk")) continue;
			int iTmp = (int)(e.get("Mk").charAt(0) - '0');

			if (iTmp > 0 && iTmp == level)
				e.put("Pk", "1");
		}
	}

	/**
	 * Unpicks every word by setting existing "Pk" values to "0" and drops the order numbers,
	 * readying the list for a new wordbook load.
	 */
	public void clearFlags() {
		if (mWordList == null)
			return;

		for (Map<String, String> e : mWordList) {
			if (e.containsKey("Pk"))
				e.put("Pk", "0");
			if (e.containsKey("Lid"))
				e.remove("Lid");
		}
	}

	/**
	 * flags is a bit set of current levels that may change, bit 0 meaning level 1. Example: flags
	 * 0b101 with level 2 moves marks 1 and 3 to 2, leaves 4 alone, marks every unmarked word 2,
	 * and returns the number changed.
	 */
	public int setMarkLevel(int flags, int level) {
		int count = 0;
		for (Map<String, String> e : mWordList) {
			int iTmp = 0;
			if (e.containsKey("Mk"))
				iTmp = (int)(e.get("Mk").charAt(0) - '0');
			if (iTmp == level)
				continue;

			// unmarked words always take a new mark, marked ones only if their level is in flags
			if (iTmp != 0 || level <= 0) {
				if (iTmp <= 0)
					continue;

				// Level n is tested against bit n - 1.
				iTmp--;

				if ((1 << iTmp & flags) == 0)
					continue;
			}

			// A level of 0 or less removes the mark instead of storing '0'.
			if (level > 0)
				e.put("Mk", String.valueOf((char)(level + '0')));
			else
				e.remove("Mk");

			count++;
		}

        // Set even when nothing changed, so the next saveMarks call always rewrites the file.
        setMarksDirty(true);

		return count;
	}

    /**
     * Loads words from a stream in the given encoding as the named wordbook, then merges that
     * name's record. The result is false only when an exception reaches this method.
     */
    public boolean importDictionary(InputStream istr, String encoding, String targetFile)
    {
        boolean success = true;
        try
        {
            // The name is set before loading, so saves and records go under the target name even
            // though no file path exists.
            mFileName = targetFile;
            mFullPath = null;

            clearFlags();
            mCounter = 0;

            new EntryLoader(istr, encoding, false);

            loadUserData(targetFile);
        }
        catch (Exception ex)
        {
            success = false; // an error occurred
        }

        return success;
    }

    /**
     * Clears the open name and path and loads the file on a worker thread, so score saves
     * afterwards skip the per-wordbook record.
     */
    public void importFileAsync(File file)
    {
        resetCurrentFile();
        FileLoadTask loadTask = new FileLoadTask(file);
        loadTask.execute();
    }

    /**
     * Drops the list and all load state. With loadWords it rebuilds the list synchronously through
     * init. Without it the list stays null, so the next getInstance builds a new instance.
     */
    public void reset(Activity a, boolean loadWords)
    {
        mWordList = null;
        mLoadCount = 0;
        mMarkChanged = false;
        mIsLoaded = false;
        mFileName = null;
        mFullPath = null;

        if (loadWords)
        {
            mWordList = new ArrayList<Map<String, String>>();
            // The score totals are not reset, so init skips reading them from preferences again.
            init(a, null);
        }
    }

    public void resetCurrentFile()
    {
        mFileName = null;
        mFullPath = null;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Splits a total into the two counters, e.g. 1234 gives 3 and 34. With tryToSetLevel the level
     * becomes 1234 / 999 + 3 = 4.
     */
    public void setTotalScore(int score, boolean tryToSetLevel) {
        mTotalScore1 = score / 400;
        mTotalScore2 = score % 400;

        if(tryToSetLevel)
            mMaxLevel = score / 999 + 3;
    }

    /**
     * Adds to the low counter and carries whole 400s into the high one. Values of 1010 or more are
     * ignored. From 2 and 350, adding 60 gives 410, which carries to 3 and 10 with level 4. A sum
     * of 1400 or more is left uncarried, and negative values are subtracted without a borrow.
     */
    public void addScoreUnits(int val) {
        if(val >= 1010) return;

        mTotalScore2 += val;
        if(mTotalScore2 >= 1400)
            return;
        else if (mTotalScore2 >= 400) {
            mTotalScore1 += mTotalScore2 / 400;
            mTotalScore2 = mTotalScore2 % 400;
            mMaxLevel = (mTotalScore1 * 400 + mTotalScore2) / 999 + 3;
        }
    }

    public void markScoreDirty() {
        mIsScoreChanged = true;
    }

    /**
     * When external storage is used, the task already cleared the flag in onPreExecute on this
     * thread. Clearing it here covers the path where saveScoreRecord returned early.
     */
    public void saveIfDirty() {
        if (mIsScoreChanged) {
            saveScoreRecord();
            mIsScoreChanged = false;
        }
    }

    /* DictionaryLoader */
    public class DictionaryLoader {
        /**
         * Line buffers that grow to the longest line and are reused across lines.
         */
        private char[] mLBuf = new char[5];
        private char[] mTmpBuf = new char[5];
        /**
         * Marks by ID read before the words, so each parsed word can take its mark as it is
         * created.
         */
        private SparseIntArray mMarks = null;
        /**
         * Local ID counter, separate from the outer one, starting at 0 for every loader.
         */
        private int mCounter = 0;

        public DictionaryLoader() {
            try {
                String path = AppUtils.initBaseDir(mContext, false);
                if (path != null) {
                    String fileName = "marks15_en.rc";

                    switch (AppUtils.getLanguageIndex(mContext))
                    {
                        case 1:
                            fileName = "marks15_cn.rc";
                            break;
                        case 2:
                            fileName = "marks15.rc";
                            break;
                        case 3:
                            fileName = "marks15_jp.rc";
                            break;
                    }

                    // Falls back to the shared marks file when no language-specific one exists.
                    if (!new File(path, fileName).exists())
                        fileName = "marks15.rc";

                    File file = new File(path, fileName);
                    if (file.exists()) {
                        InputStream ins = new FileInputStream(file);
                        ObjectInputStream obs = openRecordStream(ins);

                        int iSize = obs.readInt();
                        mMarks = new SparseIntArray(iSize);

                        for (int i = 0; i < iSize; i++)
                            mMarks.put(obs.readInt(), obs.readInt());

                        obs.close();
                        ins.close();
                    } else {
                        // The other mark file holds five sets of IDs, one per level from 1 to 5.
                        file = new File(path, "mark.rc");

                        if (file.exists()) {
                            InputStream ins = new FileInputStream(file);
                            ObjectInputStream obs = openRecordStream(ins);
                            Set<Integer> mrk;
                            mMarks = new SparseIntArray();

                            for (int i = 1; i < 6; i++) {
                                mrk = (HashSet<Integer>)obs.readObject();
                                for (Integer im : mrk)
                                    mMarks.put(im, i);
                            }

                            obs.close();
                            ins.close();
                        }
                    }
                }
            } catch (Exception ex) {}

            try {
                String loadPath = AppUtils.initBaseDir(mContext, false);
                if (loadPath != null) {
                    String fileName = "user_dictionary_en.txt";

                    switch (AppUtils.getLanguageIndex(mContext)) {
                        case 1:
                            fileName = "user_dictionary_cn.txt";
                            break;
                        case 2:
                            fileName = "user_dictionary.txt";
                            break;
                        case 3:
                            fileName = "user_dictionary_jp.txt";
                            break;
                    }

                    File file = new File(loadPath, fileName);
                    // A user dictionary replaces the packaged one entirely; when it exists the
                    // asset is never read.
                    if (file.exists()) {
                        InputStream ins = new FileInputStream(file);
                        BufferedReader obs = new BufferedReader(
                                new InputStreamReader(ins, "UTF8"));
                        parsePlainReader(obs);
                        obs.close();
                        // Recorded before returning early so both paths set the loaded size.
                        mLoadCount = mWordList.size();

                        return;
                    }
                }
            } catch (Exception ex) {
            }

            try {
                String fileName = "en_korean_en.dz";

                switch (AppUtils.getLanguageIndex(mContext))
                {
                    case 1:
                        fileName = "en_korean_cn.dz";
                        break;
                    case 2:
                        fileName = "en_korean_tw.dz";
                        break;
                    case 3:
                        fileName = "en_korean_jp.dz";
                        break;
                }

                InputStream ins = mContext.getResources().getAssets().open(fileName);
                GZIPInputStream obs = new GZIPInputStream(ins);
                BufferedReader ibr = new BufferedReader(new InputStreamReader(obs));
                parseBase64Reader(ibr);
                ibr.close();
                mLoadCount = mWordList.size();
            } catch (Exception ex) {
            }
        }

        /**
         * Each line is Base64 text that decodes to UTF-8. Lines that fail to decode are skipped
         * one by one.
         */
        protected void parseBase64Reader(BufferedReader iBr)
                throws IOException {
            String aLine;
            while ((aLine = iBr.readLine()) != null) {
                try {
                    if ((aLine = new String(Base64.decode(aLine, 0),
                            "UTF8").trim()).length() > 0)
                        parseLine(aLine);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Blank lines are skipped before trimming, so lines holding only spaces still reach
         * parseLine.
         */
        protected void parsePlainReader(BufferedReader iBr)
                throws IOException {
            String aLine;

            while ((aLine = iBr.readLine()) != null) {
                if (aLine.length() > 0)
                    parseLine(aLine.trim());
            }
        }

        /**
         * Splits a line at its last separator, either '=' or character 65309. Control characters
         * are dropped, and leading spaces of each part are skipped, but the key keeps its trailing
         * spaces. For example, "apple = fruit" gives the key "apple " and the meaning "fruit", and
         * "a=b=c" gives the key "b".
         */
        protected void parseLine(String aLine) {
            int i, iCounter = 0, iLength = aLine.length();
            char c;
            String sKr = null, sCh = null;

            if (iLength <= 0) return;

            if (mLBuf.length < iLength) {
                mLBuf = new char[iLength];
                mTmpBuf = new char[iLength];
            }

            aLine.getChars(0, iLength, mLBuf, 0);

            for (i = 0; i < iLength; i++) {
                c = mLBuf[i];

                if (c < 0x20) continue;

                else if (c == '=' || c == 65309) {
                    sKr = new String(mTmpBuf, 0, iCounter);
                    iCounter = 0;
                } else {
                    if (c != ' ' || iCounter != 0)
                        mTmpBuf[iCounter++] = c;
                    if (i == iLength - 1) {
                        if (sKr == null)
                            sKr = new String(mTmpBuf, 0, iCounter);
                        else
                            sCh = new String(mTmpBuf, 0, iCounter);
                    }
                }
            }
            // Only lines with a non-empty part after a separator become words. A line ending in a
            // separator or with none is dropped.
            if (sCh != null) {
                Map<String, String> e = new HashMap<String, String>(4);
                e.put("ID", String.valueOf(++mCounter));
                e.put("Kr", sKr);
                e.put("Ch", sCh);

                if(mMarks != null)
                {
                    // The ID just assigned looks up the mark, and the lookup returns 0 when there
                    // is none.
                    int iMark = mMarks.get(mCounter);
                    if (iMark > 0)
                        e.put("Mk", String.valueOf((char)(iMark + '0')));
                }

                mWordList.add(e);
            }
        }
    }

    /* EntryLoader */
    protected class EntryLoader {
        char[] mLBuf = new char[5];
        char[] mTmpBuf = new char[5];
        /**
         * When set, a differing meaning overwrites "Ch"; otherwise it is stored as "UsI".
         */
        boolean mIsUse = false;
        /**
         * Dictionary ID mapped to the order in which its number appeared.
         */
        SparseIntArray mMarks = new SparseIntArray();
        /**
         * Key index over the list, built on the first parsed line and discarded when the
         * constructor ends, so each load sees the list as it is.
         */
        Map<String, Map<String, String>> dMap = null;

        public EntryLoader(InputStream iStr, String encoding, boolean toUser)
        {
            try {
                mIsUse = toUser;
                // UTF-8 is used unless an encoding is given. Read errors end the load, keeping
                // whatever was parsed up to that point.
                BufferedReader nBr = new BufferedReader(new InputStreamReader(iStr, encoding == null ? "UTF8" : encoding));
                readAll(nBr);
                nBr.close();
            } catch (Exception ex) {}

            dMap = null;
        }

        protected void parseLine(String aLine) {
            int iLength = aLine.length(), iCounter = 0;
            if (iLength <= 0)
                return;

            if (mLBuf.length < iLength) {
                mLBuf = new char[iLength];
                mTmpBuf = new char[iLength];
            }

            aLine.getChars(0, iLength, mLBuf, 0);
            Map<String, String> e = null;
            String sKr = null, sCh = null;

            for (int i = 0; i < iLength; i++) {
                char c = mLBuf[i];
                if (c < 0x20)
                    continue;

                else if (c == '=' || c == 65309) {
                    sKr = new String(mTmpBuf, 0, iCounter);
                    iCounter = 0;
                } else {
                    if (c != ' ' || iCounter != 0)
                        mTmpBuf[iCounter++] = c;

                    if (i == iLength - 1) {
                        if (sKr == null)
                            sKr = new String(mTmpBuf, 0, iCounter);
                        else
                            sCh = new String(mTmpBuf, 0, iCounter);
                    }
                }
            }

            // a bare number is an id of a dictionary word
            if (sCh == null){
                try {
                    // The whole raw line must parse as an integer, so a number with surrounding
                    // spaces is treated as a key instead. The order number comes from the outer
                    // counter, which callers reset to 0 before loading.
                    mMarks.put(Integer.valueOf(aLine), ++mCounter);
                    return;
                } catch (NumberFormatException ignored) {}
            }

            if (dMap == null) {
                dMap = new LinkedHashMap<String, Map<String, String>>();

                // Only the first word per key is indexed, matching findByKey.
                for (Map<String, String> eTmp : mWordList) {
                    String sKey = eTmp.get("Kr");

                    if (!dMap.containsKey(sKey))
                        dMap.put(sKey, eTmp);
                }
            }

            if(sKr != null && sKr.length() > 0) {
                if(dMap.containsKey(sKr))
                    e = dMap.get(sKr);

                if (e != null) {
                    // A word picked twice keeps its first order number.
                    if (e.containsKey("Pk") && e.get("Pk").charAt(0) == '1') {
                        if (!e.containsKey("Lid"))
                            e.put("Lid", String.valueOf(++mCounter));
                    } else {
                        e.put("Pk", "1");
                        e.put("Lid", String.valueOf(++mCounter));
                    }

                    // A meaning equal to the dictionary's, or no meaning at all, clears any
                    // earlier "UsI".
                    if(sCh != null && sCh.length() > 0 && !sCh.equals(e.get("Ch")))
                        e.put(mIsUse ? "Ch" : "UsI", sCh);
                    else
                        e.remove("UsI");
                } else if (sCh != null) {
                    // A new key becomes a picked word flagged "USER", with the next ID after the
                    // list size, and is indexed so later lines find it.
                    e = new HashMap<String, String>(6);
                    e.put("ID", Integer.toString(mWordList.size() + 1));
                    e.put("Kr", sKr);
                    e.put("Ch", sCh);
                    e.put("Pk", "1");
                    e.put("Lid", String.valueOf(++mCounter));
                    e.put("USER", "1");
                    mWordList.add(e);
                    dMap.put(sKr, e);
                }
            }
        }

        protected void readAll(BufferedReader iBr) throws IOException {
            String aLine;
            // An empty stream leaves the list untouched.
            if ((aLine = iBr.readLine()) == null) return;

            if (aLine.length() > 0)
            {
                // A leading byte-order mark is removed so the first key matches.
                if (aLine.charAt(0) == 0xfeff)
                    aLine = aLine.substring(1);
                parseLine(aLine);
            }

            while ((aLine = iBr.readLine()) != null) {
                parseLine(aLine);
            }

            // Bare-number picks are applied after all lines, so their order numbers come from
            // where the numbers appeared in the file.
            if (mMarks.size() > 0) {
                for (Map<String, String> e : mWordList) {
                    String idTmp = e.get("ID");

                    if (idTmp == null)
                        continue;

                    Integer id = Integer.valueOf(idTmp);

                    // SparseIntArray returns 0 for IDs that were not listed, which the next test
                    // skips.
                    Integer iKey = mMarks.get(id);
                    if (iKey > 0) {
                        e.put("Pk", "1");
                        e.put("Lid", iKey.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns true when every character up to the end is printable or a tab, CR or LF. The stream
     * is rewound with reset, so the caller must mark it with a limit covering what the reader
     * consumes; otherwise reset throws and the result is false.
     */
    public boolean isTextFile(InputStream inStream)
    {
        try
        {
            int iTmp;
            boolean res;

            BufferedReader br = new BufferedReader(new InputStreamReader(inStream, "UTF8"));

            do
            {
                iTmp = br.read();
                // EOF counts as acceptable, so an empty stream is text.
                boolean block = iTmp == -1 | iTmp == 13 | iTmp == 10 | iTmp == 9;
                boolean another = !Character.isISOControl(iTmp);
                res = another | block;
            } while (res && iTmp != -1);

            inStream.reset();
            return res;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Loads a wordbook from the user classification directory and merges its record, without
     * changing the open name, path or order counter.
     */
    public void loadStorageFile(String fileName, boolean toUser)
    {
        try
        {
            String dir = AppUtils.getUserClassifyDir(mContext, false);
            if (dir != null)
            {
                File fTmp = new File(dir, fileName);
                if (fTmp.exists())
                {
                    InputStream inStr = new FileInputStream(fTmp);
                    new EntryLoader(inStr, null, toUser);
                    inStr.close();

                    loadUserData(fileName);
                }
            }

        }
        catch (Exception ignore){}
    }

    /**
     * Copies a stream into the user classification directory. It returns false when the directory
     * is missing, the file already exists, or the copy fails.
     */
    public boolean copyToStorage(InputStream inStr, String fileName)
    {
        boolean success = true;

        String path = AppUtils.getUserClassifyDir(mContext, true);

        if (path != null) {
            try {
                File file = new File(path, fileName);
                // An existing file is never overwritten.
                if (!file.exists()) {
                    file.createNewFile();
                    OutputStream fw = null;
                    try {
                        fw = new FileOutputStream(file);

                        int cnt;
                        byte[] bf = new byte[8192];

                        while ((cnt = inStr.read(bf)) != -1)
                            fw.write(bf, 0, cnt);
                    } catch (IOException ex) {
                        // On a failed copy both streams are closed and the partial file removed
                        // before the error reaches the outer catch.
                        closeQuietly(inStr, fw);
                        file.delete();
                        throw ex;
                    }

                    inStr.close();
                    fw.close();
                } else
                    success = false;
            } catch (Exception ex) {
                success = false;
            }
        }
        else
            success = false;

        return success;
    }

    /**
     * Loads words from a stream without merging any record, then closes it. Errors are ignored.
     */
    public void importStream(InputStream inStr, boolean toUser)
    {
        try
        {
            if (inStr != null)
            {
                new EntryLoader(inStr, null, toUser);

                inStr.close();
            }
        }
        catch (Exception ignore){}
    }

    /**
     * Opens every record file read in this class. Any serialized class outside RECORD_CLASSES is
     * rejected with InvalidClassException before it is resolved, and the callers' catch blocks
     * turn that into a skipped record.
     */
    private static ObjectInputStream openRecordStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!RECORD_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unexpected class in record file");
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Closes each non-null stream, ignoring close errors, so cleanup in a catch block cannot
     * throw.
     */
    private static void closeQuietly(Closeable... streams) {
        for (Closeable c : streams) {
            if (c == null) continue;
            try {
                c.close();
            } catch (IOException ignored) {}
        }
    }

	/**
	 * Package-level access to the stored Context for the inner tasks and error toasts.
	 */
	Context getContext() {
		return mContext;
	}
}
