/*
 * Handles one request at a time on the IntentService worker thread. The item, the asset folder and
 * the sound type come from the intent extras. The outcome is reported only by a local broadcast:
 * RINGTONE_SET on success, or ERROR with a message. A screen must therefore be registered for both
 * to learn how the request ended.
 */
package com.mivorio.dev886230.app1021315;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies it to the public
 * folder of that kind, adds it to the media library and makes it the default. The screens ask for
 * the storage and write-settings grants before they start it.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means ringtone. The same type value picks the folder, the media
        // flags and the wording of the error.
        int type = intent.getIntExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // The order matters: the media entry needs the finished file, and the default needs
            // the entry's URI.
            File file = copyToStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResult("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET", null);
        }
        catch (IOException | RuntimeException e) {
            String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                    : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
            // String.valueOf turns an exception without a message into the text "null".
            sendResult("com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR",
                    getString(R.string.unable_to_set_sound, typeName, String.valueOf(e.getMessage())));
        }
    }

    /**
     * An asset is read from the APK, a file from its downloaded copy in the audio cache, or else
     * downloaded again. The copy is named after the title and keeps the source's extension.
     */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(getString(R.string.unable_to_create_folder, dir));
        }
        // When a downloaded copy exists, it gives the extension for the new file's name and, for
        // an item that is not an asset, the bytes to copy.
        String cached = item.isCacheable() ? AudioCacheMap.getDownloadedPath(item.uri) : null;
        File target = new File(dir, fileName(item.title, cached != null ? cached : item.uri));
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when it is set.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            // For example, folder "demo" and uri "bells.wav" open "demo/bells.wav", while a null
            // or empty folder opens "bells.wav".
            copy(getAssets().open(path), target);
        }
        else if (cached != null) {
            copy(new FileInputStream(cached), target);
        }
        else {
            DownloadUtils.downloadFile(item.uri, target, "audio/*", Collections.singletonList("text/html"), null);
        }
        return target;
    }

    /** Characters that file systems reject become "_"; an empty title falls back to the source's name. */
    private static String fileName(String title, String source) {
        // For example, title "Rock: Live?" with source "a/song.mp3" gives last segment "song.mp3"
        // and dot 4. The title becomes "Rock_ Live_", so the result is "Rock_ Live_.mp3". A null
        // title with that source gives "song.mp3". No usable title and no segment give "sound". A
        // dot at index 0, as in ".mp3", is not taken as an extension.
        String name = source == null ? null : Uri.parse(source).getLastPathSegment();
        if (name == null) name = "";
        int dot = name.lastIndexOf('.');
        String base = title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (base.length() == 0) base = dot > 0 ? name.substring(0, dot) : name;
        if (base.length() == 0) base = "sound";
        return dot > 0 ? base + name.substring(dot) : base;
    }

    private static void copy(InputStream in, File target) throws IOException {
        // Takes ownership of the stream passed in: both it and the output stream are closed even
        // when a read or write fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Only the flag of the chosen kind is set, so the file is not offered for the other kinds. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        // The extension is the text after the last dot, lowercased. A name without a dot is looked
        // up whole, since lastIndexOf gives -1 and the substring then starts at 0.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        // Without a known type the media library derives one from the file.
        if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The public folders are on the primary external volume.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Setting the same track again overwrote the file, so its old entry goes.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null URI means the media library refused the row. It is turned into an IOException so
        // that onHandleIntent reports it.
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
        }
        return uri;
    }

    private void sendResult(String action, String message) {
        Intent broadcast = new Intent(action);
        // Every category on an intent must be in a receiver's filter, so receivers of these
        // results must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (message != null) {
            broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
