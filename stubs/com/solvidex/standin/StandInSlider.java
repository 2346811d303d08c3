// Stand-in for the BLE camera slider, which is a device and can't be had: a plain object that
// answers the app's writes by the slider protocol (protocol.md). The stand-in BluetoothClient in
// stubs/com/inuker/bluetooth/library talks to the slider placed at the MAC it connects to.
package com.solvidex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A slider placed at a MAC. Each write goes to {@link #receive(byte[])}, which returns the frames
 * the slider answers, each one notification.
 */
public class StandInSlider {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTER_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;
    private static final byte ST_C = 0x43;

    /** Sliders by upper-case MAC. */
    private static final Map<String, StandInSlider> PLACED = new ConcurrentHashMap<>();

    private final String mac;
    private final String name;
    private final int number = 5;
    private final int mtu = 23;
    private final int year = 2026;
    private final int month = 8;
    private final int day = 1;
    private final int[] firmwareVersion = {1, 0, 0};
    private final int unitLength = 100;

    private final List<byte[]> received = new ArrayList<>();
    private byte[] lastValue;

    private int battery = 85;
    private int mode = 0;
    private boolean pointA;
    private boolean pointB;
    private int speed = 50;
    private int repeat = 0;
    private int manual = 0;
    private int running = 0;
    private int spotShoot = 0;
    private int direction = 1;
    private int interval = 10;
    private int bDoor = 0;
    private int total = 100;
    private int taken = 0;
    private int timeUsed = 0;
    private boolean timelapseRunning;
    private int shutterCount;

    // YModem receiver, used while upgrading
    private boolean upgrading;
    private ByteArrayOutputStream pending;
    private ByteArrayOutputStream file;
    private boolean headerDone;
    private boolean eotDone;
    private int nextBlock;
    private long fileSize;
    private byte[] firmware;

    private StandInSlider(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    /**
     * Places a slider with the starting values at the MAC, replacing any slider there.
     */
    public static StandInSlider place(String mac, String name) {
        StandInSlider slider = new StandInSlider(mac, name);
        PLACED.put(key(mac), slider);
        return slider;
    }

    /**
     * @return the slider placed at the MAC, or null
     */
    public static StandInSlider at(String mac) {
        return mac == null ? null : PLACED.get(key(mac));
    }

    public static void clearAll() {
        PLACED.clear();
    }

    private static String key(String mac) {
        return mac.toUpperCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    public int getMtu() {
        return mtu;
    }

    /**
     * A BLE advertisement for a scan: flags, the complete local name and the 16-bit service UUID
     * 0xFFE0.
     */
    public byte[] advertisement() {
        byte[] nameBytes = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(new byte[]{0x03, 0x03, (byte) 0xE0, (byte) 0xFF}, 0, 4);
        return out.toByteArray();
    }

    /**
     * Takes one write and returns the frames the slider answers, in order.
     */
    public synchronized List<byte[]> receive(byte[] data) {
        received.add(data.clone());
        List<byte[]> answers = new ArrayList<>();
        if (upgrading) {
            receiveUpgrade(data, answers);
        } else if (data.length == 4 && (data[0] & 0xFF) != 0xFF) {
            int devNum = data[3] & 0xFF;
            if (devNum == number || devNum == 0xFF) {
                receiveFrame((data[0] & 0xFF) << 8 | (data[1] & 0xFF), answers);
            }
        }
        // a 0xFF frame or a write of another length is accepted (kept in received) with no effect
        if (!answers.isEmpty()) {
            lastValue = answers.get(answers.size() - 1);
        }
        return answers;
    }

    private void receiveFrame(int v, List<byte[]> answers) {
        switch (v) {
            case 0x01:
                answers.add(new byte[]{(byte) number, (byte) number, (byte) number});
                break;
            case 0x02:
            case 0x09:
                answers.add(deviceInfo());
                break;
            case 0x03:
                answers.add(stateOne());
                break;
            case 0x04:
                answers.add(stateTwo());
                break;
            case 0x05:
                answers.add(stateThree());
                break;
            case 0x06:
                answers.add(stateFour());
                break;
            case 0x07:
                takeTimelapsePicture();
                answers.add(stateFive());
                break;
            case 0x08:
                answers.add(stateOne());
                answers.add(stateTwo());
                answers.add(stateThree());
                answers.add(stateFour());
                answers.add(stateFive());
                break;
            case 0x33:
                answers.add(withSum(new int[]{battery / 100, battery / 10 % 10, battery % 10}, 0x0F));
                break;
            case 0x10:
                running = 0;
                timelapseRunning = false;
                break;
            case 0x11:
            case 0x12:
            case 0x14:
            case 0x15:
                manual = 1;
                running = 1;
                break;
            case 0x17:
                repeat = 1;
                manual = 0;
                running = 1;
                break;
            case 0x18:
            case 0x19:
                if (v == 0x18) {
                    pointA = true;
                } else {
                    pointB = true;
                }
                if (pointA && pointB) {
                    mode = 2;
                }
                break;
            case 0x1B:
            case 0x1C:
                manual = 1;
                repeat = 0;
                running = 1;
                break;
            case 0x1D:
                direction = 0;
                break;
            case 0x1E:
                direction = 1;
                break;
            case 0x1F:
                shutterCount++;
                break;
            case 0x22:
                spotShoot = 1;
                break;
            case 0x23:
                spotShoot = 0;
                break;
            case 0x24:
                taken = 0;
                timeUsed = 0;
                timelapseRunning = false;
                break;
            case 0x25:
                timelapseRunning = true;
                mode = 3;
                break;
            case 0x26:
                timelapseRunning = false;
                break;
            case 0x3C:
                startUpgrade();
                answers.add(new byte[]{ST_C});
                break;
            default:
                if (v >= 100 && v <= 200) {
                    speed = v - 100;
                } else if (v >= 1001 && v <= 11000) {
                    total = v - 1000;
                } else if (v >= 14601 && v <= 16401) {
                    // the overlap with the interval's range reads as a B-door time
                    bDoor = v - 14601;
                } else if (v >= 11001 && v <= 14600) {
                    interval = v - 11000;
                }
                // 0x13, 0x16, 0x1A, 0x20, 0x21, 0x27, 0x28 and other values: no state change
                break;
        }
    }

    /**
     * While the timelapse runs, a state-five request takes one picture first; reaching the total
     * stops it.
     */
    private void takeTimelapsePicture() {
        if (!timelapseRunning) {
            return;
        }
        if (taken < total) {
            taken++;
            timeUsed += interval;
            shutterCount++;
        }
        if (taken >= total) {
            timelapseRunning = false;
        }
    }

    private byte[] deviceInfo() {
        return withSum(new int[]{year >> 8, year, month, day, firmwareVersion[0], firmwareVersion[1],
                firmwareVersion[2], unitLength}, 0xFF);
    }

    private byte[] stateOne() {
        return new byte[]{(byte) mode, (byte) mode, (byte) number};
    }

    private byte[] stateTwo() {
        return withSum(new int[]{speed, repeat, manual, running}, 0xFF);
    }

    private byte[] stateThree() {
        return withSum(new int[]{spotShoot, direction}, 0xFF);
    }

    private byte[] stateFour() {
        return withSum(new int[]{interval >> 8, interval, bDoor >> 8, bDoor, total >> 8, total}, 0xFF);
    }

    private byte[] stateFive() {
        return withSum(new int[]{timeUsed >> 24, timeUsed >> 16, timeUsed >> 8, timeUsed,
                taken >> 8, taken, timelapseRunning ? 1 : 0, total >> 8, total}, 0xFF);
    }

    /**
     * The values as bytes, then (sum of them) & mask, then the slider's number.
     */
    private byte[] withSum(int[] values, int mask) {
        byte[] frame = new byte[values.length + 2];
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            sum += frame[i] & 0xFF;
        }
        frame[values.length] = (byte) (sum & mask);
        frame[values.length + 1] = (byte) number;
        return frame;
    }

    // ---- firmware upgrade: YModem receiver ----

    private void startUpgrade() {
        upgrading = true;
        pending = new ByteArrayOutputStream();
        file = new ByteArrayOutputStream();
        headerDone = false;
        eotDone = false;
        nextBlock = 1;
        fileSize = -1;
    }

    /**
     * Gathers the pieces and answers every whole block, EOT or CAN found at the buffer's start;
     * stray bytes before a block start are dropped.
     */
    private void receiveUpgrade(byte[] data, List<byte[]> answers) {
        pending.write(data, 0, data.length);
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (upgrading && pos < buf.length) {
            byte b = buf[pos];
            if (b == SOH || b == STX) {
                int size = b == STX ? 1024 : 128;
                if (buf.length - pos < size + 5) {
                    break;
                }
                receiveBlock(Arrays.copyOfRange(buf, pos + 1, pos + size + 5), size, answers);
                pos += size + 5;
            } else if (b == EOT) {
                eotDone = true;
                answers.add(new byte[]{ACK});
                pos++;
            } else if (b == CAN) {
                upgrading = false;
                pos++;
            } else {
                pos++;
            }
        }
        pending = new ByteArrayOutputStream();
        if (upgrading) {
            pending.write(buf, pos, buf.length - pos);
        }
    }

    /**
     * @param block n, ~n, the data and the CRC (big-endian)
     */
    private void receiveBlock(byte[] block, int size, List<byte[]> answers) {
        int n = block[0] & 0xFF;
        byte[] payload = Arrays.copyOfRange(block, 2, 2 + size);
        int crc = (block[2 + size] & 0xFF) << 8 | (block[3 + size] & 0xFF);
        if ((n ^ (block[1] & 0xFF)) != 0xFF || crc != crc16(payload)) {
            answers.add(new byte[]{NAK});
            return;
        }
        if (!headerDone && n == 0) {
            headerDone = true;
            fileSize = parseSize(payload);
            answers.add(new byte[]{ACK});
            answers.add(new byte[]{ST_C});
        } else if (eotDone && n == 0) {
            // the empty closing block 0 ends the session
            byte[] bytes = file.toByteArray();
            firmware = fileSize >= 0 && fileSize < bytes.length
                    ? Arrays.copyOf(bytes, (int) fileSize) : bytes;
            upgrading = false;
            answers.add(new byte[]{ACK});
        } else if (headerDone && n == (nextBlock & 0xFF)) {
            file.write(payload, 0, size);
            nextBlock++;
            answers.add(new byte[]{ACK});
        } else if (headerDone && n == ((nextBlock - 1) & 0xFF)) {
            // a block sent again because our ACK came late: acknowledge, keep nothing
            answers.add(new byte[]{ACK});
        } else {
            answers.add(new byte[]{NAK});
        }
    }

    /**
     * Block 0 holds the file's name, a NUL and its size in decimal; -1 if there is no size.
     */
    private static long parseSize(byte[] payload) {
        int i = 0;
        while (i < payload.length && payload[i] != 0) {
            i++;
        }
        long size = 0;
        boolean digits = false;
        for (i++; i < payload.length && payload[i] >= '0' && payload[i] <= '9'; i++) {
            size = size * 10 + (payload[i] - '0');
            digits = true;
        }
        return digits ? size : -1;
    }

    /**
     * CRC-16 CCITT as YModem uses it: polynomial 0x1021, initial value 0.
     */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    // ---- what a run or a test may read ----

    /**
     * @return copies of every write, in order
     */
    public synchronized List<byte[]> getReceived() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] data : received) {
            copy.add(data.clone());
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * @return the last frame the slider sent (what a read returns), empty if none yet
     */
    public synchronized byte[] getLastValue() {
        return lastValue == null ? new byte[0] : lastValue.clone();
    }

    /**
     * @return the file of the last finished upgrade, or null
     */
    public synchronized byte[] getFirmware() {
        return firmware == null ? null : firmware.clone();
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized int getSpeed() {
        return speed;
    }

    public synchronized int getRepeat() {
        return repeat;
    }

    public synchronized int getRunning() {
        return running;
    }

    public synchronized int getTotal() {
        return total;
    }

    public synchronized boolean isTimelapseRunning() {
        return timelapseRunning;
    }

    /**
     * @return pictures taken so far: snaps (0x1F) and timelapse pictures
     */
    public synchronized int getShutterCount() {
        return shutterCount;
    }
}
