/*
 * Decodes a three-byte battery payload, one byte each for left, right and box. In each byte the
 * top bit is the charging flag and the low seven bits are the level.
 */
package com.solvidex.sllibrary.dataBean;

public class BatteryDataBean extends DataBean {

    public static final int TYPE_LEFT = 0;
    public static final int TYPE_RIGHT = 1;
    public static final int TYPE_BOX = 2;

    private boolean[] chargeStatus = new boolean[3];
    private int[] batteryValue = new int[3];

    public BatteryDataBean(byte[] data){
        super(data);
        setReceiveData(data);
    }

    @Override
    public boolean setReceiveData(byte[] data) {

        super.setReceiveData(data);

        // A null or short payload keeps the previous values and still returns true.
        if(fullData == null || fullData.length < 3)
            return true;

        for (int i = 0;i < 3;i++){

            //拿出最高位
            int mask = 0x80;
            // The signed byte is widened to int first, so for 0xE4 the mask gives 0x80 (charging)
            // and the low bits give 0x64, a level of 100.
            mask &= fullData[i];
            if(mask > 0){
                chargeStatus[i] = true;
            }else{
                chargeStatus[i] = false;
            }

            //剩下的7位
            mask = 0x7f;
            mask &= fullData[i];
            batteryValue[i] = mask;

        }

        return true;
    }


    /**
     * An index outside 0 to 2, the TYPE_ constants, returns 0 instead of throwing.
     */
    public int getBatteryValue(int index) {
        if(index >= 0 && index < 3)
            return batteryValue[index];
        else return 0;
    }

    public boolean isChargeing(int index) {
        if(index >= 0 && index < 3)
            return chargeStatus[index];
        else return false;
    }
}
