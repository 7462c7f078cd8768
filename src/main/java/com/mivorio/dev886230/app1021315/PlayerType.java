package com.mivorio.dev886230.app1021315;

/** How podcast episodes are played: streamed, or downloaded into the cache first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
