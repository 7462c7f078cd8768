package com.mivorio.dev886230.app1021315;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups, so a screen keeps whichever one runs in one field
 * and can cancel it with cancel(true). Subclasses report in onPostExecute, on the main thread, so a
 * cancelled lookup reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackInfo2> {
}
