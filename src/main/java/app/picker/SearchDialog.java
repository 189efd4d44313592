/*
 * A one-row dialog with a keyword field and a button that show(View) places under an anchor; both
 * search paths dismiss it and pass the field's current text to the listener.
 */
package app.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jaldaren.R;

/**
 * A small dialog with a search field, shown under its anchor. Search (the button or the
 * keyboard's search key) hands the keyword, possibly empty, to the listener and closes it.
 */
public class SearchDialog extends Dialog {

    private final EditText keywordField;
    private OnSearchListener listener;

    public SearchDialog(Activity activity) {
        super(activity);
        LinearLayout row = new LinearLayout(activity);
        keywordField = new EditText(activity);
        keywordField.setSingleLine(true);
        keywordField.setHint(R.string.search_dialog_hint);
        keywordField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only the search key, runs a search; returning true marks the
        // action handled.
        keywordField.setOnEditorActionListener((v, actionId, event) -> search());
        // Width 0 with weight 1 gives the field all the width the button leaves.
        row.addView(keywordField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button searchButton = new Button(activity);
        searchButton.setText(R.string.search_dialog_go);
        searchButton.setOnClickListener(v -> search());
        row.addView(searchButton);
        setContentView(row);
        setCanceledOnTouchOutside(true);
    }

    private boolean search() {
        dismiss();
        if (listener != null)
            listener.onSearch(keywordField.getText().toString());
        return true;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // With no anchor or no window the dialog opens at its default place.
        if (anchor != null && getWindow() != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // With TOP gravity, y counts from the screen top; an anchor at 200 with height 48 puts
            // the dialog at 248, just under it.
            params.gravity = Gravity.TOP;
            params.y = location[1] + anchor.getHeight();
            getWindow().setAttributes(params);
        }
        show();
    }

    public interface OnSearchListener {
        void onSearch(String keyword);
    }
}
