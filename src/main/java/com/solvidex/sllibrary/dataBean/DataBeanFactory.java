/*
 * Groups received-command IDs as protected int constants in the 0x1001 to 0x1013 range; being
 * protected, they are visible only within this package and to subclasses.
 */
package com.solvidex.sllibrary.dataBean;

public class DataBeanFactory {

    protected static final int RECEIVE_CMDID_GETBATTERY = 0x1001;
    protected static final int RECEIVE_CMDID_SETGAMEMODE = 0x1002;
    protected static final int RECEIVE_CMDID_SETEQ = 0x1003;
    protected static final int RECEIVE_CMDID_GETVERSION = 0x1004;
    protected static final int RECEIVE_CMDID_RESET = 0x1005;
    protected static final int RECEIVE_CMDID_SETGAMEMODE2 = 0x1012;
    protected static final int RECEIVE_CMDID_SETEQ2 = 0x1013;

}
