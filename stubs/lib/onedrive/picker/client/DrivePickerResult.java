// Stand-in for the OneDrive file picker SDK (here under lib.onedrive.picker.client, not available): the picked file.
package lib.onedrive.picker.client;

import android.content.Intent;
import android.net.Uri;

public class DrivePickerResult {
	private final Intent data;

	DrivePickerResult(Intent data) { this.data = data; }

	public String getName() { return data.getStringExtra("name"); }

	public Uri getLink() { return Uri.parse(data.getStringExtra("link")); }
}
