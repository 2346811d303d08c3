// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library.model;

import java.util.UUID;

/**
 * One GATT characteristic: its UUID and its BluetoothGattCharacteristic.PROPERTY_* bits.
 */
public class BleGattCharacter {

    private final UUID uuid;
    private final int property;

    public BleGattCharacter(UUID uuid, int property) {
        this.uuid = uuid;
        this.property = property;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getProperty() {
        return property;
    }
}
