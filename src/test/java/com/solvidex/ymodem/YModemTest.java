/*
 * Exercises the YModem sender through Link, a fake DataTranferInterface whose sendCmd records each
 * write and queues the peer function's answers for later read() calls. One test routes writes
 * through a StandInSlider in 20-byte pieces and checks the received firmware and EventBus progress
 * events; others use scripted(), which answers each write with fixed one-byte replies, to check
 * block layout, NAK resend and CAN abort. Timer and CRC16 get their own small checks.
 * Constants.sCurrentPro is static state that the slider test resets before sending.
 */
package com.solvidex.ymodem;

import static org.junit.Assert.*;

import com.solvidex.sl.EventBusMessage;
import com.solvidex.standin.StandInSlider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The YModem sender over a DataTranferInterface. */
@RunWith(RobolectricTestRunner.class)
public class YModemTest {

    /** Hands each write to the peer, queues its answers for read(). */
    static class Link implements DataTranferInterface {
        /**
         * FIFO of pending reads: sendCmd appends at the end, read() takes from the front.
         */
        final Deque<byte[]> replies = new ArrayDeque<>();
        /**
         * Every frame the sender wrote, in order, for later byte-level assertions.
         */
        final List<byte[]> writes = new ArrayList<>();
        final Function<byte[], List<byte[]>> peer;

        Link(Function<byte[], List<byte[]>> peer) {
            this.peer = peer;
        }

        @Override
        public byte[] read() {
            byte[] r = replies.poll();
            // An empty queue yields a zero-length array, never null.
            return r == null ? new byte[0] : r;
        }

        @Override
        public void sendCmd(byte[] data) {
            writes.add(data);
            // The peer is applied during the write itself, so its answers are queued before the
            // sender's next read().
            replies.addAll(peer.apply(data));
        }
    }

    public static class Events {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(EventBusMessage m) {
            // Records each event as code:value, e.g. "34:16".
            seen.add(m.getCode() + ":" + m.getValue());
        }
    }

    private static File file(int size) throws IOException {
        byte[] data = new byte[size];
        // Bytes follow i*7+3 (index 1 gives 10), so dropped or shifted bytes change the content
        // the assertions compare.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + 3);
        File f = File.createTempFile("fw_", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A fake receiver that says 'C', then answers write n with the bytes of script[n], one read each. */
    private static Link scripted(int[][] script) {
        // One-element array used as a counter the lambda can change; write n takes script[n], and
        // a write beyond the last row throws ArrayIndexOutOfBoundsException.
        int[] n = {0};
        Link link = new Link(data -> {
            List<byte[]> out = new ArrayList<>();
            // Each int becomes its own one-byte reply, so a row such as {ACK, ST_C} takes two
            // reads.
            for (int b : script[n[0]++]) out.add(new byte[]{(byte) b});
            return out;
        });
        // Queued ahead of any write, so it is what the first read() returns.
        link.replies.add(new byte[]{Modem.ST_C});
        return link;
    }

    /** A 2500-byte file sent in 20-byte pieces reaches the stand-in slider intact; progress events 34, then 35. */
    @Test
    public void sendsFileToStandInSlider() throws Exception {
        File f = file(2500);
        StandInSlider s = StandInSlider.place("AA:BB:CC:DD:EE:01", "x");
        Link link = new Link(data -> {
            List<byte[]> out = new ArrayList<>();
            // Feeds the write in 20-byte slices with a shorter last one; a 133-byte block 0
            // becomes six slices of 20 and one of 13.
            for (int i = 0; i < data.length; i += 20) {
                out.addAll(s.receive(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20))));
            }
            return out;
        });
        // The slider's answers to this 4-byte frame are queued as the first replies the sender
        // reads.
        link.replies.addAll(s.receive(new byte[]{0, 0x3C, 0x3C, 5}));
        Events events = new Events();
        EventBus.getDefault().register(events);
        // Static and shared between runs, so it is reset to make the comparison with sCountPro
        // depend on this send alone.
        Constants.sCurrentPro = 0;
        try {
            new YModem(link).send(f);
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertArrayEquals(Files.readAllBytes(f.toPath()), s.getFirmware());
        assertEquals(Constants.sCountPro, Constants.sCurrentPro);
        // List equality fails on any missing, extra or reordered event.
        assertEquals(List.of("34:16", "34:33", "34:50", "35:0"), events.seen);
    }

    /** The timer counts as working from start() until stop(). */
    @Test
    public void timerWorksFromStartToStop() {
        Timer timer = new Timer(1000);
        assertFalse(timer.isWorking());
        // start() returns the timer itself, which allows the chained check.
        assertTrue(timer.start().isWorking());
        timer.stop();
        assertFalse(timer.isWorking());
    }

    /** CRC-16 is poly 0x1021, init 0: "123456789" gives 0x31C3. */
    @Test
    public void crc16MatchesCheckValue() {
        assertEquals(0x31C3, new CRC16().calcCRC("123456789".getBytes()));
    }

    /** Block 0 = SOH 00 FF "name\0size" zero-padded + CRC, resent at once on NAK; the last STX block is padded with 0x1A. */
    @Test
    public void blocksHaveYModemLayoutAndNakResends() throws Exception {
        File f = file(1030);
        int ack = Modem.ACK;
        // Trace: write 0 (block 0) gets NAK, write 1 resends it and gets ACK then ST_C; 1030 bytes
        // make write 2 a full 1024-byte block and write 3 a block holding the last 6; rows 4 and 5
        // answer the two writes after the data.
        Link link = scripted(new int[][]{{Modem.NAK}, {ack, Modem.ST_C}, {ack}, {ack}, {ack}, {ack}});
        long start = System.currentTimeMillis();
        new YModem(link).send(f);
        // Finishing under SEND_BLOCK_TIMEOUT shows the NAK resend did not wait for a timeout.
        assertTrue(System.currentTimeMillis() - start < Modem.SEND_BLOCK_TIMEOUT);

        // File name, a NUL, then the size in decimal; copyOf zero-pads the rest up to 128 bytes.
        byte[] header = Arrays.copyOf((f.getName() + "\0" + "1030").getBytes(), 128);
        int crc = (int) new CRC16().calcCRC(header);
        ByteArrayOutputStream block0 = new ByteArrayOutputStream();
        block0.write(new byte[]{1, 0, (byte) 0xFF});
        block0.write(header);
        // CRC is sent high byte first; write(int) keeps only the low 8 bits of each value.
        block0.write(crc >> 8);
        block0.write(crc);
        assertArrayEquals(block0.toByteArray(), link.writes.get(0));
        // The block resent after NAK must be byte-for-byte the same as the first.
        assertArrayEquals(block0.toByteArray(), link.writes.get(1));

        // Only bytes 1024 to 1029 exist, so copyOfRange zero-fills the rest, which fill then
        // overwrites with 0x1A from index 6.
        byte[] tail = Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 1024, 1024 + 1024);
        Arrays.fill(tail, 6, 1024, (byte) 0x1A);
        // Index 2 is the first data block, so index 3 is the last one.
        byte[] last = link.writes.get(3);
        // 3 header bytes, 1024 data bytes and 2 CRC bytes make 1029.
        assertEquals(3 + 1024 + 2, last.length);
        // STX (2), block number 2, and its complement 255 - 2 = 0xFD.
        assertArrayEquals(new byte[]{2, 2, (byte) 0xFD}, Arrays.copyOf(last, 3));
        assertArrayEquals(tail, Arrays.copyOfRange(last, 3, 1027));
    }

    /** A CAN answer stops the transfer with an IOException after the first block. */
    @Test
    public void canAbortsTransfer() throws Exception {
        File f = file(100);
        Link link = scripted(new int[][]{{Modem.CAN}});
        IOException e = assertThrows(IOException.class, () -> new YModem(link).send(f));
        assertEquals("Transmission terminated", e.getMessage());
        // A single write shows that after CAN the sender neither resent block 0 nor wrote anything
        // further.
        assertEquals(1, link.writes.size());
    }
}
