package app.elbelio.castlab.api;

import android.app.PendingIntent;
import android.os.ParcelFileDescriptor;
import app.elbelio.castlab.api.ICastStateCallback;

/** Lets another app cast through CastLab. */
interface ICastService {
    boolean isConnected();
    String deviceName();
    String state();
    boolean cast(in ParcelFileDescriptor media, String mimeType, String displayName, in PendingIntent returnIntent);
    boolean play();
    boolean pause();
    boolean seek(int positionSeconds);
    boolean setVolume(float volume);
    boolean mute(boolean muted);
    boolean disconnect();
    void registerCallback(ICastStateCallback callback);
    void unregisterCallback(ICastStateCallback callback);
    boolean startDiscovery();
    boolean stopDiscovery();
    String devices();
    boolean connect(String deviceId);
    boolean setArtwork(String url, in ParcelFileDescriptor image);
    boolean castUri(String url, String mimeType, String displayName, in PendingIntent returnIntent);
    int apiVersion();
}
