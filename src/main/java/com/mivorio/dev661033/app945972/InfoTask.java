package com.mivorio.dev661033.app945972;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread. The listener hears the result on the main thread; null
 * means the lookup failed. A cancelled task tells it nothing.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, AudioResult>
{
    public interface Listener
    {
        void onInfoLoaded(AudioResult r);
    }

    private final Listener listener;

    public InfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioResult result)
    {
        listener.onInfoLoaded(result);
    }
}
