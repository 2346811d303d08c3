package com.solvidex.db;

import org.litepal.crud.DataSupport;

/**
 * A device picked before, kept so the select dialog can list it among the saved ones.
 */
public class BleBean extends DataSupport {

    private String mac;
    private String name;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
