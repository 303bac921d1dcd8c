/*
 * Reconciles the deployed devices stored for one site with what a network scan finds.
 * loadLocalDevices reads the stored list and then starts a domain and Bonjour scan. Each device
 * the scan finds either refreshes the stored record with the same MAC address or is kept as
 * unadded; a WLC is only remembered. When the scan ends, stored devices that were never matched
 * are handled by type, and the master AP's firmware is copied to the stored APs. Stacked switches
 * are then matched to stored switches, and the listeners get the classified lists and a site
 * status. processedMacs is the shared record of which stored devices the scan confirmed.
 */
package app.device.callback

import app.credential.CredentialManager
import app.credential.CredentialOption
import app.device.net.DomainReachability
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.MainApplication
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceDeployState
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.service.device.getSwitchStackInfo
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.autodiscovery.discoveryProvider.DeviceDiscoveryManager
import com.beltaro.service.device.autodiscovery.discoveryProvider.DiscoveryDelegate
import com.beltaro.service.device.autodiscovery.discoveryProvider.ScanMethod
import com.dravifen.CiscoLogger as NativeLogger
import io.realm.RealmList

/**
 * The manager is the delegate of its own scanner, so both scan callbacks arrive here. The listener
 * fields must be set before loadLocalDevices, because results are reported only through them.
 */
class DeviceUpdateManager(val siteId: String) : DiscoveryDelegate {
  var listener: DeviceDiscoveryListener? = null
  var completionListener: WlcStatusListener? = null
  var devicesChangedCallback: ((List<Device>) -> Unit)? = null
  val discoveryProvider =
    DeviceDiscoveryManager(MainApplication.appContext, this, siteId)

  /**
   * Holds the stored deployed devices for the site and is replaced as a whole on each successful
   * load. Listeners only ever receive deep copies of it.
   */
  private var devices: MutableList<Device> = mutableListOf()
  /**
   * Holds scanned devices whose MAC matched no stored device. It is passed to the listener as this
   * live list, not as a copy.
   */
  private var unaddedDevices: MutableList<Device> = mutableListOf()
  /**
   * Holds the last WLC reported by the scan. It never joins devices or unaddedDevices, and each
   * load resets it.
   */
  private var wlcDevice: Device? = null
  /**
   * Set from a scanned device that matched a stored one and reports itself as master AP.
   * loadLocalDevices does not clear it, so a value from an earlier scan can remain.
   */
  private var masterApDevice: Device? = null
  /**
   * Holds the MACs of stored devices whose records the scan refreshed successfully. A stored
   * device missing from this set counts as undiscovered.
   */
  private var processedMacs: MutableSet<String> = mutableSetOf()
  private val deviceRepository = DeviceRepository()

  private fun clearDeviceLists() {
    devices.clear()
    unaddedDevices.clear()
    processedMacs.clear()
  }

  /**
   * Runs only after a stored record was written from scan data. It demotes other master APs,
   * reports APs as reachable, and marks the MAC as processed so later checks treat the device as
   * found.
   */
  private fun registerDevice(device: Device) {
    if (device.isMasterAp) {
      updateMasterAp(device)
    }
    if (device.isAccessPoint) {
      val telemetryManager = TelemetryManager.getInstance()
      telemetryManager.sendReachableTelemetry(
        siteId,
        device.macAddress,
        device.hostname,
        true
      )
    }
    processedMacs.add(device.macAddress)
  }

  private fun getDevicesCopy(): MutableList<Device> {
    // Deep copies keep callers and filters away from the stored Device objects.
    return devices.map { it.getDeepCopy() } as MutableList<Device>
  }

  private fun getUndiscoveredDevices(): MutableList<Device> {
    // Example: stored A, B and C with only B processed gives copies of A and C.
    return getDevicesCopy().filter { it.macAddress !in processedMacs }.toMutableList()
  }

  private fun noDevicesProcessed(): Boolean {
    // True when no stored MAC is in processedMacs. It is also true for an empty list, since 0
    // equals 0, which is why notifyScanComplete adds an emptiness check.
    return getDevicesCopy().size == getUndiscoveredDevices().size
  }

  private fun pingDomain(device: Device) {
    // These values are read before the asynchronous ping, so the callback reports the device as it
    // was at call time.
    val ip = device.ipAddress
    val mac = device.macAddress
    val hostname = device.hostname
    DomainReachability.isDomainReachableByPing(ip) { result ->
      NativeLogger.logInfo(
        this::class.java.simpleName,
        "domain ping $ip result = $result"
      )
      val telemetryManager = TelemetryManager.getInstance()
      // The ping outcome is sent as the reachability value, whereas registerDevice always sends
      // true.
      telemetryManager.sendReachableTelemetry(siteId, mac, hostname, result)
    }
  }

  private fun updateApFirmware(firmwareVersion: FirmwareVersion, masterAp: Device) {
    // Every stored AP or mesh AP receives the master AP's firmware, whether or not the scan found
    // it. masterAp is used only in the failure log.
    val updatedAps = devices.filter { it.isAccessPoint || it.isMeshAP }
    updatedAps.forEach { ap ->
      deviceRepository.updateDevice(
        macAddress = ap.macAddress,
        action = { deviceFound, realm ->
          deviceFound.firmwareVersion = realm.copyToRealm(firmwareVersion)
        },
        onResult = { result ->
          when (result) {
            is Result.Success -> {
            }
            is Result.Failure -> {
              NativeLogger.logWarning(
                this::class.java.simpleName,
                "DeviceUpdateManager update device: ${masterAp.macAddress} firmware failed with error: ${result.failureError.localizedMessage}"
              )
            }
          }
        }
      )
    }
  }

  // Checks the stacked switches one after another, reusing the credentials of the added switch that lists each one as a member.
  fun checkStackedSwitches(
    stackSwitchList: List<Device>, index: Int, onCompletion: () -> Unit
  ) {
    // The recursion ends when index equals size, meaning every entry was visited, and onCompletion
    // runs once here. An empty list completes at once.
    if (index == stackSwitchList.size) {
      NativeLogger.logInfo(
        this::class.java.simpleName,
        "finish all stacked switch check"
      )
      onCompletion()
      return
    }
    val stackSwitch = stackSwitchList[index]
    // The stored switch whose member list contains this switch's MAC is taken as its origin. When
    // there is none, the switch stays in the unadded list.
    val originSwitch = devices.firstOrNull { it.memberMacs.contains(stackSwitch.macAddress) }
    if (originSwitch != null) {
      // The origin switch's username and password are written into this switch's credential, with
      // an empty string for a missing value, so the stack query can log in.
      val newCredential = CredentialManager.getInstance().getDeviceCredential(
        stackSwitch.macAddress, NodeType.Switch, siteId
      )
      val originCredential = CredentialManager.getInstance().getDeviceCredential(
        originSwitch.macAddress, NodeType.Switch, siteId
      )
      newCredential.setValue(
        originCredential.getValue(CredentialOption.UserName) ?: "", CredentialOption.UserName
      )
      newCredential.setValue(
        originCredential.getValue(CredentialOption.Password) ?: "", CredentialOption.Password
      )

      // The next index starts inside this callback, so switches are queried one at a time in list
      // order.
      DeviceServices.instance.getSwitchStackInfo(stackSwitch, false) { result ->
        when (result) {
          is Result.Success -> {
            val memberMacs = result.successValue.map { it.macAddress }
            // Only when the stack still lists the origin switch is the origin record moved to this
            // switch's address, hostname, id, firmware and stack flag, and given the fresh member
            // list. Otherwise this switch is logged as a new stack.
            if (memberMacs.contains(originSwitch.macAddress)) {
              deviceRepository.updateDevice(
                macAddress = originSwitch.macAddress,
                action = { deviceFound, realm ->
                  deviceFound.ipAddress = stackSwitch.ipAddress
                  deviceFound.hostname = stackSwitch.hostname
                  deviceFound.swtid = stackSwitch.swtid
                  if (stackSwitch.firmwareVersion != null) {
                    deviceFound.firmwareVersion =
                      realm.copyToRealm(stackSwitch.firmwareVersion!!)
                  }
                  deviceFound.isStack = stackSwitch.isStack
                  deviceFound.memberMacs = RealmList(*memberMacs.toTypedArray())
                },
                onResult = { updateResult ->
                  when (updateResult) {
                    is Result.Success -> {
                      NativeLogger.logInfo(
                        this::class.java.simpleName,
                        "update stacked switch success ${originSwitch.macAddress}"
                      )
                      // Marking the origin as processed counts it as discovered for
                      // notifyScanComplete. Removing the stack switch keeps it out of the unadded
                      // list given to the listener.
                      processedMacs.add(originSwitch.macAddress)
                      unaddedDevices.removeAll { it.macAddress == stackSwitch.macAddress }
                    }

                    is Result.Failure -> {
                      NativeLogger.logError(
                        this::class.java.simpleName,
                        "update stacked switch: ${originSwitch.macAddress} failed with error: ${updateResult.failureError}"
                      )
                    }
                  }
                }
              )
            } else {
              NativeLogger.logInfo(
                this::class.java.simpleName, "${stackSwitch.macAddress} is a new stacked switch now"
              )
            }
          }

          is Result.Failure -> {
            NativeLogger.logError(
              this::class.java.simpleName,
              "getSwitchStackInfo ${stackSwitch.macAddress} failed with error: ${result.failureError}"
            )
          }
        }
        // The credential is closed on success and on failure alike before moving on.
        newCredential.close()
        checkStackedSwitches(stackSwitchList, index + 1, onCompletion)
      }
    } else {
      NativeLogger.logInfo(
        this::class.java.simpleName,
        "DeviceUpdateManager find unadded device: ${stackSwitch.macAddress} ${stackSwitch.ipAddress}"
      )
      checkStackedSwitches(stackSwitchList, index + 1, onCompletion)
    }
  }

  /**
   * This is the last step of a scan cycle, reached from processStackedSwitches. It reports the
   * classified devices, then the device list, then the site status.
   */
  fun finishUpdate(hasUnauthorizedWlc: Boolean) {
    listener?.onDevicesClassified(getDevicesCopy(), unaddedDevices, masterApDevice)
    devicesChangedCallback?.invoke(getDevicesCopy())
    notifyScanComplete(hasUnauthorizedWlc)
  }

  override fun deviceScanDidFind(device: Device, scanMethod: ScanMethod) {
    // The scan method is stamped on the device first, so the WLC path and the stored-device path
    // both carry it.
    device.scanMethod = scanMethod
    NativeLogger.logInfo(
      this::class.java.simpleName,
      "deviceScanDidFind find device: ${device.macAddress} ${device.ipAddress}"
    )

    // A WLC stops here: it is neither matched against stored devices nor added to the unadded
    // list.
    if (device.isWLC) {
      wlcDevice = device
      NativeLogger.logInfo(
        this::class.java.simpleName, "DeviceUpdateManager find wlc: ${device.macAddress}"
      )
      listener?.onWlcFound(device)
      return
    }
    // Matching against stored devices uses the MAC address only.
    val originDevice = devices.firstOrNull { it.macAddress == device.macAddress }
    if (originDevice != null) {
      originDevice.scanMethod = scanMethod
      NativeLogger.logInfo(
        this::class.java.simpleName,
        "deviceScanDidFind update origin device: ${originDevice.macAddress} ${originDevice.ipAddress}"
      )
      if (device.isMasterAp) {
        masterApDevice = device
        NativeLogger.logInfo(
          this::class.java.simpleName, "DeviceUpdateManager find masterAp: ${device.macAddress}"
        )
      }
      deviceRepository.updateDevice(
        macAddress = originDevice.macAddress,
        action = { deviceFound, realm ->
          deviceFound.ipAddress = device.ipAddress
          deviceFound.hostname = device.hostname
          deviceFound.model = device.model
          deviceFound.isMasterAp = device.isMasterAp
          deviceFound.swtid = device.swtid
          if (scanMethod == ScanMethod.BonjourMethod) {
            // Firmware and the stack flag are taken only from Bonjour results; other scan methods
            // leave the stored values unchanged.
            if (device.firmwareVersion != null) {
              deviceFound.firmwareVersion = realm.copyToRealm(device.firmwareVersion!!)
            }
            deviceFound.isStack = device.isStack
          }
        },
        onResult = { result ->
          when (result) {
            is Result.Success -> {
              NativeLogger.logInfo(
                this::class.java.simpleName,
                "deviceScanDidFind update success final device: ${device.macAddress}" + " ${device.ipAddress}"
              )
              // The device counts as processed only after the write succeeds; on failure it stays
              // undiscovered.
              registerDevice(device)
            }

            is Result.Failure -> {
            }
          }
          when (result) {
            is Result.Success -> {
            }
            is Result.Failure -> {
              NativeLogger.logError(
                this::class.java.simpleName,
                "DeviceUpdateManager update device: ${originDevice.macAddress} failed with error: ${result.failureError}"
              )
            }
          }
        }
      )
    } else {
      NativeLogger.logInfo(
        this::class.java.simpleName,
        "DeviceUpdateManager find unadded device: ${device.macAddress} ${device.ipAddress}"
      )
      // The list is not checked for duplicates, so a repeated report of the same unknown MAC adds
      // it again.
      unaddedDevices.add(device)
    }
  }

  override fun deviceScanDidFinishScanning(hasUnauthorizedWlc: Boolean) {
    if (wlcDevice == null) {
      // The listener is told explicitly that this scan found no WLC.
      listener?.onWlcFound(null)
    }
    val wlc = wlcDevice
    // These are stored devices the scan did not confirm. Switches have their node cache deleted;
    // all others are pinged, and APs are first attached to the WLC when one was found.
    for (unaddedDevice in getUndiscoveredDevices()) {
      if (unaddedDevice.isSwitch) {
        DeviceServices.instance.deleteNodeCache(unaddedDevice)
      } else {
        if (wlc != null && unaddedDevice.isAccessPoint) {
          DeviceServices.instance.setRootDevice(unaddedDevice, wlc)
        }
        pingDomain(unaddedDevice)
      }
    }

    val masterAp = masterApDevice
    if (masterAp != null) {
      // Firmware is read from the master AP and written to the stored APs. The stacked-switch step
      // runs after the callback whether the read succeeded or not, so finishUpdate is still
      // reached.
      DeviceServices.instance.getFirmwareVersion(
        masterAp
      ) { result ->
        when (result) {
          is Result.Success -> updateApFirmware(result.successValue, masterAp)
          is Result.Failure -> {
          }
        }
        when (result) {
          is Result.Success -> {
          }
          is Result.Failure -> {
            NativeLogger.logInfo(
              this::class.java.simpleName,
              "DeviceUpdateManager get firmware version failed with error ${result.failureError}"
            )
          }
        }
        processStackedSwitches(hasUnauthorizedWlc)
      }
    } else {
      processStackedSwitches(hasUnauthorizedWlc)
    }
  }

  fun notifyScanComplete(hasUnauthorizedWlc: Boolean) {
    val tag = this::class.java.simpleName
    NativeLogger.logVerbose(
      tag,
      "DeviceUpdateManager deviceScanDidFinishScanning $completionListener"
    )
    val nonRealmDevicesInSite = getDevicesCopy().map { it.macAddress }
    NativeLogger.logVerbose(tag, "nonRealmDevicesInSite is $nonRealmDevicesInSite")
    val undiscoveredInSiteDevices = getUndiscoveredDevices().map { it.macAddress }
    NativeLogger.logVerbose(tag, "undiscoveredInSiteDevices is $undiscoveredInSiteDevices")
    // Example: 4 stored devices with none processed gives false. One processed device, or no
    // stored devices at all, gives true.
    if (noDevicesProcessed() && getDevicesCopy().isNotEmpty()) {
      NativeLogger.logVerbose(tag, "isCurrentSite: false, siteId: $siteId")
      completionListener?.onSiteStatusChanged(false, hasUnauthorizedWlc)
    } else {
      NativeLogger.logVerbose(tag, "isCurrentSite: true, siteId: $siteId")
      completionListener?.onSiteStatusChanged(true, hasUnauthorizedWlc)
    }
  }

  fun updateMasterAp(newMasterAp: Device) {
    // Other stored APs still flagged as master are cleared in the repository only; the in-memory
    // devices keep their flag.
    val originMasterAps =
      devices.filter { it.macAddress != newMasterAp.macAddress && it.isAccessPoint && it.isMasterAp }
    originMasterAps.forEach { originMasterAp ->
      deviceRepository.updateDevice(
        macAddress = originMasterAp.macAddress,
        action = { device, _ ->
          device.isMasterAp = false
        },
        onResult = { result ->
          when (result) {
            is Result.Success -> {
              NativeLogger.logVerbose(
                this::class.java.simpleName,
                "DeviceUpdateManager update device: ${originMasterAp.macAddress} isMasterAp flag success."
              )
            }

            is Result.Failure -> {
              NativeLogger.logWarning(
                this::class.java.simpleName,
                "DeviceUpdateManager update device: ${originMasterAp.macAddress} " +
                    "isMasterAp flag failed with error: ${result.failureError.localizedMessage}"
              )
            }
          }
        }
      )
    }
  }

  fun processStackedSwitches(hasUnauthorizedWlc: Boolean) {
    // Deep copies of the unadded stack devices are checked, so the live unadded list can be edited
    // during the check.
    val stackedSwitches = unaddedDevices.filter { it.isStack }.map { it.getDeepCopy() }

    if (stackedSwitches.isNotEmpty()) {
      checkStackedSwitches(stackedSwitches, 0) {
        finishUpdate(hasUnauthorizedWlc)
      }
    } else {
      finishUpdate(hasUnauthorizedWlc)
    }
  }

  fun loadLocalDevices() {
    clearDeviceLists()
    // The WLC is reset together with the lists, so a new scan starts without one.
    wlcDevice = null

    // Only devices of this site that are in the deployed state are loaded.
    val filters = hashMapOf<String, Any>("siteId" to siteId, "deployState" to DeviceDeployState.DEPLOYED.rawValue)
    deviceRepository.queryDevices(filters = filters) { result ->
      when (result) {
        is Result.Success -> {
          devices = result.successValue.toMutableList()
          listener?.onDevicesFound(getDevicesCopy())
        }

        is Result.Failure -> {
        }
      }
      when (result) {
        is Result.Success -> {
        }
        is Result.Failure -> {
          NativeLogger.logWarning(
            this::class.java.simpleName,
            "get local device list failed with error: ${result.failureError.localizedMessage}"
          )
        }
      }
      NativeLogger.logInfo(
        this::class.java.simpleName, "start updating device using discover"
      )
      // The scan starts after the query returns, whether it succeeded or failed. After a failure
      // the stored list is empty, so every found device except a WLC goes to the unadded list.
      discoveryProvider.startScan(listOf(ScanMethod.DomainMethod("devicehub.example"), ScanMethod.BonjourMethod))
    }
  }
}
