/*
 * Contract for queued work: process starts it with a listener, and cancel abandons it.
 */
package com.solvidex.sllibrary.worker;

public interface IWorkRequest {

    void cancel();

    void process(IWorkerListener iWorkerListener);

}
