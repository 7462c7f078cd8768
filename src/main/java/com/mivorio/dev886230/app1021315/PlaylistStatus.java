/*
 * Loading, expanding and saving each have a running value, end values and an error value; only
 * loading and expanding can end cancelled.
 */
package com.mivorio.dev886230.app1021315;

/**
 * The step a PlaylistManager is at, or how its last step ended. Stored by name() in the manager's
 * preferences and in its STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
