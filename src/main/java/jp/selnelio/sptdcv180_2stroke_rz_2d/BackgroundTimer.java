package jp.selnelio.sptdcv180_2stroke_rz_2d;

import android.os.AsyncTask;

/**
 * One-shot timer: execute(ms) waits off the main thread, then calls onTimer() on the main thread
 * unless cancel(true) came first. The wait counts from execute(), so timers queued one after
 * another on AsyncTask's serial executor still fire on time.
 */
public class BackgroundTimer extends AsyncTask<Integer, Void, Void> {

    public interface onTimerListener {
        void onTimer();
    }

    private onTimerListener mListener;
    private long mStart;

    public void setonTimerListener(onTimerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mStart = System.nanoTime();
    }

    @Override
    protected Void doInBackground(Integer... ms) {
        try {
            Thread.sleep(Math.max(0, ms[0] - (System.nanoTime() - mStart) / 1000000));
        } catch (InterruptedException e) {
            // cancelled
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mListener != null) mListener.onTimer();
    }
}
