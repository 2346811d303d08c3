/*
 * Checks DataTransfer's write queue. A write goes to the listener at once only when none is in
 * flight, and each onDateWriteComplete releases the next one. The two getInstance results keep
 * separate listeners and queues.
 */
package com.solvidex.sllibrary;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DataTransferTest {

    /** One write at a time, in order: the next goes on when the last completes; separate queues. */
    @Test
    public void addHandsDataToOwnListenerOneAtATime() {
        List<String> one = new ArrayList<>(), two = new ArrayList<>();
        DataTransfer first = DataTransfer.getInstance();
        DataTransfer second = DataTransfer.getInstance();
        first.setListener((uuid, data) -> one.add(uuid + data.length));
        second.setListener((uuid, data) -> two.add(uuid + data.length));

        first.addDataToSend("a", new byte[1]);
        first.addDataToSend("b", new byte[2]);
        assertEquals(List.of("a1"), one);
        // b waited behind a, and this completion hands it on.
        first.onDateWriteComplete();
        assertEquals(List.of("a1", "b2"), one);
        // With the queue empty, this completion leaves nothing in flight, so c goes out at once.
        first.onDateWriteComplete();
        first.addDataToSend("c", new byte[3]);
        assertEquals(List.of("a1", "b2", "c3"), one);

        second.addDataToSend("d", new byte[4]);
        assertEquals(List.of("d4"), two);
        assertEquals(3, one.size());
    }
}
