package com.sytabex.musikpopsunda;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows. Screens keep the running one in
 * trackInfoTask and stop it with cancel(true); a cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
