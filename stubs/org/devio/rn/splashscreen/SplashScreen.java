// Stand-in for the splash screen package, whose theme needs a support library that is not served
// here: shows a plain dialog over the activity.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    public static void show(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        dialog.show();
    }
}
