/*
 * Keeps an on/off state from a one-byte payload: 0x01 is on, and anything else is off.
 */
package com.solvidex.sllibrary.dataBean;

public class RuerDataBean extends DataBean {

    private boolean isOn;

    public RuerDataBean(byte[] data){
        super(data);
        setReceiveData(data);
    }

    @Override
    public boolean setReceiveData(byte[] data) {

        super.setReceiveData(data);

        // A null or empty payload returns false and keeps the previous state.
        if(fullData == null || fullData.length < 1)
            return false;

        isOn = data[0] == 0x01;
        return true;
    }

    /**
     * Gives {0x06,0x01,0x01} for on and {0x06,0x01,0x02} for off.
     */
    public static byte[] getRuerCMD(boolean isOn){
        byte[] result = null;
        result = new byte[]{CMDID_RUER,0x01,(byte) (isOn ? 0x01 : 0x02)};
        return result;
    }


    public boolean isOn(){
        return isOn;
    }

}
