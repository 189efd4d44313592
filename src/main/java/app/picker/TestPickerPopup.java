/*
 * Shows a popup grid of test methods anchored to a view, lets the user pick one, and reports the
 * pick through OnTestPickedListener once AppUtils.chooseTestCount runs its callback. The
 * constructor inflates the layout and builds a TestPickerAdapter, which loads the tile order from
 * the "TestPickerList" preference. showAt then sizes the popup, places it below, above or centred
 * around the anchor, positions the matching arrow and picks an enter animation. Tapping a tile
 * dismisses the popup. When the callback fires, the chosen test is written to the front of the
 * saved order, so the most recently picked test leads the grid the next time an adapter is built.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldaren.R;
import com.jaldaren.memory_test_activity;
import com.jaldaren.run_word_hdltest_activity;
import com.jaldaren.test_one_handle;
import com.taltarix.bubble_pop_activity;
import com.taltarix.compete_activity;
import com.taltarix.little_word_activity;
import com.taltarix.puzzle_word_activity;
import com.taltarix.spell_seven_activity;
import com.taltarix.type_shift_activity;
import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class TestPickerPopup extends PopupBase {

    private GridView gridView;
    private ImageView arrowDownView;
    private ImageView arrowUpView;
    private LayoutInflater inflater;
    private Animation bounceAnimation;
    private String title;
    private OnTestPickedListener listener;
    private int popPosition;
    private boolean animate;
    private int selectedIndex;

    /**
     * With a null title the constructor returns right after super, so inflater, bounceAnimation,
     * contentView and gridView stay null; later calls that touch them throw, and showAt swallows
     * that inside its catch.
     */
    public TestPickerPopup(Context context, String title) {
        super(context);
        if (title == null)
            return;
        this.title = title;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bounceAnimation = AnimationUtils.loadAnimation(context, R.anim.rail);
        // Overshooting curve: rises past 1 and settles back for a bounce effect
        bounceAnimation.setInterpolator(input -> {
            // Worked numbers: input 0 gives -0.01, the peak of 1.2 comes near input 0.71 (where x
            // is 1.1), and input 1 gives about 0.9975, so the curve ends just short of its final
            // value.
            float x = (input * 1.55F);
            return (1.2F - (x - 1.1F) * (x - 1.1F));
        });
        // setupLayout reads inflater and title, so it must run after both are assigned.
        setupLayout(R.layout.test_picker_dialog);
        // Only the value 4 lets applyPopupAnimation choose left, centre or right from the anchor's
        // position; values 1 to 3 force a single side.
        popPosition = 4;
        animate = true;
        selectedIndex = 0;
    }

    /**
     * Runs as the chooseTestCount callback: it first stores d at the front of the saved order,
     * then hands the listener d's activity class, mode and resolved title. Any exception here is
     * swallowed, so the listener may not be reached.
     */
    private void selectTest(TestMethod d) {
        try {
            final TestPickerAdapter adapter = ((TestPickerAdapter) gridView.getAdapter());
            adapter.saveOrder(d);
            final OnTestPickedListener listener = this.listener;
            if(listener != null) {
                listener.onTestPicked(d.activityClass, d.mode, context.getString(d.getTitleRes()));
            }
        } catch (Exception ignored) {
        }
    }

    private void handleItemClick(AdapterView parent, View view, int position, long id) {
        // Dismissal comes first, so the popup closes even if the lookup or the cast of context to
        // Activity throws; the negated needsConfirm becomes chooseTestCount's second argument,
        // with selectTest as the callback.
        dismiss();
        try {
            final TestMethod d = (TestMethod) gridView.getAdapter().getItem(position);
            AppUtils.chooseTestCount((Activity) context, !d.needsConfirm, () -> selectTest(d));
        } catch (Exception ignored) {
        }
    }

    /**
     * An arrowAlign of 0 uses the up arrow's width and the PopDown styles. With popPosition 4 the
     * screen is split into quarters: on a 1080 px screen (quarter 270), a viewCenterX of 500 gets
     * the centre style, 900 the right style and 100 the left style.
     */
    private void applyPopupAnimation(int screenWidth, int anchorCenterX, int arrowAlign) {
        // Half the shown arrow's measured width is subtracted, so the comparisons use the arrow's
        // left edge rather than the anchor centre.
        final int arrowView = (arrowAlign == R.id.arrow_down ? arrowDownView : arrowUpView).getMeasuredWidth() / 2;
        int viewCenterX = anchorCenterX - arrowView;
        switch (popPosition) {
            case 1:
                popupWindow.setAnimationStyle(arrowAlign == R.id.arrow_down ? R.style.Animations_PopUpMenu_Left :R.style.Animations_PopDownMenu_Left);
                break;
            case 2:
                popupWindow.setAnimationStyle(arrowAlign == R.id.arrow_down ? R.style.Animations_PopUpMenu_Right :R.style.Animations_PopDownMenu_Right);
                break;
            case 3:
                popupWindow.setAnimationStyle(arrowAlign == R.id.arrow_down ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;
            case 4:
                int screenWidth4 = screenWidth / 4;
                if (viewCenterX > screenWidth4
                        && viewCenterX < screenWidth4 * 3) {
                    popupWindow.setAnimationStyle(arrowAlign == R.id.arrow_down ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    popupWindow.setAnimationStyle(viewCenterX > screenWidth4 ? (arrowAlign == R.id.arrow_down ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right) :
                            (arrowAlign == R.id.arrow_down ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left));
                }
                break;
        }
    }

    /**
     * The title bar, title text, adapter and click listener are only set up when the layout
     * contains the grid; the content view is passed to setContentView either way.
     */
    private void setupLayout(int layoutResID) {
        contentView = inflater.inflate(layoutResID, null);
        gridView = contentView.findViewById(R.id.gv_test_picker);
        arrowDownView = contentView.findViewById(R.id.arrow_down);
        arrowUpView = contentView.findViewById(R.id.arrow_up);
        if(gridView != null) {
            contentView.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
            ((TextView)contentView.findViewById(R.id.test_title)).setText(title);
            gridView.setVisibility(View.VISIBLE);
            gridView.setAdapter(new TestPickerAdapter());
            gridView.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));
        }
        setContentView(contentView);
    }

    /**
     * xOffset is the anchor centre measured from the popup's left edge, so a left margin of
     * xOffset - arrowWidth/2 centres the arrow on the anchor. The up arrow sits at the top (margin
     * 0), and the down arrow sits at the bottom, at totalHeight minus its own height. With
     * arrowAlign 0, the down arrow becomes showArrow, and both arrows end up hidden.
     */
    private void positionArrow(int arrowAlign, int xOffset, int totalHeight) {
        final ImageView showArrow = (arrowAlign == R.id.arrow_up ? arrowUpView : arrowDownView);
        final ImageView hideArrow = (arrowAlign == R.id.arrow_up ? arrowDownView : arrowUpView);
        final int arrowHeight;
        final int arrowWidth;
        if (arrowAlign != 0) {
            showArrow.setVisibility(View.VISIBLE);
            arrowWidth = showArrow.getMeasuredWidth();
            arrowHeight = arrowAlign == R.id.arrow_up ? 0 : totalHeight - showArrow.getMeasuredHeight();
            try {
                // The existing layout params are copied so only the margins change; if this fails,
                // the arrow stays where the layout put it.
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(showArrow.getLayoutParams());
                p.setMargins(xOffset - arrowWidth / 2, arrowHeight, 0, 0);
                showArrow.setLayoutParams(p);

            } catch (Exception ignored) {
            }
        } else {
            showArrow.setVisibility(View.INVISIBLE);
        }
        hideArrow.setVisibility(View.INVISIBLE);
    }

    public void setListener(OnTestPickedListener listener) {
        this.listener = listener;
    }

    /**
     * Each constant's ordinal is what TestPickerList stores, so reordering, inserting or removing
     * constants changes which test a saved index refers to.
     */
    enum TestMethod {
                                                                                                                eGame1(test_one_handle.class,           1,  R.drawable.icon_question,   R.string.test_method_1, true),
                                                                                                                eGame2(little_word_activity.class,      0,  R.drawable.icon_little_word,R.string.test_method_2, false),
                                                                                                                eGame3(run_word_hdltest_activity.class, 1,  R.drawable.icon_run_word,   R.string.test_method_3, true),
                                                                                                                eGame4(test_one_handle.class,  	        2,  R.drawable.icon_type_word,  R.string.test_method_4, true),
                                                                                                                eGame5(run_word_hdltest_activity.class, 2,  R.drawable.icon_exchange,   R.string.test_method_5, true),
                                                                                                                eGame6(memory_test_activity.class,      1,  R.drawable.icon_purble_pairs2, R.string.test_method_6, false),
                                                                                                                eGame7(memory_test_activity.class,      2,  R.drawable.icon_purble_pairs1, R.string.test_method_7, false),
                                                                                                                eGame8(compete_activity.class,          0,  R.drawable.icon_compete,    R.string.test_method_8, false),
                                                                                                                eGame9(bubble_pop_activity.class,       0,  R.drawable.icon_bubble,     R.string.test_method_9, false),
                                                                                                                eGame10(spell_seven_activity.class,     0,  R.drawable.icon_spell_seven,R.string.test_method_10, false),
                                                                                                                eGame11(puzzle_word_activity.class,     0,  R.drawable.icon_puzzle_word,R.string.test_method_11, false),
                                                                                                                eGame12(type_shift_activity.class,      0,  R.drawable.icon_type_shift, R.string.test_method_12, false);

        Class<?> activityClass;
        int iconRes;
        int titleRes;
        /**
         * mode reaches the listener unchanged, while needsConfirm is negated before it reaches
         * chooseTestCount.
         */
        int mode;
        boolean needsConfirm;

        TestMethod(Class<?> cls, int engineMode, int icon, int title, boolean confirm) {
            activityClass = cls;
            mode = engineMode;
            iconRes = icon;
            titleRes = title;
            needsConfirm = confirm;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    /**
     * Holds the tests in display order; the list is fixed once built, and saveOrder only changes
     * what the next adapter will load.
     */
    private class TestPickerAdapter extends BaseAdapter {

        ArrayList<TestMethod> tests;

        TestPickerAdapter() {
            tests = new ArrayList<>();
            // The stored value is a comma-separated list of ordinals. StringTokenizer skips empty
            // tokens, so the trailing comma that saveOrder writes is harmless, and an empty string
            // yields no tokens. A token that is not a number, or is out of range, throws out of
            // this constructor.
            final String items = AppUtils.getPrefs(context).getString("TestPickerList", "");
            StringTokenizer tokenizer = new StringTokenizer(items, ",");
            while(tokenizer.hasMoreTokens()) {
                tests.add(TestMethod.values()[Integer.parseInt(tokenizer.nextToken())]);
            }
            // A list shorter than the enum, as on first use or after constants are added, is
            // replaced by declaration order; a list of full length is kept as stored.
            if(tests.size() < TestMethod.values().length) {
                tests.clear();
                tests.addAll(Arrays.asList(TestMethod.values()));
            }
        }

        /**
         * Does the same steps as selectTest, but is reached from row clicks set up in getView.
         */
        private void pickTest(TestMethod d) {
            try {
                this.saveOrder(d);
                final OnTestPickedListener listener = TestPickerPopup.this.listener;
                if(listener != null) {
                    listener.onTestPicked(d.activityClass, d.mode, context.getString(d.getTitleRes()));
                }
            } catch (Exception ignored) {
            }
        }

        private void handleViewClick(int position, View v) {
            // Like handleItemClick, the popup closes first; then the test at position is looked up
            // and passed to chooseTestCount, with pickTest as the callback.
            dismiss();
            try {
                final TestMethod d = (TestMethod) gridView.getAdapter().getItem(position);
                AppUtils.chooseTestCount((Activity) context, !d.needsConfirm, () -> pickTest(d));
            } catch (Exception ignored) {
            }
        }

        // Saves the picked test first, followed by the others in their current order
        void saveOrder(TestMethod d) {
            SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
            // Example: with tests in order 0,1,2 and d of ordinal 2, the string becomes "2,0,1,".
            // d is skipped in the loop, so it appears once, and every entry ends with a comma.
            final StringBuilder order = new StringBuilder().append(d.ordinal()).append(",");
            for (int i = 0; i < tests.size(); i++) {
                if(tests.get(i) != d) {
                    order.append(tests.get(i).ordinal()).append(",");
                }
            }
            editor.putString("TestPickerList", order.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }

        @Override
        public final int getCount() {
            return tests.size();
        }

        @Override
        public final Object getItem(int position) {
            // Past the end it returns null, which getView treats as nothing to bind.
            return (position < tests.size() ? tests.get(position) : null);
        }

        @Override
        public final long getItemId(int id) {
            // The position doubles as the id.
            return id;
        }

        private class ViewHolder {
            ImageView icon;
            TextView titleView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a holder is built and styled once per new view, then reused
            // through the view's tag.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.menuaction_item_horizontal, parent, false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.iv_icon);
                holder.icon.setPadding(3, 3, 3, 3);
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.titleView.setTextColor(Color.BLACK);
                holder.titleView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                holder.titleView.setMaxLines(2);
                holder.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TestMethod d = (TestMethod) getItem(position);
            if(d != null) {
                holder.icon.setImageResource(d.getIconRes());
                holder.titleView.setText(d.getTitleRes());
                // Each bound row gets its own listener that captures position and routes to
                // handleViewClick.
                convertView.setOnClickListener(v -> handleViewClick(position, v));
            }
            return convertView;
        }
    }

    @Override
    public void showAt(View anchor) {
        // All placement is in screen pixels derived from the anchor's on-screen rectangle. Every
        // exception is swallowed, so a failure leaves the popup in whatever state it reached.
        try {
            show();

            final int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
            final DisplayMetrics dimensions = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dimensions);
            final int screenWidth = dimensions.widthPixels;
            final int screenHeight = dimensions.heightPixels;
            contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            final int popupWidth;
            // Portrait gets 80% of the width and 3 columns; landscape gets 90% and 5 columns. On a
            // 1080 x 1920 screen, the popup is 864 px wide.
            if(screenHeight > screenWidth) {
                popupWidth = (int) ((float) screenWidth * 0.8f);
                gridView.setNumColumns(3);
            } else {
                popupWidth = (int) ((float) screenWidth * 0.9f);
                gridView.setNumColumns(5);
            }
            popupWindow.setWidth(popupWidth);
            contentView.measure(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            int totalHeight = contentView.getMeasuredHeight();
            // Height is capped at 75% of the screen, which is 1440 px on a 1920 px screen; the
            // window height is only set explicitly when the cap applies.
            int maxHeight = (int) ((float) screenHeight * 0.75f);
            if(totalHeight > maxHeight) {
                totalHeight = maxHeight;
                popupWindow.setHeight(totalHeight);
            }

            // yOffset starts vertically centred and stays that way only when the popup fits
            // neither below nor above the anchor.
            int xOffset = 0, yOffset = (screenHeight - totalHeight) / 2;
            final int arrowAlign;
            // The popup is centred, then pulled toward the anchor when the anchor centre falls
            // outside it. With 1080 and 864, xOffset is 108; an anchor centred at 50 aligns the
            // popup's left edge with anchor.left, and one centred at 1000 aligns the right edges.
            if (screenWidth > popupWidth) {
                xOffset = (screenWidth - popupWidth) / 2;
                if (anchorRect.centerX() < xOffset) {
                    xOffset = anchorRect.left;
                } else if (xOffset + popupWidth < anchorRect.centerX()) {
                    xOffset = anchorRect.right - popupWidth;
                }
            }
            // Below the anchor is preferred, with the up arrow; above is next, with the down
            // arrow; otherwise no arrow is shown.
            if (anchorRect.bottom + totalHeight < screenHeight) {
                arrowAlign = R.id.arrow_up;
                yOffset = anchorRect.bottom;
            } else if (anchorRect.top > totalHeight) {
                arrowAlign = R.id.arrow_down;
                yOffset = anchorRect.top - totalHeight;
            } else {
                arrowAlign = 0;
            }
            // The arrow takes the anchor centre relative to the popup, while the animation takes
            // it in screen pixels.
            positionArrow(arrowAlign, anchorRect.centerX() - xOffset, totalHeight);
            applyPopupAnimation(screenWidth, anchorRect.centerX(), arrowAlign);
            // When the anchor comes from another context, the positive screen offsets of its root
            // view are subtracted, so the offsets are measured from that root.
            if(context != anchor.getContext()) {
                final int[] anchorLoc = new int[2];
                anchor.getRootView().getLocationOnScreen(anchorLoc);
                if(anchorLoc[0] > 0)
                    xOffset -= anchorLoc[0];
                if(anchorLoc[1] > 0)
                    yOffset -= anchorLoc[1];
            }

            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
            // animate is set true in the constructor and not changed in this class, so the bounce
            // starts on every show, once the window is placed.
            if(animate) {
                gridView.startAnimation(bounceAnimation);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives the picked test's activity class, its mode number and its title string already
     * resolved from resources.
     */
    public interface OnTestPickedListener {
        void onTestPicked(Class<?> cls, int mode, String title);
    }
}
