// Stand-in for the OneDrive file picker SDK (here under lib.onedrive.picker.client, not available):
// picks a file in the app's external files dir "OneDrive" (see PickerActivity) and hands back its file:// link.
package lib.onedrive.picker.client;

import android.app.Activity;
import android.content.Intent;

public class DrivePicker {
	private int requestCode;

	DrivePicker() { }

	public void setRequestCode(int requestCode) { this.requestCode = requestCode; }

	public void startPicking(Activity activity, LinkType linkType) {
		activity.startActivityForResult(PickerActivity.intent(activity, "OneDrive"), requestCode);
	}

	public DrivePickerResult getPickerResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("link") == null)
			return null;
		return new DrivePickerResult(data);
	}
}
