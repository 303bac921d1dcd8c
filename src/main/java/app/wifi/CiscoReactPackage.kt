/*
 * Registers the native modules that the React Native bridge exposes to JavaScript, and registers
 * no custom view managers. React Native calls createNativeModules when it builds a React context.
 * Each module is constructed with that same context, so every module is bound to the lifetime of
 * that context. JavaScript therefore reaches native code only through these modules, never through
 * native views.
 */
package app.wifi

import android.view.View
import com.beltaro.cbdTethered.service.CBDCredentialService
import com.beltaro.common.notification.NotificationService
import com.beltaro.common.react.ReactCisco
import com.beltaro.common.react.ReactNativeHelper
import com.beltaro.dal.dataService.network.DataService
import com.beltaro.service.device.APInfoService
import com.beltaro.service.device.DeviceDataService
import com.beltaro.service.device.ShowTechService
import com.beltaro.service.device.TracerouteService
import com.beltaro.service.device.asdService.FirmwareAsdService
import com.beltaro.service.device.autodiscovery.discoveryProvider.DeviceDiscoverService
import com.beltaro.service.device.autodiscovery.discoveryProvider.DeviceUpdateService
import com.beltaro.service.help.HelpService
import com.beltaro.service.networktool.PingService
import com.beltaro.service.networktool.PingableService
import com.beltaro.service.networktool.speedTest.SpeedTestService
import com.beltaro.service.site.CBDSiteDataService
import com.beltaro.service.site.SiteDataService
import com.beltaro.service.site.selneFen.SelneFenService
import com.beltaro.service.wifi.WiFiService
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class CiscoReactPackage : ReactPackage {

    /**
     * Returns an empty list, so JavaScript cannot render any native UI component from this
     * package. It can only call into the modules listed below.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return Collections.emptyList()
    }

    /**
     * Builds a new list on every call and hands the same reactContext to all twenty modules. React
     * Native rejects two modules that report the same name unless one of them allows overriding.
     * Any module added here must therefore expose a name that is distinct from all the others.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf<NativeModule>().apply {
            add(ReactNativeHelper(reactContext))
            add(DeviceDataService(reactContext))
            add(SiteDataService(reactContext))
            add(DeviceDiscoverService(reactContext))
            add(HelpService(reactContext))
            add(WiFiService(reactContext))
            add(NotificationService(reactContext))
            add(DeviceUpdateService(reactContext))
            add(FirmwareAsdService(reactContext))
            add(APInfoService(reactContext))
            add(SelneFenService(reactContext))
            add(PingService(reactContext))
            add(PingableService(reactContext))
            add(SpeedTestService(reactContext))
            add(TracerouteService(reactContext))
            add(CBDSiteDataService(reactContext))
            add(DataService(reactContext))
            add(CBDCredentialService(reactContext))
            add(ShowTechService(reactContext))
            add(ReactCisco(reactContext))
        }
    }
}
