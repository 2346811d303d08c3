/*
 * Payload posted on EventBus: an int code chooses the event, and the constructor used fills in a
 * long value, a string, an object, or a value plus an object. Fields it skips stay 0 or null, so
 * readers must know from the code which getter holds data.
 */
package com.solvidex.sl;

public class EventBusMessage {

    public static final int EVENT_CONNECT_BLE = 1;
    public static final int EVENT_LOCATE_A = 2;
    public static final int EVENT_LOCATE_B = 3;
    public static final int EVENT_LOCATE_TURNLEFT = 4;
    public static final int EVENT_LOCATE_TURNRIGHT = 5;
    public static final int EVENT_CONNECTED_BLE = 6;

    public static final int EVENT_OTA_PROGRESS = 0x22; // 进度返回
    public static final int EVENT_OTA_SUCCESS = 0x23; // 成功

    private int code;
    private long value;
    private String message;
    private Object obj;

    public EventBusMessage(int code, String s) {
        super();
        this.code=code;
        this.message=s;
    }

    public EventBusMessage(int code, long value) {
        super();
        this.code=code;
        this.value=value;
    }

    public EventBusMessage(int code) {
        super();
        this.code=code;
    }

    public EventBusMessage(int code, Object obj) {
        super();
        this.code=code;
        this.obj=obj;
    }

    /**
     * The int value is widened into the long field, so getValue returns it unchanged.
     */
    public EventBusMessage(int code, int value, Object obj) {
        super();
        this.code=code;
        this.value=value;
        this.obj=obj;
    }

    public int getCode() {
        return code;
    }

    public long getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    public Object getObj() {
        return obj;
    }

}
