/*
 * Base for screens that inflate the layout a subclass names, keep the application context in a
 * static field for later static access, switch on file logging, and make sure the Bluetooth helper
 * singleton exists, showing a toast if it comes back null.
 */
package com.solvidex.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.solvidex.utils.BleUnity;
import com.solvidex.utils.LogToFile;

public abstract class BaseActivity extends PermissionsActivity {
    private static Context context;
    public abstract int getLayoutID();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutID());

        context=getApplicationContext();

        LogToFile.init(this);
        LogToFile.setIsSaveLog(true);

        try {
            if (BleUnity.getInstance(getApplicationContext())==null){
                Toast.makeText(this, "BaseActivity init BleUnity failed", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
        }
    }

    public static Context getContext() {
        return context;
    }
}
