/*
 * Keeps an on/off state parsed from a one-byte payload. A first byte of 0x01 means on; any other
 * value means off. The builder sends 0x01 for on and 0x02 for off.
 */
package com.solvidex.sllibrary.dataBean;

public class DiyanshiDataBean extends DataBean {

    private boolean isOn;

    public DiyanshiDataBean(byte[] data){
        super(data);
        setReceiveData(data);
    }

    @Override
    public boolean setReceiveData(byte[] data) {

        super.setReceiveData(data);

        // A null or empty payload returns false and keeps the previous isOn value.
        if(fullData == null || fullData.length < 1)
            return false;

        isOn = data[0] == 0x01;
        return true;
    }

    public static byte[] getDiyanshiCMD(boolean isOn){
        byte[] result = null;
        result = new byte[]{CMDID_DIYANSHI,0x01,(byte) (isOn?0x01:0x02)};
        return result;
    }

    public boolean isOn(){
        return isOn;
    }

}
