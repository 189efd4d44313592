// Stand-in for the OneDrive picker's and the Dropbox chooser's screens (not available here): lists the files in the
// folder given by the extra "folder" (the app's external files dir "OneDrive" or "Dropbox"); a tap hands back the
// file's name (extra "name") and its file:// link (extra "link") with RESULT_OK; back cancels.
package lib.onedrive.picker.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final File folder = new File(getIntent().getStringExtra("folder"));
		final List<String> names = new ArrayList<>();
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile()) names.add(f.getName());
		Collections.sort(names);
		ListView list = new ListView(this);
		TextView header = new TextView(this);
		header.setPadding(24, 24, 24, 24);
		header.setText(names.isEmpty() ? "No files in " + folder : folder.toString());
		list.addHeaderView(header, null, false);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener((parent, view, position, id) -> {
			String name = (String) parent.getItemAtPosition(position);
			setResult(RESULT_OK, new Intent().putExtra("name", name).putExtra("link", Uri.fromFile(new File(folder, name)).toString()));
			finish();
		});
		setContentView(list);
	}

	/** The intent that opens this screen over the app's external files dir {@code folderName}. */
	public static Intent intent(Activity activity, String folderName) {
		File dir = activity.getExternalFilesDir(folderName);
		if (dir == null) dir = new File(activity.getFilesDir(), folderName);
		dir.mkdirs();
		return new Intent(activity, PickerActivity.class).putExtra("folder", dir.getAbsolutePath());
	}
}
