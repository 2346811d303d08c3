/*
 * Base type for decoded device commands, and builder of outgoing command bytes. getDataBean maps a
 * command ID to one shared static bean per kind: it creates the bean on first use and afterwards
 * updates it in place, so every caller holds the same object with the latest values. IDs that have
 * no case, such as the music and light IDs, give null. Subclasses override setReceiveData to parse
 * fullData after calling this base version, which only stores the array.
 */
package com.solvidex.sllibrary.dataBean;

public class DataBean {

    protected static final byte CMDID_RESET_DEFAULT = 0x01;
    protected static final byte CMDID_CLEAR_PAIR = 0x02;
    protected static final byte CMDID_FACTORY_RESET = 0x03;
    protected static final byte CMDID_MUSICACTION = 0x04;
    protected static final byte CMDID_LIGHT = 0x05;

    protected static final byte CMDID_RUER = 0x06;
    protected static final byte CMDID_NOISE = 0x07;
    protected static final byte CMDID_VOICE = 0x08;
    protected static final byte CMDID_DIYANSHI = 0x09;
    protected static final byte CMDID_NOISEMODE = 0x0c;

    protected static final byte CMDID_TESTMODE = 0x0d;

    /**
     * Package-private so subclasses can read it; it is null when an entry had a zero-length
     * payload.
     */
    byte[] fullData;

    public DataBean(byte[] data){
        fullData = data;
    }

    /**
     * Static instances that last for the whole process and are shared by every caller of
     * getDataBean.
     */
    private static DiyanshiDataBean diyanshiDataBean;
    private static RuerDataBean ruerDataBean;
    private static VoiceDataBean voiceDataBean;
    private static NoiseDataBean noiseDataBean;
    private static TestModeDataBean testModeDataBean;

    public boolean setReceiveData(byte[] data){
        fullData = data;
        return true;
    }

    public static DataBean getDataBean(int cmdID, byte[] data){
        switch (cmdID){
            case CMDID_RUER:
                if(ruerDataBean == null)
                    ruerDataBean = new RuerDataBean(data);
                else
                    ruerDataBean.setReceiveData(data);
                return ruerDataBean;
            // 0x07 updates the noise value and 0x0c updates the mode on the same bean; whichever
            // arrives first chooses the constructor type, 0 or 1.
            case CMDID_NOISE:
                if(noiseDataBean == null)
                    noiseDataBean = new NoiseDataBean(0,data);
                else
                    noiseDataBean.setReceiveData(data);
                return noiseDataBean;
            case CMDID_VOICE:
                if(voiceDataBean == null)
                    voiceDataBean = new VoiceDataBean(data);
                else
                    voiceDataBean.setReceiveData(data);

                return voiceDataBean;
            case CMDID_DIYANSHI:
                if(diyanshiDataBean == null)
                    diyanshiDataBean = new DiyanshiDataBean(data);
                else
                    diyanshiDataBean.setReceiveData(data);
                return diyanshiDataBean;
            case CMDID_NOISEMODE:
                if(noiseDataBean == null) {
                    noiseDataBean = new NoiseDataBean(1, data);
                }
                else {
                    noiseDataBean.setReceiveModeData(data);
                }
                return noiseDataBean;
            case CMDID_TESTMODE:
                if(testModeDataBean == null) {
                    testModeDataBean = new TestModeDataBean(data);
                    }
                else {
                    testModeDataBean.setReceiveData(data);
                }
                return testModeDataBean;

            default:
                return null;
        }
    }

    /**
     * Builders return [ID, payload length, payload]; this reset command is {0x01,0x00}, with an
     * empty payload.
     */
    public static byte[] getResetDefaultCMD(){
        byte[] result = null;
        result = new byte[]{CMDID_RESET_DEFAULT,0x00};
        return result;
    }

    /**
     * The cast keeps only the low 8 bits of cmd, so 258 is sent as 0x02.
     */
    public static byte[] getMusicActionCMD(int cmd){
        byte[] result = null;
        result = new byte[]{CMDID_MUSICACTION,0x01,(byte)cmd};
        return result;
    }

    public static byte[] getFlashLightCMD(boolean isOn){
        byte[] result = null;
        if(isOn)
            result = new byte[]{CMDID_LIGHT,0x01,0x01};
        else
            result = new byte[]{CMDID_LIGHT,0x01,0x00};
        return result;
    }

    public static byte[] getClearPairCMD(){
        byte[] result = null;
        result = new byte[]{CMDID_CLEAR_PAIR,0x00};
        return result;
    }

    public static byte[] getFactoryResetCMD(){
        byte[] result = null;
        result = new byte[]{CMDID_FACTORY_RESET,0x00};
        return result;
    }



}
