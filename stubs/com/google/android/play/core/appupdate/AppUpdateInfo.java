/*
 * Stand-in for Play Core in-app updates (com.google.android.play:app-update): the store's answer to an
 * update check. Availability values as in Play Core's UpdateAvailability (1 not available, 2 available);
 * install status 0 is UNKNOWN (nothing being installed); update types 0 FLEXIBLE and 1 IMMEDIATE.
 */
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    private static final int UPDATE_NOT_AVAILABLE = 1;
    private static final int UPDATE_AVAILABLE = 2;

    private final String packageName;
    private final int availableVersionCode;
    private final int updateAvailability;

    private AppUpdateInfo(String packageName, int availableVersionCode, int updateAvailability) {
        this.packageName = packageName;
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
    }

    static AppUpdateInfo notAvailable() {
        return new AppUpdateInfo(null, 0, UPDATE_NOT_AVAILABLE);
    }

    static AppUpdateInfo available(int availableVersionCode) {
        return new AppUpdateInfo(null, availableVersionCode, UPDATE_AVAILABLE);
    }

    AppUpdateInfo forPackage(String name) {
        return new AppUpdateInfo(name, availableVersionCode, updateAvailability);
    }

    public String packageName() {
        return packageName;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return 0;
    }

    public int updatePriority() {
        return 0;
    }

    /** Days since the update became known to the client; unknown here. */
    public Integer clientVersionStalenessDays() {
        return null;
    }

    /** Both update types are allowed while an update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UPDATE_AVAILABLE;
    }
}
