/*
 * Stand-in for Play Core in-app updates (com.google.android.play:app-update): answers the update check
 * with the state it was created with. There is no store screen here, so no update flow starts.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {
    private final String packageName;
    private final AppUpdateInfo state;

    AppUpdateManager(String packageName, AppUpdateInfo state) {
        this.packageName = packageName;
        this.state = state;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(state.forPackage(packageName));
    }

    /** Returns whether an update flow was started: never, as there is no store here. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
        return false;
    }
}
