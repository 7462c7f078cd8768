package com.mivorio.dev886230.app1021315;

/** Result of an AssetMetadataTask or RemoteInfoTask, called on the main thread. */
public interface AssetMetadataCallbacks {
    /** info is TrackInfo2.empty() when nothing could be read. */
    void onMetadataReady(TrackInfo2 info);
}
