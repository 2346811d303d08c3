/*
 * Plain mutable holder for two identifier strings, a mode value, several boolean flags, three
 * string settings and four int counters. Each private field has a getter and setter that read or
 * replace it directly, with no validation, conversion or derived state. Nothing ties the fields to
 * one another, so setters can be called in any order and a field keeps its default until set.
 * Boolean fields use is-prefixed getters.
 */
package com.solvidex.utils;

public class Statement {
    private String devNum;
    private String devMac;

    private int curMode; //当前模式

    private int speed_VideoMode;
    private boolean repeatSwitch_VideoMode;
    private boolean manual_VideoMode;
    private boolean stateBit_VideoMode;

    private boolean spotPic_DelayMode;
    private boolean moveToAB_DelayMode;
    /**
     * These three values are held as strings and stored exactly as passed, with no parsing into
     * numbers; an unset one reads back as null.
     */
    private String intervalTime;
    private String BDoorTime;
    private String picNum;

    /**
     * The int counters default to 0 until set, and nothing here keeps them in range or consistent
     * with one another, such as used against total.
     */
    private int timeUsed;
    private int picNumUsed;
    private int PauseOrRunBit;
    private int picNumTotal;

    public String getDevNum() {
        return devNum;
    }

    public void setDevNum(String devNum) {
        this.devNum = devNum;
    }

    public String getDevMac() {
        return devMac;
    }

    public void setDevMac(String devMac) {
        this.devMac = devMac;
    }

    public int getCurMode() {
        return curMode;
    }

    public void setCurMode(int curMode) {
        this.curMode = curMode;
    }

    public int getSpeed_VideoMode() {
        return speed_VideoMode;
    }

    public void setSpeed_VideoMode(int speed_VideoMode) {
        this.speed_VideoMode = speed_VideoMode;
    }

    public boolean isRepeatSwitch_VideoMode() {
        return repeatSwitch_VideoMode;
    }

    public void setRepeatSwitch_VideoMode(boolean repeatSwitch_VideoMode) {
        this.repeatSwitch_VideoMode = repeatSwitch_VideoMode;
    }

    public boolean isManual_VideoMode() {
        return manual_VideoMode;
    }

    public void setManual_VideoMode(boolean manual_VideoMode) {
        this.manual_VideoMode = manual_VideoMode;
    }

    public boolean isStateBit_VideoMode() {
        return stateBit_VideoMode;
    }

    public void setStateBit_VideoMode(boolean stateBit_VideoMode) {
        this.stateBit_VideoMode = stateBit_VideoMode;
    }

    public boolean isSpotPic_DelayMode() {
        return spotPic_DelayMode;
    }

    public void setSpotPic_DelayMode(boolean spotPic_DelayMode) {
        this.spotPic_DelayMode = spotPic_DelayMode;
    }

    public boolean isMoveToAB_DelayMode() {
        return moveToAB_DelayMode;
    }

    public void setMoveToAB_DelayMode(boolean moveToAB_DelayMode) {
        this.moveToAB_DelayMode = moveToAB_DelayMode;
    }

    public String getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(String intervalTime) {
        this.intervalTime = intervalTime;
    }

    public String getBDoorTime() {
        return BDoorTime;
    }

    public void setBDoorTime(String BDoorTime) {
        this.BDoorTime = BDoorTime;
    }

    public String getPicNum() {
        return picNum;
    }

    public void setPicNum(String picNum) {
        this.picNum = picNum;
    }

    public int getTimeUsed() {
        return timeUsed;
    }

    public void setTimeUsed(int timeUsed) {
        this.timeUsed = timeUsed;
    }

    public int getPicNumUsed() {
        return picNumUsed;
    }

    public void setPicNumUsed(int picNumUsed) {
        this.picNumUsed = picNumUsed;
    }

    public int getPauseOrRunBit() {
        return PauseOrRunBit;
    }

    public void setPauseOrRunBit(int pauseOrRunBit) {
        // The field name starts with a capital letter and differs from the parameter only in case,
        // so this plain assignment still writes the field.
        PauseOrRunBit = pauseOrRunBit;
    }

    public int getPicNumTotal() {
        return picNumTotal;
    }

    public void setPicNumTotal(int picNumTotal) {
        this.picNumTotal = picNumTotal;
    }
}
