// Stand-in for the Dropbox Chooser SDK (here under lib.dropbox.chooser.client, not available): picks a file in the
// app's external files dir "Dropbox" (the OneDrive stand-in's PickerActivity) and hands back its file:// link.
package lib.dropbox.chooser.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import lib.onedrive.picker.client.PickerActivity;

public class DropboxChooser {
	public enum ResultType {
		FILE_CONTENT
	}

	public DropboxChooser(String appKey) { }

	public DropboxChooser setResultType(ResultType resultType) { return this; }

	public void launch(Activity activity, int requestCode) {
		activity.startActivityForResult(PickerActivity.intent(activity, "Dropbox"), requestCode);
	}

	public static class Result {
		private final Intent data;

		public Result(Intent data) { this.data = data; }

		public String getName() { return data.getStringExtra("name"); }

		public Uri getLink() { return Uri.parse(data.getStringExtra("link")); }
	}
}
