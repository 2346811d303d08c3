/*
 * Reads left, right and maximum voice levels from the first three bytes of a reply, and builds the
 * five-byte command that sends two levels.
 */
package com.solvidex.sllibrary.dataBean;

public class VoiceDataBean extends DataBean {

    private int leftVoice;
    private int rightVoice;
    private int maxVoice;

    public VoiceDataBean(byte[] fullData) {
        super(fullData);
        setReceiveData(fullData);
    }

    @Override
    public boolean setReceiveData(byte[] fullData) {
        super.setReceiveData(fullData);
        // If the inherited buffer holds fewer than three bytes, the previous levels stay as they
        // were and the method returns false.
        if (this.fullData == null || this.fullData.length < 3) {
            return false;
        }
        leftVoice = fullData[0];
        rightVoice = fullData[1];
        maxVoice = fullData[2];
        return true;
    }

    public int getLeftVoice() {
        return leftVoice;
    }

    public int getRightVoice() {
        return rightVoice;
    }

    public static byte[] getVoiceCMD(byte v1, byte v2) {
        // The trailing byte is always zero; only v1 and v2 vary.
        return new byte[]{CMDID_VOICE, 0x03, v1, v2, 0};
    }

    public int getMaxVoice() {
        return maxVoice;
    }
}
