package com.LanmeRo.Best;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks (stream status, bundled file tags, remote file tags), so a screen can keep
 * the running one in one field and cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
