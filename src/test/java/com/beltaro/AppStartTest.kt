/*
 * Starts the Robolectric application and has its React instance manager build a context. It then
 * compares the names of all native modules that the packages registered against an expected list.
 * Sorting both lists makes order irrelevant, while a missing, extra or duplicated name still
 * fails.
 */
package com.beltaro

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsAndItsPackagesGiveEveryNativeModuleOnce() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val manager = app.getReactNativeHost().getReactInstanceManager()

        manager.createReactContextInBackground()

        val names = manager.getCurrentReactContext()!!.getNativeModules().map { it.getName() }
        val expected = listOf(
            "ReactNativeHelper", "ReactCisco", "HelpService", "WiFiService", "CBDCredentialService", "CiscoLog", "StorageUtils",
            "ReactNativeBiometricsAndroid", "DeviceDataService", "APInfoService", "ShowTechService",
            "TracerouteService", "SiteDataService", "CBDSiteDataService", "NotificationService", "PingService",
            "PingableService", "SpeedTestService", "FirmwareAsdService", "DeviceDiscoverService",
            "DeviceUpdateService", "SelneFenService", "DataService", "RNCiscoJob"
        )
        assertEquals(expected.sorted(), names.sorted())
        // The application holds a reactContext whose base context is the application itself.
        assertEquals(app, app.reactContext?.baseContext)
    }
}
