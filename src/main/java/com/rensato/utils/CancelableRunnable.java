/*
 * A Runnable whose action is skipped once cancel is called, until ready re-arms it. When built
 * with runOnUI, a run on a non-main thread passes itself to UI.invokeLater instead of calling
 * action.
 */
package com.rensato.utils;

import android.os.Looper;

import com.rensato.UI;

public abstract class CancelableRunnable implements Runnable {

    /**
     * volatile so that a cancel made on one thread is seen by run on another thread.
     */
    private volatile boolean mCanceled = false;
    private volatile boolean mRunOnUI = false;

    public CancelableRunnable() {

    }

    public CancelableRunnable(boolean runOnUI) {
        mRunOnUI = runOnUI;
    }

    public void ready()
    {
        mCanceled = false;
    }

    public void cancel()
    {
        mCanceled = true;
    }

    public boolean canceled()
    {
        return mCanceled;
    }

    public abstract void action();

    @Override
    public void run() {
        if (!canceled()) {
            // The main thread is recognised by comparing its looper with the current thread's
            // looper.
            if (mRunOnUI && (!Looper.getMainLooper().equals(Looper.myLooper()))) {
                UI.invokeLater(this);
            } else {
                action();
            }
        }
    }
}
