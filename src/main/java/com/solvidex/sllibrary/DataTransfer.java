package com.solvidex.sllibrary;

import java.util.LinkedList;
import java.util.List;

/**
 * Queues writes and passes them to the listener one at a time.
 */
public class DataTransfer {

    private static DataTransfer instance;

    public interface TransferListener{
        void onDateWritaRequest(String uuid, byte[] data);
    }

    private class TransferData{
        String uuid;
        byte[] data;

        TransferData(String u, byte[] d){
            uuid = u;
            data = d;
        }
    }

    /**
     * Returns a new object on every call, so each caller gets its own queue.
     */
    public static DataTransfer getInstance(){
        return new DataTransfer();
    }

    private DataTransfer(){}

    private TransferListener listener;

    public void setListener(TransferListener listener){
        this.listener = listener;
    }

    private List<TransferData> mSendDateList = new LinkedList<>();

    /**
     * True from handing a write on until onDateWriteComplete finds nothing more queued.
     */
    private boolean isSending;

    /**
     * Adding hands the head item to the listener right away only when no write is running;
     * otherwise it waits for onDateWriteComplete.
     */
    public synchronized void addDataToSend(String uuid, byte[] data){
        mSendDateList.add(new TransferData(uuid,data));
        if(!isSending)
            scheduleNextRequest();
    }

    private synchronized void scheduleNextRequest(){
        isSending = mSendDateList != null && !mSendDateList.isEmpty();
        if(!isSending)
            return;

        TransferData data = mSendDateList.remove(0);
        if(listener != null){
            listener.onDateWritaRequest(data.uuid,data.data);
        }
    }


    /**
     * Waits 20 ms after a write completes before the next request goes out.
     */
    public void onDateWriteComplete(){
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scheduleNextRequest();
    }

}
