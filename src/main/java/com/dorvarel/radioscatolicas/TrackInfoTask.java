package com.dorvarel.radioscatolicas;

import android.os.AsyncTask;

/**
 * A track info lookup run off the main thread. The screen keeps the running one so it can cancel
 * it; a cancelled task never reaches its callback, because AsyncTask then calls onCancelled
 * instead of onPostExecute.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface Callback {
        /**
         * Runs on the main thread with what was found, or StreamInfo.empty().
         */
        void onComplete(StreamInfo result);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        callback.onComplete(result);
    }

    /**
     * A file without a title tag gives empty(), so the dialog shows only the playlist's text.
     */
    static StreamInfo titleInfo(String title) {
        if (title == null || title.length() == 0) {
            return StreamInfo.empty();
        }
        return new StreamInfo(0, 0, 0, 0, 0, 0, title);
    }
}
