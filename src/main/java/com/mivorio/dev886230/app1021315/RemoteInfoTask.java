/*
 * Reads the tags of the first URL passed in, using MediaMetadataRetriever in doInBackground, and
 * hands the result to the callbacks in onPostExecute.
 */
package com.mivorio.dev886230.app1021315;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads title, artist, album and year of a file at a URL. */
public class RemoteInfoTask extends MetadataTask<String> {

    private final AssetMetadataCallbacks callbacks;

    public RemoteInfoTask(AssetMetadataCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes only local paths; with headers it also takes http(s) URLs
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.read(retriever);
        }
        catch (RuntimeException e) {
            // A failed connection or an unreadable file gives the shared empty result, which
            // screens tell apart from real results by identity.
            return TrackInfo2.empty();
        }
        finally {
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        callbacks.onMetadataReady(info);
    }
}
