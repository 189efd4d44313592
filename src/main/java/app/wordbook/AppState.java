package app.wordbook;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrivel.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared word-list and session state of the screens. The list holds WordBook's own entry
 * maps, so scores and marks set on them reach WordBook; it is a new list on every rebuild, since
 * screens lower in the back stack keep the old one.
 */
public class AppState {
	public enum ListMode { eAny, eMarkOnly, eWrongRec, eMinusScoreWord, eNumber, eLevel, eReviewWord, eUserClassify, eLearnPlan }

	private static final String VOWELS = "\u314f\u3151\u3153\u3155\u3157\u315b\u315c\u3160\u3161\u3163";
	private static final String CONSONANTS = "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314e";

	private static AppState mInstance = null;

	/* Korean speech of the device is usable; each screen sets it in its onInit */
	public boolean ttsReady = false;
	/* the user's own meaning (UsI) is shown before the dictionary's (Ch) */
	public boolean userPriority = true;
	public boolean clearUserInfo = false;
	/* eLevel lists the Hangul letters of mAlphabetType instead of level words */
	public boolean alphabetMode = false;
	/* the star filter hides some words of the list */
	public boolean controlMarked = false;

	public int correctCount = 0;
	public int wrongCount = 0;
	public int subScore = 0;
	public int bonusScore = 0;
	public int extraScore = 0;
	public int passCount = 0;
	public int failCount = 0;
	public int transDelay = 0;

	private List<Map<String, String>> mWords = new ArrayList<Map<String, String>>();
	private ListMode mMode = ListMode.eAny;
	private int mNumber = 0;
	private int mStarMask = AppUtils.fullStarMask;
	private int mClassifyMode = 0;
	private char mKind = '0';
	private char mAlphabetType = 'A';
	private String mDateRange = null;
	private Context mContext = null;
	private Set<String> mLevelWords = null;
	private final Map<Character, Set<String>> mLevels = new HashMap<Character, Set<String>>();

	private List<Map<String, String>> mQuiz = null;
	private int mCursor = 0;
	private boolean mFinished = false;
	private long mStartTime = System.currentTimeMillis();
	private long mTimeLeft = 0;
	private final List<Map<String, String>> mWrong = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> mRecords = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> mUsed = new ArrayList<Map<String, String>>();

	public static AppState getInstance() {
		if (mInstance == null)
			mInstance = new AppState();
		return mInstance;
	}

	private AppState() {
	}

	/* list selection */

	/* a fresh selection over the whole dictionary */
	public void loadWords() {
		resetSelection();
		alphabetMode = false;
		reload();
	}

	/* loads every level list shipped as an asset */
	public void prepareData() {
		for (char c = '1'; c <= '9'; c++)
			if (getLevelWords(c).isEmpty())
				break;
	}

	/* level n of the level dialog holds the words of level char n - 3 */
	public void loadLevel(int n) {
		getLevelWords((char) ('0' + n - 3));
	}

	/* the list of a screen's item; a user list selects the words of the open word book */
	public void loadList(Context context, String name) {
		mContext = context;
		mClassifyMode = 0;
		alphabetMode = false;
		if ("user_classify".equals(name))
			mMode = ListMode.eUserClassify;
		reload();
	}

	public void setListMode(ListMode mode) {
		mMode = mode == null ? ListMode.eAny : mode;
		reload();
	}

	public void setStarMask(int mask) {
		mStarMask = mask;
	}

	/* letters for eNumber, packed score range and days for eReviewWord */
	public void setNumber(int number) {
		mNumber = number;
	}

	/* level char for eLevel, '0' (days ago), 'R' (within days) or 'P' (date range) for eReviewWord */
	public void setKind(char kind) {
		mKind = kind;
	}

	/* 'V' vowels, 'C' consonants, 'A' combined letters */
	public void setAlphabetType(char type) {
		mAlphabetType = type;
	}

	/* eUserClassify: 0 words of the book, 1 the others, 2 all */
	public void setClassifyMode(int mode) {
		mClassifyMode = mode;
	}

	/* "MM/dd~MM/dd" for eReviewWord kind 'P'; the start may be "\u221e" */
	public void setDateRange(String range) {
		mDateRange = range;
	}

	public void resetSelection() {
		mMode = ListMode.eAny;
		mNumber = 0;
		mKind = '0';
		mStarMask = AppUtils.fullStarMask;
		mClassifyMode = 0;
		mDateRange = null;
		controlMarked = false;
	}

	public void clear() {
		mWords = new ArrayList<Map<String, String>>();
	}

	/* key 0 list order (Lid), 1 Korean, 2 score, other dictionary order (ID) */
	public void sortList(final boolean ascending, final int key) {
		Collections.sort(mWords, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> one, Map<String, String> two) {
				int res;
				if (key == 1)
					res = one.get("Kr").compareToIgnoreCase(two.get("Kr"));
				else
					res = Integer.compare(sortValue(one, key), sortValue(two, key));
				return ascending ? res : -res;
			}
		});
	}

	private static int sortValue(Map<String, String> e, int key) {
		String v = e.get(key == 0 ? "Lid" : key == 2 ? "So" : "ID");
		try {
			return v == null ? (key == 2 ? 0 : Integer.MAX_VALUE) : Integer.parseInt(v);
		} catch (NumberFormatException ex) {
			return Integer.MAX_VALUE;
		}
	}

	/* the selected list itself: screens show, reorder and edit it */
	public List<Map<String, String>> getWordList() {
		return mWords;
	}

	public boolean isEmpty() {
		return mWords.isEmpty();
	}

	public int getWordCount() {
		return mWords.size();
	}

	public HashMap<String, String> getWord(int index) {
		return (HashMap<String, String>) mWords.get(index);
	}

	/* counts per review row {days, within, min score, max score} */
	public void fillReviewCounts(int[][] rows, int[] out) {
		for (int i = 0; i < rows.length && i < out.length; i++) {
			out[i] = 0;
			for (Map<String, String> e : WordBook.getInstance().getWordList())
				if (e != null && isReviewed(e, rows[i][2], rows[i][3], rows[i][0], rows[i][1] > 0 ? 'R' : '0'))
					out[i]++;
		}
	}

	/* builds the list again from WordBook's current entries */
	public void reload() {
		if (mMode == ListMode.eLearnPlan) {
			startPlan(null);
			return;
		}
		List<Map<String, String>> words = new ArrayList<Map<String, String>>();
		int stars = AppUtils.getStarCount();
		mLevelWords = mMode == ListMode.eLevel && !alphabetMode ? getLevelWords(mKind) : null;
		for (Map<String, String> e : WordBook.getInstance().getWordList()) {
			if (e == null || !isSelected(e))
				continue;
			int mark = getMark(e);
			// bit k - 1 is star level k; the top bit stands for unmarked words
			if ((mStarMask & (1 << (mark > 0 ? mark - 1 : stars - 1))) != 0)
				words.add(e);
		}
		mWords = words;
		if (mMode == ListMode.eUserClassify)
			sortList(true, 0);

		int full = (1 << stars) - 1;
		int mask = mMode == ListMode.eMarkOnly ? mStarMask | (1 << (stars - 1)) : mStarMask;
		controlMarked = (mask & full) != full;
	}

	private boolean isSelected(Map<String, String> e) {
		String kr = e.get("Kr");
		switch (mMode) {
			case eMarkOnly:
				return getMark(e) > 0;
			case eWrongRec:
				return e.containsKey("Ne");
			case eMinusScoreWord:
				return e.containsKey("So") && getScore(e) < 0;
			case eNumber:
				return kr != null && AppUtils.stripTags(kr).length() == mNumber;
			case eLevel:
				if (alphabetMode)
					return isLetter(kr, mAlphabetType);
				return mLevelWords.contains(kr);
			case eReviewWord:
				return isReviewed(e, (mNumber >> 16) - 50, ((mNumber >> 8) & 0xff) - 50, mNumber & 0xff, mKind);
			case eUserClassify:
				boolean picked = e.containsKey("Pk") && e.get("Pk").charAt(0) == '1';
				return mClassifyMode == 2 || picked == (mClassifyMode == 0);
			case eLearnPlan:
				return false;
			default:
				return true;
		}
	}

	private static boolean isLetter(String kr, char type) {
		if (kr == null || kr.length() != 1 || kr.charAt(0) < '\u3131' || kr.charAt(0) > '\u3163')
			return false;
		if (type == 'V')
			return VOWELS.indexOf(kr) >= 0;
		if (type == 'C')
			return CONSONANTS.indexOf(kr) >= 0;
		return VOWELS.indexOf(kr) < 0 && CONSONANTS.indexOf(kr) < 0;
	}

	/**
	 * Score within [min, max] and a date: kind 'R' studied within the last days, 'P' inside the
	 * date range, otherwise studied days or more ago (due for review).
	 */
	private boolean isReviewed(Map<String, String> e, int min, int max, int days, char kind) {
		int score = getScore(e);
		int ago = getDaysAgo(e.get("Da"));
		if (score < min || score > max || ago < 0)
			return false;
		if (kind == 'R')
			return ago <= days;
		if (kind == 'P') {
			String[] range = mDateRange == null ? new String[0] : mDateRange.split("~");
			int from = range.length > 0 ? getDaysAgo(range[0].trim()) : -1;
			int to = range.length > 1 ? getDaysAgo(range[1].trim()) : -1;
			return (from < 0 || ago <= from) && (to < 0 || ago >= to);
		}
		return ago >= days;
	}

	/* days since an "MM/dd" date (a later day is last year's), 999 for "\u221e", -1 for none */
	private static int getDaysAgo(String date) {
		if (date == null)
			return -1;
		if (date.startsWith("\u221e"))
			return 999;
		try {
			String[] md = date.split("/");
			Calendar today = Calendar.getInstance();
			Calendar day = (Calendar) today.clone();
			day.set(Calendar.MONTH, Integer.parseInt(md[0].trim()) - 1);
			day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(md[1].trim()));
			if (day.after(today))
				day.add(Calendar.YEAR, -1);
			return (int) ((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000L);
		} catch (Exception ex) {
			return -1;
		}
	}

	private static int getMark(Map<String, String> e) {
		String mk = e.get("Mk");
		return mk == null || mk.length() == 0 ? 0 : mk.charAt(0) - '0';
	}

	private static int getScore(Map<String, String> e) {
		try {
			return e.containsKey("So") ? Integer.parseInt(e.get("So")) : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/* the Korean words of asset level<c>.txt, one a line */
	private Set<String> getLevelWords(char c) {
		Set<String> words = mLevels.get(c);
		if (words != null)
			return words;
		words = new HashSet<String>();
		Context context = mContext != null ? mContext : WordBook.getInstance().getContext();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getAssets().open("level" + c + ".txt"), "UTF8"));
			String line;
			while ((line = br.readLine()) != null)
				if ((line = line.trim()).length() > 0)
					words.add(line);
			br.close();
			mLevels.put(c, words);
		} catch (Exception ignored) {}
		return words;
	}

	/* meanings */

	/* the user's meaning (UsI) under user priority, else the dictionary's (Ch); "" when none */
	public String getMeaning(Map<String, String> word) {
		if (word == null)
			return null;
		String s = userPriority && word.containsKey("UsI") ? word.get("UsI") : word.get("Ch");
		return s == null ? "" : s;
	}

	/* user meanings are shown (their words get the user icon) */
	public boolean hasUserDict() {
		return userPriority;
	}

	/* quiz session */

	/* a new session on the same list: counters, order, wrong and used words cleared */
	public void clearSession() {
		correctCount = wrongCount = subScore = bonusScore = extraScore = passCount = failCount = 0;
		mQuiz = null;
		mCursor = 0;
		mFinished = false;
		mWrong.clear();
		mRecords.clear();
		mUsed.clear();
		mStartTime = System.currentTimeMillis();
	}

	/* the list in random order, words scored below learnAtLeast first */
	public void prepareItems(int learnAtLeast) {
		List<Map<String, String>> order = new ArrayList<Map<String, String>>(mWords);
		Collections.shuffle(order);
		List<Map<String, String>> learned = new ArrayList<Map<String, String>>();
		mQuiz = new ArrayList<Map<String, String>>();
		for (Map<String, String> e : order)
			(getScore(e) < learnAtLeast ? mQuiz : learned).add(e);
		mQuiz.addAll(learned);
		mCursor = 0;
		mFinished = false;
	}

	/* the next word of the session, null when all were asked */
	public HashMap<String, String> nextWord() {
		if (mQuiz == null)
			prepareItems(0);
		if (mCursor >= mQuiz.size())
			return null;
		Map<String, String> e = mQuiz.get(mCursor++);
		addWord(e);
		return (HashMap<String, String>) e;
	}

	/* words asked so far, the current one included */
	public int getAskedCount() {
		return mCursor;
	}

	public int getItemTotalCount() {
		return Math.min(mWords.size(), AppUtils.testCount);
	}

	public boolean isFinished() {
		return mFinished || mWords.isEmpty() || (mQuiz != null && mCursor >= mQuiz.size());
	}

	/* marks the session complete (last word asked or time up); endTest then saves it */
	public void completeTest() {
		mFinished = true;
	}

	/* ends the session and saves the scores it gave */
	public void endTest() {
		mFinished = true;
		saveRound();
	}

	public void saveRound() {
		WordBook.getInstance().saveScoreRecord();
	}

	public void setStartTime(long time) {
		mStartTime = time;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setRemainingTime(long millis) {
		mTimeLeft = millis;
	}

	public long getRemainingTime() {
		return mTimeLeft;
	}

	/* wrong words */

	public void addWrongWord(Map<String, String> word) {
		if (word != null && !holds(mWrong, word))
			mWrong.add(word);
	}

	public boolean isWrongListEmpty() {
		return mWrong.isEmpty();
	}

	public String getWrongSummary(boolean withMeaning) {
		return getText(mWrong, withMeaning);
	}

	/* game rounds: words found this round, words used since the pool was reset */

	public void recordWord(Map<String, String> word) {
		if (word != null && !holds(mRecords, word))
			mRecords.add(word);
		addWord(word);
	}

	public void addWord(Map<String, String> word) {
		if (word != null && !holds(mUsed, word))
			mUsed.add(word);
	}

	public int getRecordedCount() {
		return mRecords.size();
	}

	public int getUsedCount() {
		return mUsed.size();
	}

	public String getUsedWordsText(boolean withMeaning) {
		return getText(mUsed, withMeaning);
	}

	public void clearRound() {
		mRecords.clear();
	}

	public void resetWordPool() {
		mUsed.clear();
		mCursor = 0;
	}

	public void resetRound() {
		clearRound();
		resetWordPool();
		mFinished = false;
	}

	/* word maps change their hash with So and Da, so lists are searched by identity */
	private static boolean holds(List<Map<String, String>> list, Map<String, String> word) {
		for (Map<String, String> e : list)
			if (e == word)
				return true;
		return false;
	}

	private String getText(List<Map<String, String>> list, boolean withMeaning) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> e : list) {
			sb.append(AppUtils.stripTags(e.get("Kr")));
			if (withMeaning)
				sb.append(' ').append(AppUtils.stripHtml(getMeaning(e)));
			sb.append('\n');
		}
		return sb.toString();
	}

	/* word notes */

	/* Korean speech of the device usable, as the note screen's TextToSpeech reported it */
	public boolean ttsAvailable = false;

	/* dictionary screens */

	/* the words with a wrong-answer record (eWrongRec), WordBook's own maps */
	public List<Map<String, String>> getHistoryList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> e : WordBook.getInstance().getWordList())
			if (e != null && e.containsKey("Ne"))
				list.add(e);
		return list;
	}

	/* the text a search looks in besides the word: the dictionary's and the user's meaning */
	public String getSearchText(Map<String, String> word) {
		String ch = word.get("Ch"), usi = word.get("UsI");
		return usi == null ? ch : ch == null ? usi : ch + "\n" + usi;
	}

	/* study plan */

	private int mLoadMode = 0;

	/* -5: loadData also builds the words of the current learning-plan period */
	public void setLoadMode(int mode) {
		mLoadMode = mode;
	}

	/* loads dictionary and score record on the calling thread, then the list of the load mode */
	public void loadData(Context context) {
		mContext = context;
		WordBook.getInstance().init(context, null);
		if (mLoadMode == -5) {
			mNumber = 0;
			startPlan(context);
		}
	}

	/* a session was prepared and still has words to ask */
	public boolean isQuizRunning() {
		return mQuiz != null && !isFinished();
	}

	/* the words of a learning object of learningobject_array: all, starred, wrong answers, level 1..;
	 * -1 the open user word book */
	public List<Map<String, String>> getWordList(int object) {
		return select(object == -1 ? ListMode.eUserClassify : object <= 0 ? ListMode.eAny : object == 1 ? ListMode.eMarkOnly
				: object == 2 ? ListMode.eWrongRec : ListMode.eLevel, (char) ('0' + object - 2));
	}

	/* the list a mode and kind select with every star, leaving the current selection as it was */
	private List<Map<String, String>> select(ListMode mode, char kind) {
		ListMode oldMode = mMode;
		char oldKind = mKind;
		int oldMask = mStarMask, oldClassify = mClassifyMode;
		boolean oldAlphabet = alphabetMode, oldMarked = controlMarked;
		List<Map<String, String>> oldWords = mWords;
		mMode = mode;
		mKind = kind;
		mStarMask = AppUtils.fullStarMask;
		mClassifyMode = 0;
		alphabetMode = false;
		reload();
		List<Map<String, String>> list = mWords;
		mMode = oldMode;
		mKind = oldKind;
		mStarMask = oldMask;
		mClassifyMode = oldClassify;
		alphabetMode = oldAlphabet;
		controlMarked = oldMarked;
		mWords = oldWords;
		return list;
	}

	/*
	 * The list becomes the words of the learning plan that learningPlan saved: the learning object
	 * (a user word book for -1) in the chosen order, cut into periods of m_nLearningQuality words.
	 * setNumber(n) picks period n (1 = the first); 0 the current one: by order (m_nLearningCType 0)
	 * the next words not yet scored m_nLearningAtleast, by interval (1) the period reached by the
	 * days (unit day/week/month) since m_beginningDate. Empty when the plan is done.
	 */
	public void startPlan(Context context) {
		if (context != null)
			mContext = context;
		SharedPreferences prefs = AppUtils.getPrefs(mContext != null ? mContext : WordBook.getInstance().getContext());
		int object = prefs.getInt("m_nLearningObjectSelect", 0);
		if (object == -1)
			WordBook.getInstance().loadNamedFile(prefs.getString("m_sUserClassifyObjective", null));
		mWords = getWordList(object);
		mMode = ListMode.eLearnPlan;
		sortList(prefs.getInt("m_nLearningAscendDescend", 0) == 0, prefs.getInt("m_nLearningSorting", 0));

		int quality = Math.max(1, prefs.getInt("m_nLearningQuality", 25));
		int period = mNumber - 1;
		if (mNumber <= 0 && prefs.getInt("m_nLearningCType", 0) == 0) {
			int atLeast = prefs.getInt("m_nLearningAtleast", 2);
			List<Map<String, String>> words = new ArrayList<Map<String, String>>();
			for (Map<String, String> e : mWords)
				if (getScore(e) < atLeast && words.size() < quality)
					words.add(e);
			mWords = words;
			return;
		} else if (mNumber <= 0) {
			int unit = prefs.getInt("m_nLearningUnit", 0);
			long days = unit == 1 ? 7 : unit == 2 ? 30 : 1;
			long since = System.currentTimeMillis() - prefs.getLong("m_beginningDate", 0);
			period = since < 0 ? -1 : (int) (since / (days * 86400000L));
		}
		int from = period * quality;
		mWords = period < 0 || from >= mWords.size() ? new ArrayList<Map<String, String>>()
				: new ArrayList<Map<String, String>>(mWords.subList(from, Math.min(mWords.size(), from + quality)));
	}

	/* ---- games: spell seven, type shift, little word ---- */

	/* words of the session with fewer than min or more than max letters are skipped */
	public void setRange(int min, int max) {
		if (mQuiz == null)
			prepareItems(0);
		for (int i = mQuiz.size() - 1; i >= mCursor; i--) {
			int len = AppUtils.stripTags(mQuiz.get(i).get("Kr")).length();
			if (len < min || len > max)
				mQuiz.remove(i);
		}
	}
}
