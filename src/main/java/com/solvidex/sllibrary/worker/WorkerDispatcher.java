/*
 * Runs workers one at a time in queue order. Adding a worker appends it or puts it at the front,
 * then starts the head if nothing is running. Each worker reports back through onComplete or
 * onCancel, which clear the current worker and post a message, so the next one starts from the
 * handler's looper rather than inside the callback. mCurrentWorkRequest is the single running slot
 * that both paths share.
 */
package com.solvidex.sllibrary.worker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class WorkerDispatcher implements IWorkerListener, Handler.Callback {
    private static final int MSG_SCHEDULE_NEXT = 18;
    private BaseWorker mCurrentWorkRequest;
    private List<BaseWorker> mWorkRequestList = new LinkedList<>();
    /**
     * The handler binds to the looper of the thread that builds the dispatcher, and queued workers
     * after the first are started there.
     */
    private Handler mHandler = new Handler(Looper.myLooper(), this);

    public static WorkerDispatcher getInstance() {
        // Each call builds a separate dispatcher with its own queue.
        return new WorkerDispatcher();

    }

    private WorkerDispatcher() {
        /**
         * 流程：一个个叠加，处理完一个再处理下一个
         */

    }

    public synchronized void addWorkerToLast(BaseWorker request) {
        Log.e("WorkList", "add Worker " + request.toString());
        Log.e("synchroized", "addWorkerToLast");
        this.mWorkRequestList.add(request);
        this.scheduleNextRequest();
    }

    public synchronized void addWorkerToNext(BaseWorker request) {
        Log.e("synchroized", "addWorkerToNext");
        // Index 0 makes this the next worker to start, ahead of those already queued, but it does
        // not interrupt a running one.
        this.mWorkRequestList.add(0, request);
        this.scheduleNextRequest();
    }

    public synchronized void removeWorker(BaseWorker request) {
        // Only a worker still in the queue is removed; the running one stays current until it
        // completes or cancels.
        this.mWorkRequestList.remove(request);
    }

    public void onCancel(BaseWorker request) {
        // Reports from a worker that is not current are ignored, so a late or duplicate callback
        // cannot start two workers.
        if (request == this.mCurrentWorkRequest) {
            this.mCurrentWorkRequest = null;
            this.scheduleNextRequest(0);
        }

    }

    public void onComplete(BaseWorker request) {
        Log.e("WorkList", request.toString() + "----" + mCurrentWorkRequest);
        if (request == this.mCurrentWorkRequest) {
            this.mCurrentWorkRequest = null;
            this.scheduleNextRequest(0);
        }

    }

    private synchronized void scheduleNextRequest() {
        if (this.mCurrentWorkRequest == null) {
            if (this.mWorkRequestList != null && !this.mWorkRequestList.isEmpty()) {
                // process runs while this lock is held, so a worker that completes at once only
                // posts a message, and the next start waits for the handler.
                this.mCurrentWorkRequest = this.mWorkRequestList.remove(0);
                Log.e("WorkList", this.mCurrentWorkRequest.toString());
                this.mCurrentWorkRequest.process(this);
            }

        }
    }

    private synchronized void scheduleNextRequest(int delayMills) {
        // A delay of 0 still queues the message, so the start happens after the current callback
        // returns.
        this.mHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_NEXT, delayMills);
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SCHEDULE_NEXT) {
            this.scheduleNextRequest();
        }
        return false;
    }
}
