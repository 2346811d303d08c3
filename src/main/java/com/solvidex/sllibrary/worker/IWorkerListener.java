/*
 * Callbacks a worker uses to report that it finished or was cancelled, passing itself.
 */
package com.solvidex.sllibrary.worker;

public interface IWorkerListener {

    void onCancel(BaseWorker worker);

    void onComplete(BaseWorker worker);
}
