/*
 * Base for queued work: process stores the dispatcher listener, and onComplete or cancel report
 * back through it.
 */
package com.solvidex.sllibrary.worker;

import android.util.Log;

public abstract class BaseWorker implements IWorkRequest {
    private IWorkerListener listener;

    public BaseWorker() {
    }

    public void cancel() {

        if (this.listener != null) {
            this.listener.onCancel(this);
        }

    }

    public void process(IWorkerListener iWorkerListener) {
        // Subclasses call this first; without it the listener stays null, onComplete and cancel do
        // nothing, and the queue stalls.
        this.listener = iWorkerListener;
        Log.e("synchroized", "process");
    }

    public void onComplete() {
        if (this.listener != null) {
            this.listener.onComplete(this);
        }

    }
}
