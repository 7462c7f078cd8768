/*
 * Runs SetRingtoneService once per case against a ContentProvider registered under the "media"
 * authority. It then checks the service's local broadcast, the row the service inserted, and the
 * file that row points to. set() clears captured broadcasts, starts a fresh service with the item,
 * folder "audio" and type, and waits for a broadcast. defaultRow() looks up the row at the URI
 * RingtoneManager now reports for the type and compares its file with the expected bytes. tearDown
 * clears the shared cache and stops the HTTP server if one was started.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev886230.app1021315.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered in the field initializer, so each test instance records from its first step.
     */
    private final List<Intent> broadcasts = TestSupport.captureLocal(app,
            P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
    /**
     * The "media" authority is the one MediaStore URIs use, so the service's inserts land in this
     * provider.
     */
    private final MediaProvider media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
    private HttpServer server;

    /** The media library: keeps each inserted row. */
    public static class MediaProvider extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count from 1 in insert order, since rows are never removed; the first insert
            // into an audio URI gets id 1 appended.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations report nothing: no type, no cursor, zero rows changed.
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
        // Only the download test starts a server.
        if (server != null) server.stop(0);
    }

    /** Runs the service for one item and returns its single broadcast. */
    private Intent set(AudioItem item, int type) {
        broadcasts.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // Each call builds and creates a new service, then delivers one start with start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The service finishes off the main thread, so the test polls; only the first broadcast is
        // returned.
        TestSupport.waitFor("a result", () -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    /** The row that is now the default of the type; its file holds the expected bytes. */
    private ContentValues defaultRow(int type, byte[] expected) throws Exception {
        // The default URI is read back from the settings the service wrote; it has to be a row of
        // this provider, otherwise row is null and the next line throws.
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The DATA column holds the path of the copy the service wrote.
        assertArrayEquals(expected, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        return row;
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open("audio/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetsBecomeRingtoneAndAlarm() throws Exception {
        AudioItem chime = new AudioItem("chime.wav", "Chime: door", null, AudioItem.TrackType.ASSET);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", set(chime, RingtoneManager.TYPE_RINGTONE).getAction());
        ContentValues row = defaultRow(RingtoneManager.TYPE_RINGTONE, asset("chime.wav"));
        // The title "Chime: door" becomes the file name "Chime_ door.wav" under Ringtones, so the
        // colon is replaced in the name.
        assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("/Ringtones/Chime_ door.wav"));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

        AudioItem bells = new AudioItem("bells.wav", "Bells", null, AudioItem.TrackType.ASSET);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", set(bells, RingtoneManager.TYPE_ALARM).getAction());
        row = defaultRow(RingtoneManager.TYPE_ALARM, asset("bells.wav"));
        assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("/Alarms/Bells.wav"));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void fileTrackComesFromTheCacheElseIsDownloaded() throws Exception {
        byte[] served = {1, 2, 3};
        // The server answers only paths under /new.mp3, so a fetch of /cached.mp3 would not return
        // the copy's bytes.
        server = TestSupport.serve("/new.mp3", TestSupport.respond(200, "audio/mpeg", served));
        String cachedUrl = TestSupport.url(server, "/cached.mp3");
        File copy = new File(app.getFilesDir(), "copy-cached.mp3");
        Files.write(copy.toPath(), new byte[]{9, 8});
        // Marks the cached URL as downloaded at the copy's path, so the service can take the bytes
        // 9, 8 from the cache.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(cachedUrl, copy.getPath());
        map.setDownloaded(cachedUrl, true);
        AudioCacheService.putCache("audio_cache.dat", map);

        AudioItem cached = new AudioItem(cachedUrl, "Cached", null, AudioItem.TrackType.FILE);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", set(cached, RingtoneManager.TYPE_NOTIFICATION).getAction());
        // Bytes 9, 8 prove the ringtone came from the cache copy, not the network.
        assertTrue(defaultRow(RingtoneManager.TYPE_NOTIFICATION, new byte[]{9, 8}).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));

        AudioItem fresh = new AudioItem(TestSupport.url(server, "/new.mp3"), "New", null, AudioItem.TrackType.FILE);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", set(fresh, RingtoneManager.TYPE_NOTIFICATION).getAction());
        // The new URL has no cache entry, so the served bytes 1, 2, 3 must be what ends up in the
        // file.
        defaultRow(RingtoneManager.TYPE_NOTIFICATION, served);
    }

    @Test
    public void missingAssetEndsInError() {
        AudioItem missing = new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET);
        Intent result = set(missing, RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "SetRingtoneService.ERROR", result.getAction());
        assertTrue(result.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("Unable to set the ringtone"));
        // On error the service inserts no row.
        assertTrue(media.rows.isEmpty());
    }
}
