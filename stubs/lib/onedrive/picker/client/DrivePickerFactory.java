// Stand-in for the OneDrive file picker SDK (here under lib.onedrive.picker.client, not available): creates the picker.
package lib.onedrive.picker.client;

public final class DrivePickerFactory {
	public static DrivePicker createPicker(String clientId) {
		return new DrivePicker();
	}
}
