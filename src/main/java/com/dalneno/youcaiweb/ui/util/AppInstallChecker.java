/*
 * Reports whether a package is installed by asking the application's PackageManager, reached
 * through App.getInstance(), for its info.
 */
package com.dalneno.youcaiweb.ui.util;

import android.content.pm.PackageManager;

import com.dalneno.youcaiweb.App;

public class AppInstallChecker {

    public static boolean isAppInstalled(String packageName) {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
