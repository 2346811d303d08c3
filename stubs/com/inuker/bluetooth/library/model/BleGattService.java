// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One GATT service with its characteristics.
 */
public class BleGattService {

    private final UUID uuid;
    private final List<BleGattCharacter> characters;

    public BleGattService(UUID uuid, List<BleGattCharacter> characters) {
        this.uuid = uuid;
        this.characters = new ArrayList<>(characters);
    }

    public UUID getUUID() {
        return uuid;
    }

    public List<BleGattCharacter> getCharacters() {
        return characters;
    }
}
