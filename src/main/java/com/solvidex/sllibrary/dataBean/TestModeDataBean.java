/*
 * Parses a one-byte test-mode reply and builds the three-byte command that switches test mode on
 * or off.
 */
package com.solvidex.sllibrary.dataBean;

public class TestModeDataBean extends DataBean {

    private int value;

    public TestModeDataBean(byte[] fullData) {
        super(fullData);
        setReceiveData(fullData);
    }

    @Override
    public boolean setReceiveData(byte[] fullData) {
        super.setReceiveData(fullData);
        if (this.fullData == null || this.fullData.length < 1) {
            return false;
        }
        // The byte is sign-extended, so a reply byte of 0xFF gives a value of -1.
        value = fullData[0];
        return true;
    }

    public static byte[] getTestModeCMD(boolean enable) {
        // Enabling sends 0x01 as the last byte; disabling sends 0x02.
        return new byte[]{CMDID_TESTMODE, 0x01, enable ? (byte) 0x01 : (byte) 0x02};
    }

    public int getValue() {
        return value;
    }
}
