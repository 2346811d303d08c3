/*
 * Parses an EQ payload: the first byte is the EQ type, and the remaining bytes are the EQ data.
 */
package com.solvidex.sllibrary.dataBean;

public class EQDataBean extends DataBean {

    private int eqType;
    private byte[] eqData;

    public EQDataBean(byte[] data){
        super(data);
        setReceiveData(data);
    }

    @Override
    public boolean setReceiveData(byte[] data) {

        super.setReceiveData(data);

        // A payload shorter than 11 bytes keeps the previous type and data, yet still returns
        // true.
        if(fullData == null || fullData.length < 11)
            return true;

        eqType = fullData[0];

        eqData = new byte[fullData.length - 1];
        System.arraycopy(fullData,1 ,eqData,0,eqData.length);

        return true;
    }

    public int getEqType() {
        return eqType;
    }

    public byte[] getEqData() {
        return eqData;
    }

    /**
     * Builds the reverse layout [type, data...] without an ID or length header; eqData must not be
     * null.
     */
    public static byte[] getSetEqCMD(int eqType, byte[] eqData){
        byte[] result = new byte[eqData.length + 1];
        result[0] = (byte) eqType;
        System.arraycopy(eqData,0,result,1,eqData.length);
        return result;
    }
}
