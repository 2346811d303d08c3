// Stand-in for LitePal's org.litepal.LitePalApplication: only what this app needs, an Application
// that keeps its context for the stand-in DataSupport in stubs/org/litepal/crud.
package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application (the manifest names it); keeps the application context for the database.
 */
public class LitePalApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /**
     * @return the application context, or null before onCreate
     */
    public static Context getContext() {
        return sContext;
    }
}
