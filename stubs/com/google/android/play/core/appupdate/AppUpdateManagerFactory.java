/*
 * Stand-in for Play Core in-app updates (com.google.android.play:app-update; it needs the Play Store on
 * the phone): hands out a manager that reports the update state this factory is configured with.
 * No update is available unless setUpdateAvailable is called.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private static volatile AppUpdateInfo configured = AppUpdateInfo.notAvailable();

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getPackageName(), configured);
    }

    /** From now on the store offers the given version code. */
    public static void setUpdateAvailable(int availableVersionCode) {
        configured = AppUpdateInfo.available(availableVersionCode);
    }

    /** From now on the store offers no update (the default). */
    public static void setUpdateNotAvailable() {
        configured = AppUpdateInfo.notAvailable();
    }
}
