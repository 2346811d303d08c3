/*
 * Runs a Bluetooth LE scan behind two device-picking dialogs and sorts what it finds into two
 * kinds of list: devices whose mac and name equal a saved BleBean record, and all others. All
 * state is static: the adapter, the scanning flag, one pair of lists per dialog, and the adapters
 * of the latest dialogs, which the scan callback refreshes. Each dialog builder dismisses the
 * previous picker, binds its two ListViews to its pair of lists and starts the scan. Picking a row
 * or cancelling stops the scan and reports to the caller's listener.
 */
package com.solvidex.utils;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidex.adapter.MyAdapter;
import com.solvidex.base.BaseActivity;
import com.solvidex.db.BleBean;
import com.solvidex.sl.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DialogUnity {

    /**
     * This is resolved once, when the class is first loaded, so BaseActivity.getContext() must
     * already return a context by then. The same adapter serves every later scan.
     */
    static BluetoothManager mBluetoothManager = (BluetoothManager) BaseActivity.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    static BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
    /**
     * Tracks whether a scan is running, so that a second start request neither clears the lists
     * nor starts another scan with the same callback.
     */
    static boolean isScanning=false;

    static ArrayList<HashMap<String,String>> mbleListDataSelect = new ArrayList<>();  //好的蓝牙列表显示（selectBleDialog）
    static ArrayList<HashMap<String,String>> umbleListDataSelect = new ArrayList<>();  //差的蓝牙列表显示（selectBleDialog）
    static ArrayList<HashMap<String,String>> mbleListDataFind = new ArrayList<>();  //好的蓝牙列表显示（findBleDialog）
    static ArrayList<HashMap<String,String>> umbleListDataFind = new ArrayList<>();  //差的蓝牙列表显示（findBleDialog）

    /**
     * Adapters of the most recently built dialogs, kept so the scan callback can refresh the rows
     * on screen. All four are null before any dialog is built and again after each stop.
     */
    static MyAdapter curmyAdapterSelect;
    static MyAdapter curumyAdapterSelect;
    static MyAdapter curmyAdapterFind;
    static MyAdapter curumyAdapterFind;

    private static String TAG = "DialogUnity";

    /**
     * The adapter may report the same device many times; only its first report with a non-empty
     * name changes the lists.
     */
    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogToFile.log(TAG, "onLeScan (not deal):" + device.getAddress() + "   " + device.getName());

            // Unnamed devices are dropped, so they never reach either list even when their mac is
            // saved.
            if(device.getName() == null || device.getName().isEmpty()) {
                LogToFile.log(TAG, " onLeScan 1");
                return;
            }

            // Only the Select lists are searched. That is enough because the Find lists get the
            // same entries at the same moments and are cleared together with them.
            for(int i=0;i<umbleListDataSelect.size();i++){ //需要和未匹配搜索列表匹配，  已经在列表中返回。
                if(umbleListDataSelect.get(i).get("mac").equals(device.getAddress())){
                    LogToFile.log(TAG, "onLeScan 2");
                    return;
                }
            }
            for(int i=0;i<mbleListDataSelect.size();i++){   //需要和已经匹配搜索列表匹配，  已经在列表中返回。
                if(mbleListDataSelect.get(i).get("mac").equals(device.getAddress())){
                    LogToFile.log(TAG, "onLeScan 3");
                    return;
                }
            }

            LogToFile.log(TAG, "1new onLeScan(deal):" + device.getAddress() + "   " + device.getName());

            // BLE list config
            HashMap<String, String> map = new HashMap<>();
            map.put("mac", device.getAddress());
            map.put("name", device.getName());
            umbleListDataSelect.add(map);
            umbleListDataFind.add(map);

            // ready config blelist
            List<BleBean> bleBeanList = DataSupport.findAll(BleBean.class);

            // Each saved record becomes a map that equals the scanned one only when both mac and
            // name match, since HashMap equality compares every entry. For example, a saved record
            // with mac X and an old name stays unmatched when the device now advertises a new
            // name. Once a record is moved, it is no longer in the unmatched list, so it is never
            // added to the matched lists twice.
            for(int i=0;i<bleBeanList.size();i++){
                HashMap<String,String> map2 = new HashMap<>();
                map2.put("mac", bleBeanList.get(i).getMac());
                map2.put("name", bleBeanList.get(i).getName());
                if(umbleListDataSelect.contains(map2)){
                    mbleListDataSelect.add(map2);
                    umbleListDataSelect.remove(map2);
                    mbleListDataFind.add(map2);
                    umbleListDataFind.remove(map2);
                }
            }

            //@@@ For Dialog BLE
            if (curmyAdapterSelect != null)
                curmyAdapterSelect.notifyDataSetChanged();
                //@@@ For Dialog All BLE
            if (curumyAdapterSelect != null)
                curumyAdapterSelect.notifyDataSetChanged();
                //@@@ For Dialog BLE
            if (curmyAdapterFind != null)
                curmyAdapterFind.notifyDataSetChanged();
            //@@@ For Dialog All BLE for none ready
            if (curumyAdapterFind != null)
                curumyAdapterFind.notifyDataSetChanged();

        }
    };

    /**
     * Holds the picker built most recently by either method, so that the next build can dismiss
     * it. It is not cleared when the dialog's own buttons dismiss it.
     */
    private static Dialog lastDialog;
    /**
     * Builds the find dialog without showing it, and starts the scan already during the build.
     * ls_1 lists matched devices and ls_2 the rest; the scan callback fills both live.
     */
    public static Dialog findBleDialog(Context context, final findBleDialogListener listener) {
        // Dismissing the old picker does not stop its scan. With isScanning still true, the start
        // call below keeps the devices already found instead of clearing them.
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.dismiss();
            lastDialog = null;
        }

        View dialog_view = View.inflate(context, R.layout.dialog_find_ble, null);

        final Dialog mdialog = new Dialog(context, R.style.MyDialog);
        ViewGroup.LayoutParams layoutparam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mdialog.setContentView(dialog_view, layoutparam);

        ListView lv1 = (ListView) dialog_view.findViewById(R.id.ls_1);
        MyAdapter myAdapter = new MyAdapter(context, mbleListDataFind, R.layout.item_blelist,
                new String[]{"name","mac"}, new int[]{R.id.name,R.id.mac});

        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stopping drops the scan and the adapter fields but not the lists, which are
                // cleared only on start. So position still indexes the row that was clicked.
                StartOrStopSearchBLE(false);
                listener.onSelected(mbleListDataFind.get(position).get("name"),mbleListDataFind.get(position).get("mac"));
                mdialog.dismiss();
            }
        });
        lv1.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();
        curmyAdapterFind = myAdapter;

        ListView lv2 = (ListView) dialog_view.findViewById(R.id.ls_2);
        MyAdapter myAdapter2 = new MyAdapter(context, umbleListDataFind, R.layout.item_blelist,
                new String[]{"name","mac"}, new int[]{R.id.name,R.id.mac});
        lv2.setAdapter(myAdapter2);
        myAdapter2.notifyDataSetChanged();
        curumyAdapterFind = myAdapter2;

        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StartOrStopSearchBLE(false);
                listener.onSelected(umbleListDataFind.get(position).get("name"),umbleListDataFind.get(position).get("mac"));
                mdialog.dismiss();
            }
        });
        // The scan starts only after both adapters are published, so the first callbacks already
        // refresh this dialog's lists.
        StartOrStopSearchBLE(true);

        TextView tv_cancel = (TextView) dialog_view.findViewById(R.id.cancel_btn);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StartOrStopSearchBLE(false);
                mdialog.dismiss();
                if (listener != null)
                listener.onCancel();
            }
        });

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int kuan = dm.widthPixels;

        Window dialogWindow = mdialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // The dialog takes 80 percent of the screen width; on a screen 1080 pixels wide that is
        // (int)(1080 * 0.8) = 864 pixels, and the content sets the height.
        layoutParams.width = (int) (kuan * 0.8f); // 宽度
        dialogWindow.setAttributes(layoutParams);

        lastDialog = mdialog;
        return mdialog;
    }


    /**
     * Builds the select dialog like findBleDialog but from the Select pair of lists, and adds a
     * find button that keeps the scan running. The caller shows the returned Dialog.
     */
    public static Dialog selectBleDialog(Context context, final selectBleDialogListener listener) {
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.dismiss();
            lastDialog = null;
        }
        LogToFile.log(TAG, "selectBleDialog start" + mbleListDataSelect.size() + "   " +mbleListDataSelect.size());
        View dialog_view = View.inflate(context, R.layout.dialog_select_ble, null);

        final Dialog mdialog = new Dialog(context, R.style.MyDialog);
        ViewGroup.LayoutParams layoutparam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mdialog.setContentView(dialog_view, layoutparam);

        ListView lv1 = (ListView) dialog_view.findViewById(R.id.ls_1);
        MyAdapter myAdapter = new MyAdapter(context, mbleListDataSelect, R.layout.item_blelist,
                new String[]{"name","mac"}, new int[]{R.id.name,R.id.mac});

        lv1.setAdapter(myAdapter);
        curmyAdapterSelect = myAdapter;

        curmyAdapterSelect.notifyDataSetChanged();
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StartOrStopSearchBLE(false);
                LogToFile.log(TAG, "ListView onItemClick=>"+ position);

                listener.onSelected(mbleListDataSelect.get(position).get("name"), mbleListDataSelect.get(position).get("mac"));
                mdialog.dismiss();
            }
        });
        lv1.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();

        ListView lv2 = (ListView) dialog_view.findViewById(R.id.ls_2);
        MyAdapter myAdapter2 = new MyAdapter(context, umbleListDataSelect, R.layout.item_blelist,
                new String[]{"name","mac"}, new int[]{R.id.name,R.id.mac});
        lv2.setAdapter(myAdapter2);
        curumyAdapterSelect = myAdapter2;
        myAdapter2.notifyDataSetChanged();
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StartOrStopSearchBLE(false);

                listener.onSelected(umbleListDataSelect.get(position).get("name"),umbleListDataSelect.get(position).get("mac"));
                mdialog.dismiss();
            }
        });
        StartOrStopSearchBLE(true);

        TextView tv_ok = (TextView) dialog_view.findViewById(R.id.find_btn);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan keeps running and the lists keep their contents, so a picker built
                // after onOk starts with the devices found so far. This dialog's adapters stay in
                // the static fields until the next build or stop.
                StartOrStopSearchBLE(true);
                mdialog.dismiss();
                if (listener != null)
                    listener.onOk();
            }
        });
        TextView tv_cancel = (TextView) dialog_view.findViewById(R.id.cancel_btn);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StartOrStopSearchBLE(false);
                mdialog.dismiss();
                if (listener != null)
                    listener.onCancel();
            }
        });

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int kuan = dm.widthPixels;

        Window dialogWindow = mdialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = (int) (kuan * 0.8f); // 宽度
        dialogWindow.setAttributes(layoutParams);

        lastDialog = mdialog;
        return mdialog;
    }

    /**
     * Builds, without showing, a progress dialog that displays msg and shares no state with the
     * BLE pickers.
     */
    public static Dialog createProgressDialog(Context context, String msg) {
        View dialog_view = View.inflate(context, R.layout.dialog_progress, null);

        Dialog mdialog = new Dialog(context, R.style.ProgressDialog);
        ViewGroup.LayoutParams layoutparam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mdialog.setContentView(dialog_view, layoutparam);
        TextView tv_msg = (TextView) dialog_view.findViewById(R.id.dialog_msg);
        tv_msg.setText(msg);


        mdialog.setCanceledOnTouchOutside(false);

        return mdialog;
    }


    /**
     * Callbacks for selectBleDialog: onSelected receives the picked row's name and mac, onOk
     * follows the find button, and onCancel follows the cancel button.
     */
    public interface selectBleDialogListener {
        void onSelected(String name, String mac);
        void onOk();
        void onCancel();
    }
    public interface findBleDialogListener {
        void onSelected(String name, String mac);
        void onCancel();
    }


    /**
     * Start clears all four lists and begins a scan only when none is running, so repeated starts
     * do nothing more. Stop always stops the scan and forgets the four adapters, even when no scan
     * was running.
     */
    private static void  StartOrStopSearchBLE(boolean start){
        if(start){
            if (!isScanning) {
                mbleListDataSelect.clear();
                umbleListDataSelect.clear();
                mbleListDataFind.clear();
                umbleListDataFind.clear();
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            isScanning=true;
        }else{
            curmyAdapterSelect = null;
            curumyAdapterSelect = null;
            curmyAdapterFind = null;
            curumyAdapterFind = null;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            isScanning=false;
        }
        LogToFile.log(TAG, "StartOrStopSearchBLE search:"+start+"  isScanning:"+isScanning);
    }
}
