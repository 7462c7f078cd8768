/*
 * A plain result holder whose public fields are set by the lookup tasks; numbers that are never
 * set stay 0 and strings stay null.
 */
package com.mivorio.dev886230.app1021315;

/**
 * What a track-info lookup found: the SHOUTCAST status of a live stream (CrawlerTask), or the tags
 * of an asset or remote file (AssetMetadataTask, RemoteInfoTask).
 */
public class TrackInfo2 {

    // Screens compare with == to tell "nothing found" from a real result
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** Nonzero when the stream server reports the stream as up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /** Tags of a file; null when the file has no such tag. */
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The song now playing on a stream, or a file's title. */
    String songTitle;

    /**
     * Always returns the same instance, so callers must treat it as read-only: a field set on it
     * would show in every empty result.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** Never null; "" when there is no song title. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
