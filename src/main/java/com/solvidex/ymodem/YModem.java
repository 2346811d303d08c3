package com.solvidex.ymodem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * YModem sender over a DataTranferInterface: block 0 with the file's name and size, the data in
 * 1024-byte blocks, then EOT and the closing empty block 0.
 */
public class YModem {

    private Modem modem;

    public YModem(DataTranferInterface dataTranferInterface) {
        this.modem = new Modem(dataTranferInterface);
    }

    public void send(File file) throws IOException {
        DataInputStream dataStream = new DataInputStream(new FileInputStream(file));
        try {
            Timer timer = new Timer(Modem.WAIT_FOR_RECEIVER_TIMEOUT).start();
            CRC crc = new CRC16();
            modem.waitReceiverRequest(timer);

            // every block Modem counts as ACKed: block 0, the data blocks, EOT and the closing block
            Constants.sCountPro = (int) ((file.length() + 1023) / 1024) + 3;

            byte[] header = (file.getName() + (char) 0 + file.length()).getBytes();
            // the full 128 as size keeps Modem from padding the zeros with CPMEOF
            modem.sendBlock(0, Arrays.copyOf(header, 128), 128, crc);

            modem.waitReceiverRequest(timer.start());
            modem.sendDataBlocks(dataStream, 1, crc, new byte[1024]);
            modem.sendEOT(crc);
        } finally {
            dataStream.close();
        }
    }
}
