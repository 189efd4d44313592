// Stand-in for androidx.versionedparcelable (not in the offline Maven cache): the supertype of androidx.core's
// IconCompat, needed so that calls such as NotificationCompat.Builder.setSmallIcon(int) compile and load.
package androidx.versionedparcelable;

public interface VersionedParcelable {
}
