package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, which starts the Crashlytics kit and which no registry here serves. It only
 * logs the kits it is handed.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) Log.i("Fabric", "started " + kit.getClass().getSimpleName());
    }
}
