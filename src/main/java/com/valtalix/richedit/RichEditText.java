package com.valtalix.richedit;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import com.jaldaren.R;

/**
 * An EditText for notes with bold, italic, colour, link and image. attachToolBar fills a row with
 * the buttons; colour and image are chosen by the screen through the two pickers it sets.
 */
public class RichEditText extends EditText {

	private final StyleToggle bold = new StyleToggle(Typeface.BOLD);
	private final StyleToggle italic = new StyleToggle(Typeface.ITALIC);
	private final UrlSpanHandler link = new UrlSpanHandler();
	private ColorPickerListener colorPicker;
	private ImagePickerListener imagePicker;

	public RichEditText(Context context) {
		super(context);
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorPicker(ColorPickerListener colorPicker) {
		this.colorPicker = colorPicker;
	}

	public void setImagePicker(ImagePickerListener imagePicker) {
		this.imagePicker = imagePicker;
	}

	public void attachToolBar(TableRow toolBar) {
		if (toolBar == null)
			return;
		addToolButton(toolBar, R.string.richedit_bold, Typeface.BOLD, v -> toggle(bold));
		addToolButton(toolBar, R.string.richedit_italic, Typeface.ITALIC, v -> toggle(italic));
		addToolButton(toolBar, R.string.richedit_color, Typeface.NORMAL, v -> {
			if (colorPicker != null)
				colorPicker.onPickColor(new ColorPicker(this));
		});
		addToolButton(toolBar, R.string.richedit_link, Typeface.NORMAL, v -> editLink());
		addToolButton(toolBar, R.string.richedit_image, Typeface.NORMAL, v -> {
			if (imagePicker != null)
				imagePicker.onPickImage();
		});
	}

	private void addToolButton(TableRow toolBar, int titleRes, int style, View.OnClickListener action) {
		Button button = new Button(getContext());
		button.setText(titleRes);
		button.setTypeface(null, style);
		button.setAllCaps(false);
		button.setOnClickListener(action);
		toolBar.addView(button);
	}

	private void toggle(StyleToggle style) {
		style.applyAll(this, !style.hasStyleValue(this));
	}

	/** The address is asked for the selection as it was when the button was pressed; an empty one removes the link. */
	private void editLink() {
		Range range = new Range(this);
		EditText urlField = new EditText(getContext());
		urlField.setSingleLine(true);
		urlField.setHint("https://");
		urlField.setText(link.hasStyleValue(this));
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.richedit_link)
				.setView(urlField)
				.setPositiveButton(android.R.string.ok, (dialog, which) ->
						link.applyRange(this, range.getStart(), range.getEnd(), urlField.getText().toString().trim()))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Puts the picture at the cursor (in place of a selection), scaled down to the editor's width.
	 * Html.toHtml writes it as an img tag with the path as its src.
	 */
	public void insertImage(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return;
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (maxWidth > 0 && width > maxWidth) {
			height = height * maxWidth / width;
			width = maxWidth;
		}
		drawable.setBounds(0, 0, width, height);
		SpannableStringBuilder image = new SpannableStringBuilder("\uFFFC");
		image.setSpan(new ImageSpan(drawable, path), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Range range = new Range(this);
		getText().replace(range.getStart(), range.getEnd(), image);
	}

	public interface ColorPickerListener {
		boolean onPickColor(ColorPicker picker);
	}

	public interface ImagePickerListener {
		boolean onPickImage();
	}
}
