/*
 * Reads the tags of an APK asset off the main thread and hands the result to the callbacks on the
 * main thread. doInBackground points a MediaMetadataRetriever at the descriptor's byte range and
 * read extracts four tags. The finally block always releases the retriever and closes the
 * descriptor, whatever the outcome.
 */
package com.mivorio.dev886230.app1021315;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads title, artist, album and year of an APK asset. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final AssetMetadataCallbacks callbacks;

    public AssetMetadataTask(AssetMetadataCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, so each execute handles one asset.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the APK file that the descriptor
            // refers to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        }
        catch (RuntimeException e) {
            return TrackInfo2.empty();
        }
        finally {
            release(retriever);
            // The screens open the descriptor for this task and keep no reference to close it
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        callbacks.onMetadataReady(info);
    }

    /** The tags of the retriever's source; empty() when it has none of the four. */
    static TrackInfo2 read(MediaMetadataRetriever retriever) {
        TrackInfo2 info = new TrackInfo2();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return TrackInfo2.empty();
        }
        // songTitle starts out as the tag title.
        info.songTitle = info.title;
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
