package com.ixlerel.dev14624.app1071807;

import android.os.AsyncTask;

/**
 * A look-up of a track's metadata in the background (StreamMetadataTask, AssetMetadataTask,
 * RemoteMetadataTask), which gives its result to its listener on the main thread. A screen holds the running one
 * so it can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
