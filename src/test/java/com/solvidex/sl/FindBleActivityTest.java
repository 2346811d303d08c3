package com.solvidex.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.ListView;

import com.solvidex.db.BleBean;
import com.solvidex.standin.StandInSlider;
import com.solvidex.utils.BleUnity;
import com.solvidex.utils.DialogUnity;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FindBleActivityTest {

    private StandInSlider slider;
    private Application app;
    /**
     * The application's adapter, whose shadow holds the LE scan callbacks the dialogs register.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        slider = Host.start();
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void advertise(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, slider.advertisement());
        }
    }

    private static Dialog showingDialog() throws Exception {
        // Runs the main looper in real time for up to 4 s until a dialog is showing, failing the
        // test if none shows, and returns that dialog.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 4000));
        return ShadowDialog.getLatestDialog();
    }

    private static HashMap<?, ?> row(Dialog dialog, int list, int position) {
        // The dialogs' list adapters hold HashMap rows, so this cast fails if the row type
        // changes.
        return (HashMap<?, ?>) ((ListView) dialog.findViewById(list)).getAdapter().getItem(position);
    }

    private static int count(Dialog dialog, int list) {
        return ((ListView) dialog.findViewById(list)).getAdapter().getCount();
    }

    /** Polls until the permissions are granted and the adapter is on, then the dialog scans. */
    @Test
    public void selectDialogScansOnceAllowed() throws Exception {
        BleBean saved = new BleBean();
        saved.setMac("AA:BB:CC:DD:EE:01");
        saved.setName("Old slider");
        // saveOrUpdate with mac=? updates a row that already has this MAC instead of adding a
        // second one.
        saved.saveOrUpdate("mac=?", saved.getMac());
        // Only SCAN is denied, so the poll has exactly one reason to wait.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        FindBleActivity find = Robolectric.buildActivity(FindBleActivity.class).setup().get();
        BluetoothAdapter own = ((BluetoothManager) find.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The activity's own adapter is switched off, and two seconds of polling with the
        // permission still missing must open no dialog.
        shadowOf(own).setEnabled(false);
        Host.run(2000);
        assertNull(ShadowDialog.getLatestDialog());

        // Once the permission is granted the poll goes on, and by the time the dialog shows the
        // adapter must be enabled.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Dialog select = showingDialog();
        assertTrue(own.isEnabled());
        // The same device twice, a nameless one and the saved one: the duplicate yields a single
        // row, the nameless device yields none, and the saved MAC lands in ls_1 rather than ls_2.
        advertise(Host.MAC, Host.NAME);
        advertise(Host.MAC, Host.NAME);
        advertise("AA:BB:CC:DD:EE:02", null);
        advertise("AA:BB:CC:DD:EE:01", "Old slider");
        assertEquals(1, count(select, R.id.ls_1));
        assertEquals("AA:BB:CC:DD:EE:01", row(select, R.id.ls_1, 0).get("mac"));
        assertEquals(1, count(select, R.id.ls_2));
        assertEquals(Host.NAME, row(select, R.id.ls_2, 0).get("name"));
    }

    /** Android 11 and older have no runtime Bluetooth permissions, so the poll does not wait for them. */
    @Test
    public void olderAndroidOpensTheDialogWithoutThePermissions() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to R by reflection and restored in finally, because the static field
        // would otherwise stay changed for later tests in the same process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            Robolectric.buildActivity(FindBleActivity.class).setup();
            showingDialog();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** A screen closed before the dialog step stops polling and leaves EventBus. */
    @Test
    public void closedScreenStopsPolling() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ActivityController<FindBleActivity> controller = Robolectric.buildActivity(FindBleActivity.class).setup();
        // The activity is destroyed while the poll is still waiting on the denied permission.
        // Destroying it must unregister it from EventBus, and granting the permission afterwards
        // must open no dialog within two seconds.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Host.run(2000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Cancel on the find dialog stops its scan. */
    @Test
    public void cancelStopsTheFindDialogsScan() throws Exception {
        FindBleActivity find = Robolectric.buildActivity(FindBleActivity.class).setup().get();
        // Showing the find dialog directly, with null as its second argument, starts a scan whose
        // callback appears on the adapter's shadow; Cancel must remove it.
        DialogUnity.findBleDialog(find, null).show();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** OK opens the find dialog, Cancel there reopens the select one; a tap opens the main page; Back closes. */
    @Test
    public void dialogsPassOnAndATapOpensTheMainPage() throws Exception {
        FindBleActivity find = Robolectric.buildActivity(FindBleActivity.class).setup().get();
        Dialog select = showingDialog();
        // Advertised while the select dialog scans. After OK, the find dialog, which has no
        // find_btn and so differs from the select one, must list the device in ls_2.
        advertise(Host.MAC, Host.NAME);
        select.findViewById(R.id.find_btn).performClick();
        Dialog findDialog = showingDialog();
        assertFalse(select.isShowing());
        assertNull(findDialog.findViewById(R.id.find_btn));
        assertEquals(Host.MAC, row(findDialog, R.id.ls_2, 0).get("mac"));
        // Tapping the first found row starts MainPageActivity with that device's MAC and name as
        // extras.
        shadowOf((ListView) findDialog.findViewById(R.id.ls_2)).performItemClick(0);
        Intent intent = shadowOf(find).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Host.MAC, intent.getStringExtra("mac"));
        assertEquals(Host.NAME, intent.getStringExtra("name"));

        // Opens a dialog whose Cancel must bring back the select dialog, recognised by its
        // find_btn.
        find.onDialogClick(null);
        showingDialog().findViewById(R.id.cancel_btn).performClick();
        select = showingDialog();
        assertTrue(select.findViewById(R.id.find_btn) != null);
        // A fresh advertisement fills the select dialog's found list; tapping its row also starts
        // MainPageActivity and closes the dialog.
        advertise(Host.MAC, Host.NAME);
        shadowOf((ListView) select.findViewById(R.id.ls_2)).performItemClick(0);
        assertEquals(Host.MAC, shadowOf(find).getNextStartedActivity().getStringExtra("mac"));
        assertFalse(select.isShowing());

        // Once connectDevice reaches state 2, Back must drop the state to 0 and finish the
        // activity.
        BleUnity.getInstance(app).connectDevice(Host.MAC);
        assertTrue(Host.waitFor(() -> BleUnity.getInstance(app).getConnectState() == 2, 3000));
        find.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, BleUnity.getInstance(app).getConnectState());
        assertTrue(find.isFinishing());
    }
}
