/*
 * Builds outgoing frames and splits incoming ones. A frame is the byte 0xff, a payload length
 * byte, then the payload: one or more [ID, length, data] command entries.
 */
package com.solvidex.sllibrary.dataBean;

import java.util.ArrayList;

public class DataAnalyse {

    private static byte SOF = (byte) 0xff;

    /**
     * For example, getSendData({0x06,0x01,0x01}) gives {0xff,0x03,0x06,0x01,0x01}; the commands
     * together must fit in 254 bytes.
     */
    public static byte[] getSendData(byte[]... cmds){
        byte[] data = new byte[256];
        int curPos = 2;
        for (int i = 0;i < cmds.length;i++){
            byte[] cmd = cmds[i];
            System.arraycopy(cmd,0,data,curPos,cmd.length);
            curPos += cmd.length;
        }

        byte[] result = new byte[curPos];
        System.arraycopy(data,0,result,0,curPos);
        result[0] = SOF;
        result[1] = (byte) (curPos - 2);

        return result;
    }

    public static ArrayList<DataBean> analyseAllCMD(byte[] data){
        ArrayList<DataBean> result = new ArrayList<>();
        // data[1] is a signed byte, so only frames with a payload of at most 127 bytes pass this
        // check; the first byte is not checked.
        if(data == null || data.length < 4 || data.length != data[1] + 2){
            return result;
        }else{
            int index = 2;
            while (index + 1 < data.length){
                int cmdID = data[index++];
                // A length byte above 0x7f reads as negative and is treated as an empty entry; an
                // entry that runs past the frame end stops parsing.
                int cmdLength = data[index++];
                byte[] cmdData = null;
                if(cmdLength > 0){
                    if(cmdLength > data.length - index)
                        break;
                    cmdData = new byte[cmdLength];
                    System.arraycopy(data,index,cmdData,0,cmdLength);
                    index += cmdLength;
                }

                DataBean dataBean = DataBean.getDataBean(cmdID,cmdData);
                // Beans are shared per kind, so this keeps a bean from being added twice, e.g.
                // when 0x07 and 0x0c both return the noise bean.
                if(dataBean != null && !result.contains(dataBean)){
                    result.add(dataBean);
                }
            }
        }
        return result;
    }
}
