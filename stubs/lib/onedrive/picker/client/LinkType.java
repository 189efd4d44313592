// Stand-in for the OneDrive file picker SDK (here under lib.onedrive.picker.client, not available): the kind of link handed back.
package lib.onedrive.picker.client;

public enum LinkType {
	DownloadLink
}
