package com.solvidex.sllibrary.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvidex.sl.DemoRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WorkerDispatcher runs queued workers one at a time, in order. */
@RunWith(RobolectricTestRunner.class)
public class WorkerDispatcherTest {

    private final List<String> log = new CopyOnWriteArrayList<>();

    /** Records process; completes only when the test says so. */
    private class Rec extends BaseWorker {
        final String name;

        Rec(String name) {
            this.name = name;
        }

        public void process(IWorkerListener listener) {
            super.process(listener);
            log.add(name);
        }
    }

    private DemoRequest demo(String name) {
        return new DemoRequest(name) {
            public void process(IWorkerListener l) {
                log.add("start " + name);
                super.process(l);
            }

            public void onComplete() {
                log.add("done " + name);
                super.onComplete();
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two DemoRequests run one after the other; the second starts only after the first completes (~1 s). */
    @Test
    public void demoRequestsRunOneAfterAnother() throws Exception {
        WorkerDispatcher dispatcher = WorkerDispatcher.getInstance();
        dispatcher.addWorkerToLast(demo("a"));
        dispatcher.addWorkerToLast(demo("b"));
        assertEquals(List.of("start a"), log);

        long end = System.currentTimeMillis() + 5000;
        while (log.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(List.of("start a", "done a", "start b", "done b"), log);
    }

    /** Next worker starts via the looper; onComplete/cancel of a non-current worker is ignored; cancel advances. */
    @Test
    public void onlyTheCurrentWorkerAdvancesTheQueue() {
        WorkerDispatcher dispatcher = WorkerDispatcher.getInstance();
        Rec a = new Rec("a"), b = new Rec("b"), c = new Rec("c");
        dispatcher.addWorkerToLast(a);
        dispatcher.addWorkerToLast(b);
        dispatcher.addWorkerToLast(c);
        idle();
        assertEquals(List.of("a"), log);

        dispatcher.onComplete(b); // queued, not current
        dispatcher.onCancel(c);
        idle();
        assertEquals(List.of("a"), log);

        a.onComplete();
        assertEquals(List.of("a"), log); // posted, not inline
        idle();
        assertEquals(List.of("a", "b"), log);

        a.onComplete(); // finished worker again
        a.cancel();
        idle();
        assertEquals(List.of("a", "b"), log);

        b.cancel();
        idle();
        assertEquals(List.of("a", "b", "c"), log);
    }

    /** addWorkerToNext jumps the queue without interrupting the running worker; removeWorker drops a queued one. */
    @Test
    public void addToNextJumpsQueueAndRemoveDropsWorker() {
        WorkerDispatcher dispatcher = WorkerDispatcher.getInstance();
        Rec a = new Rec("a"), b = new Rec("b"), c = new Rec("c"), d = new Rec("d");
        dispatcher.addWorkerToLast(a);
        dispatcher.addWorkerToLast(b);
        dispatcher.addWorkerToLast(d);
        dispatcher.addWorkerToNext(c);
        dispatcher.removeWorker(d);
        idle();
        assertEquals(List.of("a"), log);

        a.onComplete();
        idle();
        c.onComplete();
        idle();
        b.onComplete();
        idle();
        assertEquals(List.of("a", "c", "b"), log);
    }
}
