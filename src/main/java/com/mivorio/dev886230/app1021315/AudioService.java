package com.mivorio.dev886230.app1021315;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Only what the playlist model needs so far; the player issue fills in the service.
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    // Called by the PlaylistManagers on their worker threads; the player fills these in.
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
