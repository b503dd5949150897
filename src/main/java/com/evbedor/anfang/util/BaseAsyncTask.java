/*
 * Base for async tasks that own a JSONAccessor, built in the constructor, and can be stopped
 * through IAsyncTaskControler.
 */
package com.evbedor.anfang.util;

import android.content.Context;
import android.os.AsyncTask;

import com.daoshun.lib.communication.http.JSONAccessor;

public abstract class BaseAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> implements IAsyncTaskControler {

    protected JSONAccessor accessor = null;

    public BaseAsyncTask(Context context) {
        accessor = new JSONAccessor(context, 2);
    }


    @Override
    public void stop() {
        if (accessor != null)
            accessor.stop();
        // The accessor is stopped before the task is cancelled; passing true lets cancel interrupt
        // a running background thread.
        cancel(true);
    }
}
