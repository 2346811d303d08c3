/*
 * Turns a six-byte reply into two dotted version strings: the first three bytes for the left side
 * and the next three for the right.
 */
package com.solvidex.sllibrary.dataBean;

public class VersionDataBean extends DataBean {

    String leftVersion;
    String rightVersion;

    public VersionDataBean(byte[] fullData) {
        super(fullData);
        setReceiveData(fullData);
    }

    @Override
    public boolean setReceiveData(byte[] fullData) {
        super.setReceiveData(fullData);
        // Null or shorter input leaves both versions unset, yet the method still returns true.
        if (fullData != null && fullData.length >= 6) {
            // Bytes print as signed decimals, so {1, 2, 10} becomes "1.2.10" and 0x80 would print
            // as -128.
            leftVersion = String.format("%s.%s.%s", fullData[0], fullData[1], fullData[2]);
            rightVersion = String.format("%s.%s.%s", fullData[3], fullData[4], fullData[5]);
        }
        return true;
    }

    public String getLeftVersion() {
        return leftVersion == null ? "" : leftVersion;
    }

    public String getRightVersion() {
        return rightVersion == null ? "" : rightVersion;
    }
}
