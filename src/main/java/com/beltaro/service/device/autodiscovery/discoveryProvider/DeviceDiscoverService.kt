/*
 * Exposes device discovery to React Native: JS starts a scan of a chosen kind for a site, then
 * polls queryDiscoveryStatus for the scanning flag and the devices found so far. Each start call
 * finishes the previous scan and clears earlier results. The discovery manager is reused only when
 * the site is unchanged. The manager reports back through the DiscoveryDelegate methods, which
 * append devices and clear the scanning flag. The device list is locked on every read and write.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider

import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dravifen.CiscoLogger

class DeviceDiscoverService(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), DiscoveryDelegate {

  /**
   * Null until the first start call, and replaced only when the requested site differs from the
   * current one.
   */
  private var discoverManager: DeviceDiscoveryManager? = null
  /**
   * Set true by each start call and set false only when the manager reports the scan finished,
   * never by stopScanManually itself.
   */
  var isScanning: Boolean = false
    private set
  private val discoveredDevices = mutableListOf<Device>()

  private fun prepareNextScanWith(siteId: String, isBonjourOnlyDiscoverSwitch: Boolean = false) {
    // Finishing the old scan and then clearing the list makes each new scan's results start empty.
    discoverManager?.finishScan()
    synchronized(discoveredDevices) { discoveredDevices.clear() }
    setDiscoverManger(siteId, isBonjourOnlyDiscoverSwitch)
  }

  private fun setDiscoverManger(siteId: String, isBonjourOnlyDiscoverSwitch: Boolean) {
    CiscoLogger.logCore.logDebug(DeviceDiscoverService::class.java.simpleName, "DeviceDiscoverService setDiscoverManger with siteId $siteId")
    // A same-site call keeps the existing manager, so a changed isBonjourOnlyDiscoverSwitch takes
    // effect only when a new manager is built for a different site.
    if (discoverManager?.siteId != siteId) {
      discoverManager = DeviceDiscoveryManager(reactContext, this, siteId)
      discoverManager?.enableSwitchOnly(isBonjourOnlyDiscoverSwitch)
    }
  }

  override fun deviceScanDidFind(device: Device, scanMethod: ScanMethod) {
    CiscoLogger.logCore.logDebug(DeviceDiscoverService::class.java.simpleName, "DeviceDiscoverService deviceScanDidFind mac ${device.macAddress}")
    synchronized(discoveredDevices) { discoveredDevices.add(device) }
  }

  override fun deviceScanDidFinishScanning(isWLCUnauthorized: Boolean) {
    CiscoLogger.logCore.logDebug(DeviceDiscoverService::class.java.simpleName, "DeviceDiscoverService deviceScanDidFinishScanning")
    isScanning = false
  }

  override fun getName(): String {
    return "DeviceDiscoverService"
  }

  @ReactMethod
  fun queryDiscoveryStatus(callback: Callback) {
    // Copies the list and invokes the callback while holding the lock, so JS gets one consistent
    // snapshot.
    synchronized(discoveredDevices) {
      val devices = discoveredDevices.toList()
      callback.invoke(isScanning, devices.toReadableArray())
    }
  }

  @ReactMethod
  fun startAllScan(siteId: String, isBonjourOnlyDiscoverSwitch: Boolean) {
    CiscoLogger.logCore.logDebug(DeviceDiscoverService::class.java.simpleName, "DeviceDiscoverService startAllScan")
    prepareNextScanWith(siteId, isBonjourOnlyDiscoverSwitch)
    isScanning = true
    // Both domain lookup and Bonjour are passed to the manager in one list.
    discoverManager?.startScan(listOf(ScanMethod.DomainMethod("discovery.example"), ScanMethod.BonjourMethod))
  }

  @ReactMethod
  fun startBonjourScan(siteId: String, isBonjourOnlyDiscoverSwitch: Boolean) {
    CiscoLogger.logCore.logDebug(DeviceDiscoverService::class.java.simpleName, "DeviceDiscoverService startBonjourScan")
    prepareNextScanWith(siteId, isBonjourOnlyDiscoverSwitch)
    isScanning = true
    discoverManager?.startScan(listOf(ScanMethod.BonjourMethod))
  }

  @ReactMethod
  fun startDomainScan(siteId: String) {
    CiscoLogger.logCore.logDebug(DeviceDiscoverService::class.java.simpleName, "DeviceDiscoverService startDomainScan")
    // Uses the default switch-only value of false, which applies only if a new manager is built.
    prepareNextScanWith(siteId)
    isScanning = true
    discoverManager?.startScan(listOf(ScanMethod.DomainMethod("discovery.example")))
  }

  @ReactMethod
  fun stopScanManually() {
    CiscoLogger.logCore.logDebug(DeviceDiscoverService::class.java.simpleName, "DeviceDiscoverService stopScanManually")
    // Does nothing when no scan is marked as running.
    if (isScanning) {
      discoverManager?.finishScan()
    }
  }
}
