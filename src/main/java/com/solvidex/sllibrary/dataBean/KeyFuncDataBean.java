/*
 * Parses a payload of [key, function] byte pairs into a map keyed by the key's decimal string, and
 * can build the same pair layout back from such a map.
 */
package com.solvidex.sllibrary.dataBean;

import java.util.HashMap;

public class KeyFuncDataBean extends DataBean {
    public KeyFuncDataBean(byte[] data) {
        super(data);
        setReceiveData(data);
    }

    /**
     * This map is never cleared, so keys from earlier payloads stay in it unless a new payload
     * overwrites them.
     */
    HashMap<String,Integer> keyFunMap = new HashMap<>();

    @Override
    public boolean setReceiveData(byte[] data) {

        super.setReceiveData(data);

        if(data != null){
            fullData = data;
            // An odd trailing byte is skipped. Keys are signed, so 0x85 is stored as "-123".
            for (int i = 0;i + 1 < data.length;i += 2){
                byte key = data[i];
                byte fun = data[i + 1];
                keyFunMap.put(key + "",(int)fun);
            }
        }

        return true;
    }

    public HashMap<String, Integer> getAllFuns() {
        return keyFunMap;
    }

    /**
     * A key that is not in the map returns 0.
     */
    public int getFunctionID(int key){
        if(keyFunMap.containsKey(key + ""))
            return keyFunMap.get(key + "");
        else return 0;
    }

    /**
     * Each key string must parse as a byte, from -128 to 127, or Byte.parseByte throws; pair order
     * follows HashMap iteration, and function values are cut to 8 bits.
     */
    public static byte[] getSettingFunctionCMD(HashMap<String,Integer> keyFuncs){
        byte[] cmd = new byte[keyFuncs.size() * 2];

        int index = 0;
        byte key;
        byte fun;
        for(String k:keyFuncs.keySet()){
            key = Byte.parseByte(k);
            fun = (byte) (int)keyFuncs.get(k);
            cmd[index++] = key;
            cmd[index++] = fun;
        }

        return cmd;
    }
}
