/*
 * A sample BaseWorker: after the base process runs, it waits one second on a new thread, logs its
 * name and reports completion, so process itself returns at once; cancel adds nothing to the base
 * class.
 */
package com.solvidex.sl;

import android.util.Log;

import com.solvidex.sllibrary.worker.BaseWorker;
import com.solvidex.sllibrary.worker.IWorkerListener;

public class DemoRequest extends BaseWorker {
    private String name;

    public DemoRequest(String name){
        this.name=name;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void process(IWorkerListener workerListener) {
        super.process(workerListener);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("synchroized","onProcess Demo"+name);
                // Called on the background thread, not the main one.
                onComplete();
            }
        }).start();

    }
}
