/*
 * Sends a file to a receiver over a DataTranferInterface using YModem-style framing.
 * waitReceiverRequest waits for the receiver's start byte, sendDataBlocks streams the file through
 * sendBlock, and sendEOT ends the file and sends the closing empty block. Every response is read
 * through readByte, which polls the channel every 5 ms until a Timer expires. Each acknowledged
 * block and EOT increments the shared Constants.sCurrentPro, which drives the progress percentage
 * and success events posted to EventBus.
 */
package com.solvidex.ymodem;

import android.util.Log;

import com.inuker.bluetooth.library.utils.ByteUtils;
import com.solvidex.sl.EventBusMessage;

import java.io.DataInputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * An abstract modem implementation that contains the common functions in the XModem protocols
 */
class Modem {

    protected static final byte SOH = 0x01;
    protected static final byte STX = 0x02;  //start of block for 1K blocks in Ymodem
    protected static final byte EOT = 0x04;
    protected static final byte ACK = 0x06;
    protected static final byte NAK = 0x15;
    protected static final byte CAN = 0x18;
    protected static final byte CPMEOF = 0x1A;
    /**
     * Timeouts are in milliseconds, because Timer compares them with System.currentTimeMillis().
     */
    protected static final int WAIT_FOR_RECEIVER_TIMEOUT = 60000;
    protected static final int REQUEST_TIMEOUT = 3 * 1000;
    protected static final byte ST_C = 0x43;    //startup signal: ascii 'C'

    protected static final int BLOCK_TIMEOUT = 1000;

    protected static final int SEND_BLOCK_TIMEOUT = 10 * 1000;
    protected static final int MAXERRORS = 10;

    private DataTranferInterface mUartManager;
    protected Modem(DataTranferInterface uartManager) {
        this.mUartManager = uartManager;
    }

    /**
     * The caller must pass a started timer: an unstarted Timer has startTime 0 and counts as
     * expired after the first empty read. Bytes other than NAK and 'C' are skipped, and a timeout
     * becomes an IOException.
     */
    protected boolean waitReceiverRequest(Timer timer) throws IOException {
        try {
            byte c;
            while (true) {
                c = readByte(timer);
                if (c == NAK) {
                    return false;
                }
                if (c == ST_C) {
                    return true;
                }
            }
        } catch (TimeoutException timerEx) {
            throw new IOException("Timeout waiting for receiver");
        }
    }

    protected void sendDataBlocks(DataInputStream stream, int blockNumber, CRC crc, byte[] blockBuffer) throws IOException {

        int datatotal = 0;

        // available() is used only for the log line and is not checked against the bytes actually
        // read.
        int filelength = stream.available();


        while (true) {
            // Each read returns up to blockBuffer.length bytes; sendBlock pads any shortfall with
            // CPMEOF before sending.
            int size = stream.read(blockBuffer);
            if (size == -1) {
                break;
            }

            datatotal += size;

            // The guard avoids division by zero. The percentage counts blocks already
            // acknowledged: with sCurrentPro 25 and sCountPro 200 it posts 2500 / 200 = 12.
            if (Constants.sCountPro > 0) {
                Log.e("UpdataProgress", "Constants.sCurrentPro = " + Constants.sCurrentPro + ", "
                        + "Constants.sCountPro=" +
                        Constants.sCountPro + ", dataCount=" + datatotal + ", filelength="
                        + filelength);
                EventBus.getDefault().post(new EventBusMessage(EventBusMessage.EVENT_OTA_PROGRESS,
                        (Constants.sCurrentPro * 100) / Constants.sCountPro));
            }

            // blockNumber goes up by one per block and is cast to a byte in sendBlock, so block
            // 256 goes out as 0x00 with complement 0xFF.
            sendBlock(blockNumber++, blockBuffer, size, crc);
        }

        // This logs the whole buffer, including the padding that sendBlock wrote into it.
        String s = ByteUtils.byteToString(blockBuffer);
        Log.i("DataTranfer1", "last " + datatotal + ", " + s);
    }

    protected void sendEOT(CRC crc) throws IOException {
        // The timer is restarted for each EOT attempt, giving each attempt its own 1 s to answer.
        Timer timer = new Timer(BLOCK_TIMEOUT);
        for (int errorCount = 0; errorCount < MAXERRORS; errorCount++) {
            sendByte(EOT);
            try {
                byte b = readByte(timer.start());
                switch (b) {
                    case ACK:
                        Constants.sCurrentPro += 1;
                        // an empty block 0 closes the YModem session
                        sendBlock(0, new byte[128], 128, crc);
                        EventBus.getDefault().post(new EventBusMessage(EventBusMessage.EVENT_OTA_SUCCESS));
                        return;
                    case CAN:
                        throw new IOException("Transmission terminated");
                    // Any other byte ends this attempt, so the loop sends EOT again, up to
                    // MAXERRORS times.
                    default:
                        break;
                }
            } catch (TimeoutException x) {
                // retry
            }
        }

        // After MAXERRORS attempts with no ACK, it waits 6 s, sends the single byte 51 and posts
        // the same success event as the ACK path.
        try {
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendByte((byte) 51);

        EventBus.getDefault().post(new EventBusMessage(EventBusMessage.EVENT_OTA_SUCCESS));
    }

    protected void sendBlock(int blockNumber, byte[] buffer, int size, CRC crc) throws IOException {
        Timer timer = new Timer(SEND_BLOCK_TIMEOUT);

        // Padding writes into the caller's buffer. The whole buffer is always sent, so the CRC
        // covers the padding bytes too.
        if (size < buffer.length) {
            for (int i = size; i < buffer.length; i++) {
                buffer[i] = CPMEOF;
            }
        }

        for (int errorCount = 0; errorCount < MAXERRORS; errorCount++) {
            // Restarting here gives each attempt the full 10 s, shared across all reads in that
            // attempt.
            timer.start();
            byte[] crcBytes = writeCRC(buffer, crc);
            // With a 1024-byte buffer and a 2-byte CRC the packet is 3 + 1024 + 2 = 1029 bytes.
            byte[] dataBuffer = new byte[3 + buffer.length + crcBytes.length];

            /*
             * Data Block Packet Format
             * |SOH or STX|<-BLOCK-NUMBER->|<-BLOCK-NUMBER-COMPLEMENT->|<-DATA (128 or 1024 BYTES)->|<-CRC->|
             */

            if (buffer.length == 1024) {
                dataBuffer[0] = STX;
            }
            else {
                dataBuffer[0] = SOH;
            }

            dataBuffer[1] = (byte) blockNumber;
            // The receiver checks this pair: block 1 is sent as 0x01 followed by 0xFE.
            dataBuffer[2] = (byte) (~blockNumber);

            System.arraycopy(buffer, 0, dataBuffer, 3, buffer.length);
            System.arraycopy(crcBytes, 0, dataBuffer, 3 + buffer.length, crcBytes.length);
            write(dataBuffer);

            try {
                readLoop:
                while (true) {
                    // Bytes other than ACK, NAK and CAN are ignored, and reading goes on under the
                    // same timer.
                    byte b = readByte(timer);
                    switch (b) {
                        case ACK:
                            Constants.sCurrentPro += 1;
                            return;
                        case NAK:
                            // A NAK ends the read loop so the for loop resends the whole packet.
                            break readLoop;
                        case CAN:
                            throw new IOException("Transmission terminated");
                        default:
                            break;
                    }
                }
            } catch (TimeoutException x) {
                // retry
            }
        }
        throw new IOException("Too many errors caught, abandoning transfer");

    }

    private byte[] writeCRC(byte[] bytes, CRC crcCaculator)
            throws IOException {

        byte[] crcBytes;
        crcBytes = new byte[crcCaculator.getCRCLength()];
        long result = crcCaculator.calcCRC(bytes);

        for (int i = 0; i < crcCaculator.getCRCLength(); i++) {
            // The CRC is written big-endian, most significant byte first: a 2-byte result 0x1234
            // becomes {0x12, 0x34}. Bits above getCRCLength() bytes are dropped.
            crcBytes[crcCaculator.getCRCLength() - 1 - i] = (byte) ((result >> (8 * i)) & 0xFF);
        }
        return crcBytes;
    }

    protected void sendByte(byte b) throws IOException {
        write(new byte[]{b});
    }

    /**
     * The 5 ms pause sets the poll rate in readByte. If the thread is interrupted, it sends CAN
     * twice, ignores any failure to send, and rethrows the interrupt as an unchecked exception.
     */
    private void shortSleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            try {
                interruptTransmission();
            } catch (IOException e1) {
                // do nothing
            }

            throw new RuntimeException("Transmission was interrupted", e);
        }
    }

    protected void interruptTransmission() throws IOException {
        sendByte(CAN);
        sendByte(CAN);
    }

    private byte readByte(Timer timer) throws IOException, TimeoutException {

        while (true) {
            // read() must return an empty array rather than null when nothing has arrived, because
            // bytes.length is read with no null check.
            byte[] bytes = mUartManager.read();
            if (bytes.length > 0){
                // Only the first byte of each read is used; any further bytes in the same array
                // are dropped.
                return bytes[0];
            }

            // Expiry is checked only after an empty read, so a byte that is already waiting is
            // returned even after the timeout.
            if (timer.isExpired()) {
                throw new TimeoutException();
            }
            shortSleep();
        }
    }

    public void write(byte[] data){
        mUartManager.sendCmd(data);
    }

}
