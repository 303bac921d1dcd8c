/*
 * Bridges a device update manager to React Native through one-shot JS callbacks. JS registers
 * site-check and wlc callbacks, then calls discoverAndUpdateDevices, which replaces the manager,
 * attaches listeners and loads local devices. Each listener invokes its stored callback once and
 * then nulls it, so a later result is dropped until JS registers again. unRegisterAll detaches the
 * listeners and drops the manager and every callback.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider

import app.device.callback.DeviceDiscoveryListener
import app.device.callback.DeviceUpdateManager
import app.device.callback.WlcStatusListener
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dravifen.CiscoLogger

class DeviceUpdateService(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Rebuilt on each discoverAndUpdateDevices call; null before the first call and after
   * unRegisterAll.
   */
  var deviceUpdateManager: DeviceUpdateManager? = null

  /**
   * Each callback is cleared after one use, since a React Native callback may be invoked only
   * once.
   */
  var wlcUpdateCallback: Callback? = null
  var devicesUpdateCallback: Callback? = null
  var siteCheckCallback: Callback? = null

  private fun initDeviceUpdateManager() {
    deviceUpdateManager?.apply {
      // forwards wlc and device updates to the registered JS callbacks
      listener = object : DeviceDiscoveryListener {
        // Raw found devices are not forwarded; only classified results reach JS.
        override fun onDevicesFound(devices: List<Device>) {
        }

        override fun onWlcFound(wlc: Device?) {
          wlcUpdateCallback?.invoke(wlc?.toJsObjectMap())
          CiscoLogger.logCore.logDebug(this::class.java.simpleName, "DeviceUpdateService wlcUpdate wlc = $wlc")
          wlcUpdateCallback = null
        }

        override fun onDevicesClassified(devicesInSite: List<Device>, devicesNotInSite: List<Device>, discoveredMasterAp: Device?) {
          // Passes the master AP or null, then the devices in the site, then the devices outside
          // it.
          devicesUpdateCallback?.invoke(discoveredMasterAp?.toJsObjectMap(), devicesInSite.toReadableArray(), devicesNotInSite.toReadableArray())
          CiscoLogger.logCore.logDebug(this::class.java.simpleName, "DeviceUpdateService devicesUpdateCallback discoveredMasterAp = $discoveredMasterAp")
          devicesUpdateCallback = null
        }
      }
    }

    deviceUpdateManager?.apply {
      completionListener = object : WlcStatusListener {
        override fun onSiteStatusChanged(isCurrentSite: Boolean, isWLCUnauthorized: Boolean) {
          siteCheckCallback?.invoke(isCurrentSite, isWLCUnauthorized)
          CiscoLogger.logCore.logDebug(this::class.java.simpleName, "DeviceUpdateService siteCheckCallback isCurrentSite = $isCurrentSite")
          siteCheckCallback = null
        }
      }
    }
  }

  @ReactMethod
  fun registerSiteCheck(siteCheck: Callback){
    // Kept across discoverAndUpdateDevices calls. It must be registered before the site status
    // arrives, or that result is lost.
    siteCheckCallback = siteCheck
  }

  @ReactMethod
  fun registerWlcUpdate(wlcUpdate: Callback){
    wlcUpdateCallback = wlcUpdate
  }

  @ReactMethod
  fun discoverAndUpdateDevices(siteId: String, devicesUpdate: Callback) {
    devicesUpdateCallback = devicesUpdate
    // Detaching the old manager's listeners stops its late results from using up the callbacks
    // meant for the new run.
    deviceUpdateManager?.listener = null
    deviceUpdateManager?.completionListener = null
    deviceUpdateManager = DeviceUpdateManager(siteId)
    // Listeners are attached before loadLocalDevices so its results reach them.
    initDeviceUpdateManager()
    CiscoLogger.logCore.logDebug(DeviceUpdateService::class.java.simpleName, "DeviceUpdateService discoverAndUpdateDevices ${deviceUpdateManager?.completionListener}")
    deviceUpdateManager?.loadLocalDevices()
  }

  @ReactMethod
  fun unRegisterAll() {
    CiscoLogger.logCore.logDebug(DeviceUpdateService::class.java.simpleName, "DeviceUpdateService unRegisterAll")
    deviceUpdateManager?.listener = null
    deviceUpdateManager?.completionListener = null
    deviceUpdateManager = null
    wlcUpdateCallback = null
    devicesUpdateCallback = null
    siteCheckCallback = null
  }

  override fun getName(): String {
    return "DeviceUpdateService"
  }
}
