package com.garvotec.feiyu.util;

import android.app.Activity;
import android.content.Intent;

public class Launcher {
    /**
     * Starts the launch activity of an installed app; does nothing when there is none.
     */
    public static void runApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent != null) {
            activity.startActivity(intent);
        }
    }
}
