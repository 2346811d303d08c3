package com.solvidex.sllibrary;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DataTransferTest {

    /** J14: each add goes to the listener at once, in order; completion with nothing queued sends nothing; separate queues. */
    @Test
    public void addHandsDataToOwnListenerAtOnce() {
        List<String> one = new ArrayList<>(), two = new ArrayList<>();
        DataTransfer first = DataTransfer.getInstance();
        DataTransfer second = DataTransfer.getInstance();
        first.setListener((uuid, data) -> one.add(uuid + data.length));
        second.setListener((uuid, data) -> two.add(uuid + data.length));

        first.addDataToSend("a", new byte[1]);
        first.addDataToSend("b", new byte[2]);
        assertEquals(List.of("a1", "b2"), one);
        first.onDateWriteComplete();
        assertEquals(List.of("a1", "b2"), one);

        second.addDataToSend("c", new byte[3]);
        assertEquals(List.of("c3"), two);
        assertEquals(2, one.size());
    }
}
