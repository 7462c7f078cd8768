package com.mivorio.dev886230.app1021315;

/** Results of a CrawlerTask, called on the main thread. */
public interface CrawlerCallbacks {
    void onInfoReceived(TrackInfo2 info);

    /** The status page could not be read; url is the stream URL the task was given. */
    void onInfoFailed(String url);
}
