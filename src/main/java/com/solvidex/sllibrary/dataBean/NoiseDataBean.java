/*
 * Holds two values from the same device feature. A payload under ID 0x07 sets noiseValue and one
 * under 0x0c sets mode. The constructor's type argument, 0 or 1, picks which of the two the first
 * payload fills.
 */
package com.solvidex.sllibrary.dataBean;

public class NoiseDataBean extends DataBean {

    private int noiseValue;
    private int mode;

    public NoiseDataBean(int type, byte[] data){
        super(data);
        if (type == 0){
            setReceiveData(data);
        } else if (type == 1){
            setReceiveModeData(data);
        }
    }

    public boolean setReceiveModeData(byte[] data) {
        // Unlike setReceiveData, this stores fullData directly and does not call the base method.
        fullData = data;
        if(fullData == null || fullData.length < 1)
            return false;

        mode = data[0];

        return true;
    }

    @Override
    public boolean setReceiveData(byte[] data) {

        super.setReceiveData(data);

        // A null or empty payload returns false and keeps the previous value.
        if(fullData == null || fullData.length < 1)
            return false;

        noiseValue = data[0];

        return true;
    }

    public int getNoiseValue() {
        return noiseValue;
    }

    public static byte[] getNoiseCMD(byte mode){
        byte[] result = null;
        result = new byte[]{CMDID_NOISE,0x01,mode};
        return result;
    }

    public static byte[] getNoiseModeCMD(byte mode){
        byte[] result = null;
        result = new byte[]{CMDID_NOISEMODE,0x01,mode};
        return result;
    }


    /**
     * Produces {0x07,0x01,0xff}.
     */
    public static byte[] getReadNoiseCMD(){
        return getNoiseCMD((byte) 0xff);
    }

    public int getMode() {
        return mode;
    }
}
