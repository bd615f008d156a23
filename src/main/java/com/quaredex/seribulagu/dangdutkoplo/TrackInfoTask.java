package com.quaredex.seribulagu.dangdutkoplo;

import android.os.AsyncTask;

/**
 * The base of the track-info tasks that the screens hold while a fetch runs and stop with
 * cancel(true): a live stream's statistics (MetadataFetchTask) or a file's tags
 * (AssetTrackInfoTask, NetworkTrackInfoTask). The work runs on a background thread; each task
 * reports from onPostExecute on the main thread, which a cancelled task never reaches, so a
 * cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
