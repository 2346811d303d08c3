/*
 * On creation, reads every permission the app's manifest requests and, on Android M and later,
 * asks the user for those not yet granted. If the system says any of them needs a rationale, it
 * first shows a dialog that only its OK button can dismiss. mPermissionState turns true when
 * nothing is missing, on older platforms, or when any result for request code 102 arrives, granted
 * or not; subclasses read it through getPermissionState. Results for other request codes pass to
 * the base class.
 */
package com.solvidex.base;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solvidex.sl.R;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionsActivity extends AppCompatActivity {
    public static final int ACTION_REQUEST_PERMISSIONS = 102;

    private boolean mPermissionState;

    private String[] mPermissions;

    public boolean getPermissionState() {
        return mPermissionState;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSIONS:
                // Set for any answer to this request, including denials; grantResults is not
                // inspected.
                mPermissionState = true;
                Log.d("onRequest","onRequestPermissionsResult");
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A failed lookup is only printed; the null check below then leaves an empty list, so
            // nothing is requested and the state becomes true.
            mPermissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mPermissions == null)
            mPermissions = new String[0];

        mPermissionState = false;
        checkPermissions();
    }

    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            boolean show = false;
            for (int i = 0; i < mPermissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(this, mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(mPermissions[i]);
                    // Rationale is queried only until one permission needs it; one is enough to
                    // show the dialog for the whole batch.
                    if (!show)
                        try {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissions[i]))
                                show = true;
                        } catch (IllegalArgumentException e) {
                        }
                }
            }
            if (permissions.size() > 0)
                requestPermissions(permissions.toArray(new String[permissions.size()]), show);
            else
                mPermissionState = true;
            // True only when every requested permission was already granted.
            return permissions.size() == 0;
        }
        // Below M permissions are granted at install, so there is nothing to ask.
        mPermissionState = true;
        return true;
    }

    private void requestPermissions(final String[] permissions, boolean show) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (show) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_permissions_title);
                builder.setMessage(R.string.alert_permissions_message);
                // Not cancelable, so the request is only sent from the OK button.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, ACTION_REQUEST_PERMISSIONS);
                    }
                });
                builder.show();
            } else
            ActivityCompat.requestPermissions(this, permissions, ACTION_REQUEST_PERMISSIONS);
    }

}
