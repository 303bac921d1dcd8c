/*
 * Decides whether to emit device and site telemetry notifications by reading the state last stored
 * for the same site, device and notification type, and passes only new or changed values to the
 * notification manager's handleTelemetry. One shared instance holds the current node, set through
 * withNode. The check and ping methods read that node when no node is passed. The ping methods run
 * a reachability ping and send its result into checkReachability and sometimes
 * checkWebServiceEnable, which in turn call the per-type send methods. Until withNode is called,
 * the node-dependent methods return without sending, and pingTestDefaultAddress pings an empty
 * address.
 */
package com.beltaro.common.notification

import app.device.Node
import app.device.net.DomainReachability
import device.serial.ContentRules
import app.notification.NotificationType
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.features.device.model.Device
import com.beltaro.service.site.SiteUtil
import com.dravifen.CiscoLogger as Logger

internal class TelemetryManager {
  /**
   * The node that checkWebServiceEnable and checkReachability use by default, and that the ping
   * methods capture; it is null until withNode is called.
   */
  private var node: Node? = null

  fun withNode(node: Node): TelemetryManager {
    this.node = node
    // Resetting the ping timestamp lets pingTestDefaultAddress ping at once for the new node
    // instead of being throttled by the previous node's ping.
    lastPingTime = 0
    return this
  }

  companion object {
    /**
     * The property's generated getter would have the same JVM signature as the explicit
     * getInstance function, so renaming it avoids a declaration clash.
     */
    @get:JvmName("lazyInstance")
    val instance: TelemetryManager by lazy {
      TelemetryManager()
    }

    fun getInstance(): TelemetryManager = instance

    fun get(): TelemetryManager = instance
  }

  /**
   * Sends only when no state is stored or the stored isOnline differs from the argument. For
   * example, stored true with isOnline false sends, while stored true with isOnline true only
   * logs. A failed state lookup is logged and nothing is sent.
   */
  fun sendReachableTelemetry(siteId: String, deviceId: String, deviceName: String, isOnline: Boolean) {
    // Devices that are not in the site are dropped before any state lookup.
    if (!SiteUtil.isDeviceInSite(siteId, deviceId)) {
      return
    }

    // A local function shared by the two branches that send: no stored state, or a changed value.
    fun sendCallback() {
      val notification = DeviceOfflineTelemetry(siteId, deviceId, deviceName, isOnline)
      Logger.logInfo(javaClass.simpleName, "send reachableTelemetry to mac $deviceId isOnline = $isOnline")
      CBDNotificationManager.instance.handleTelemetry(notification)
    }
    CBDNotificationManager.instance.getNotificationState(siteId, deviceId, NotificationType.DeviceReachability) { result ->
      when (result) {
        is Result.Success -> {
          val state = result.successValue
          if (state != null) {
            val stateValueMap = state.stateValue.toJSONObject()
            // The stored state value is parsed as JSON, and its isOnline entry is compared with
            // the new value.
            val deviceOnline = stateValueMap?.get("isOnline") as Boolean
            if (deviceOnline == isOnline) {
              Logger.logInfo(
                javaClass.simpleName,
                "Not send reachableTelemetry to mac $deviceId isOnline = $isOnline, it is not changed."
              )
            } else {
              sendCallback()
            }
          } else {
            sendCallback()
          }
        }

        is Result.Failure -> {
          Logger.logError(javaClass.simpleName, "sendReachableTelemetry fail with exception " + result.failureError)
        }
      }
    }
  }

  /**
   * No stored-state comparison is made, so every call that passes the site and version check is
   * forwarded. For an access point, the firmware-upgrade notifications of every access point in
   * the site are deleted first.
   */
  fun sendFirmwareUpgradeTelemetry(siteId: String, device: Device, latestVersion: String) {
    if (SiteUtil.isDeviceInSite(siteId, device.macAddress) && device.firmwareVersion?.version != null) {
      if (device.isAccessPoint) {
        removeFirmwareUpgradeNotificationsForAccessPoints(siteId)
      }
      // The condition above already required a version, so the empty fallback only satisfies the
      // nullable type.
      val currentVersion = device.firmwareVersion?.version ?: ""
      val telemeter = FirmwareUpgradeTelemetry(siteId, device.macAddress, device.hostname, currentVersion, latestVersion, "")
      CBDNotificationManager.instance.handleTelemetry(telemeter)
    }
  }
  /**
   * Sends when no state is stored or the stored flag differs. Unlike reachability, a failed lookup
   * also sends.
   */
  fun sendDevicePendingDeploymentTelemetry(siteId: String, isPendingDeploy: Boolean) {
    fun sendCallback() {
      val notification = DevicesPendingDeploymentTelemetry(siteId, isPendingDeployment = isPendingDeploy)
      Logger.logInfo(
        javaClass.simpleName,
        "sendDevicePendingDeploymentTelemetry enable to $siteId isPendingDeploy=$isPendingDeploy"
      )
      CBDNotificationManager.instance.handleTelemetry(notification)
    }

    // This state belongs to the whole site, so an empty device id is used both for the lookup.
    CBDNotificationManager.instance.getNotificationState(siteId, "", NotificationType.DevicesPendingDeployment) { result ->
      when (result) {
        is Result.Success -> {
          val state = result.successValue
          if (state != null) {
            val stateValueMap = state.stateValue.toJSONObject()
            val isPendingDeployment = stateValueMap?.get("isPendingDeployment") as Boolean
            if (isPendingDeployment == isPendingDeploy) {
              Logger.logInfo(
                javaClass.simpleName,
                "Not send DevicePendingDeploymentTelemetry, it is not changed, value $isPendingDeploy."
              )
            } else {
              sendCallback()
            }
          } else {
            sendCallback()
          }
        }

        is Result.Failure -> {
          sendCallback()
        }
      }
    }
  }
  /**
   * The notification is built before branching. It is sent when no state is stored, when the
   * stored isHasMismatch differs, or when the lookup fails.
   */
  fun sendConfigurationMismatchTelemetry(siteId: String, isHasMismatch: Boolean) {
    CBDNotificationManager.instance.getNotificationState(siteId, "", NotificationType.ConfigurationMismatch) { result ->
      val notification = ConfigurationMismatchTelemetry(siteId, isHasMismatch = isHasMismatch)
      when (result) {
        is Result.Success -> {
          val state = result.successValue
          if (state != null) {
            val stateValueMap = state.stateValue.toJSONObject()
            val hasMismatch = stateValueMap?.get("isHasMismatch") as Boolean
            if (hasMismatch == isHasMismatch) {
              Logger.logInfo(javaClass.simpleName, "Not send ConfigurationMismatchTelemetry, it is not changed, value $isHasMismatch.")
              // The labeled return leaves only the callback lambda, which skips the send below it.
              return@getNotificationState
            }
          }
          Logger.logInfo(javaClass.simpleName, "sendConfigurationMismatchTelemetry $siteId isHasMismatch=$isHasMismatch")
          CBDNotificationManager.instance.handleTelemetry(notification)
        }

        is Result.Failure -> {
          Logger.logInfo(javaClass.simpleName, "sendConfigurationMismatchTelemetry $siteId isHasMismatch=$isHasMismatch")
          CBDNotificationManager.instance.handleTelemetry(notification)
        }
      }
    }
  }

  /**
   * The hostname is looked up inside the callback on each call, and the device id is used when the
   * repository does not find the device. The send rules are the same as for configuration
   * mismatch.
   */
  fun sendPwdAgingExpiredTelemetry(siteId: String, deviceId: String, isExpired: Boolean) {
    CBDNotificationManager.instance.getNotificationState(siteId, deviceId, NotificationType.PwdAgingExpired) { result ->
      val currentDevice = DeviceRepository().findDevice(deviceId)
      val hostname = currentDevice?.hostname ?: deviceId
      val notification = PwdAgingExpiredTelemetry(siteId, deviceId, hostname, isExpired)
      when (result) {
        is Result.Success -> {
          val state = result.successValue
          if (state != null) {
            val stateValueMap = state.stateValue.toJSONObject()
            val isExpiredRecord = stateValueMap?.get("isExpired") as Boolean
            if (isExpiredRecord == isExpired) {
              Logger.logInfo(
                javaClass.simpleName,
                "Not send PwdAgingExpiredTelemetry, it is not changed, value $stateValueMap."
              )
              return@getNotificationState
            }
          }
          Logger.logInfo(
            javaClass.simpleName,
            "sendPwdAgingExpireSoonTelemetry to $siteId device=$deviceId isExpired=$isExpired"
          )
          CBDNotificationManager.instance.handleTelemetry(notification)
        }

        is Result.Failure -> {
          Logger.logInfo(javaClass.simpleName, "sendPwdAgingExpireSoonTelemetry to $siteId device=$deviceId isExpired=$isExpired")
          CBDNotificationManager.instance.handleTelemetry(notification)
        }
      }
    }
  }

  /**
   * The send is suppressed only when both the stored flag and the stored day count match. For
   * example, stored (true, 5) with new (true, 4) still sends because the day count changed.
   */
  fun sendPwdAgingWillExpireSoonTelemetry(siteId: String, deviceId: String, isExpireSoon: Boolean, daysToExpire: Int) {
    CBDNotificationManager.instance.getNotificationState(siteId, deviceId, NotificationType.PwdAgingWillExpireSoon) { result ->
      val currentDevice = DeviceRepository().findDevice(deviceId)
      val hostname = currentDevice?.hostname ?: deviceId
      val notification = PwdAgingWillExpireSoonTelemetry(siteId, deviceId, hostname, isExpireSoon, daysToExpire)
      when (result) {
        is Result.Success -> {
          val state = result.successValue
          if (state != null) {
            val stateValueMap = state.stateValue.toJSONObject()
            // The stored key is isWillExpired, which is compared against the isExpireSoon
            // argument.
            val isExpireSoonRecord = stateValueMap?.get("isWillExpired") as Boolean
            val daysToExpireRecord = stateValueMap?.get("daysToExpire") as Int
            if (isExpireSoonRecord == isExpireSoon && daysToExpireRecord == daysToExpire) {
              Logger.logInfo(
                javaClass.simpleName,
                "Not send PwdAgingWillExpireSoonTelemetry, it is not changed, value $stateValueMap."
              )
              return@getNotificationState
            }
          }
          Logger.logInfo(
            javaClass.simpleName,
            "sendPwdAgingExpireSoonTelemetry to $siteId device=$deviceId isWillExpired=$isExpireSoon daysToExpire=$daysToExpire"
          )
          CBDNotificationManager.instance.handleTelemetry(notification)
        }

        is Result.Failure -> {
          Logger.logInfo(
            javaClass.simpleName,
            "sendPwdAgingExpireSoonTelemetry to $siteId device=$deviceId isWillExpired=$isExpireSoon daysToExpire=$daysToExpire"
          )
          CBDNotificationManager.instance.handleTelemetry(notification)
        }
      }
    }
  }

  /**
   * Keeps only the access points of the site and checks each one's web-service state separately,
   * with one lookup per access point.
   */
  fun sendWebServiceEnableTelemetryToAccessPoints(siteId: String, isEnabled: Boolean) {
    val allDevices = loadDevices(siteId)
    val apDevices = mutableListOf<Device>()
    allDevices.forEach { device ->
      if (device.isAccessPoint) {
        apDevices.add(device)
      }
    }

    apDevices.forEach { accessPoint ->
      sendWebServiceEnableTelemetry(siteId, accessPoint.macAddress, accessPoint.hostname, isEnabled)
    }
  }

  /**
   * The stored flag is isCredentialRequired, which is the inverse of isMatch. For example, stored
   * true with isMatch true gives required false, so the values differ and a CredentialTelemetry
   * with false is sent. A failed lookup only logs.
   */
  fun sendDeviceCredentialTelemetry(networkId: String, mac: String, hostname: String, isMatch: Boolean) {
    if (!SiteUtil.isDeviceInSite(networkId, mac)) {
      return
    }
    CBDNotificationManager.instance.getNotificationState(networkId, mac, NotificationType.CredentialRequired) { result ->
      when (result) {
        is Result.Success -> {
          val state = result.successValue
          if (state != null) {
            val stateValueMap = state.stateValue.toJSONObject()
            val isCredentialRequiredRecord = stateValueMap?.get("isCredentialRequired") as Boolean
            if (isCredentialRequiredRecord == !isMatch) {
              Logger.logInfo(
                javaClass.simpleName,
                "Not send deviceCredentialTelemetry to mac $mac isMatch = $isMatch, it is not changed."
              )
            } else {
              val notification = CredentialTelemetry(networkId, mac, hostname, !isMatch)
              Logger.logInfo(javaClass.simpleName, "send deviceCredentialTelemetry to mac $mac isMatch = $isMatch")
              CBDNotificationManager.instance.handleTelemetry(notification)
            }
          } else {
            val notification = CredentialTelemetry(networkId, mac, hostname, !isMatch)
            Logger.logInfo(javaClass.simpleName, "send deviceCredentialTelemetry to mac $mac isMatch = $isMatch")
            CBDNotificationManager.instance.handleTelemetry(notification)
          }
        }

        is Result.Failure -> {
          Logger.logError(javaClass.simpleName, "sendDeviceCredentialTelemetry fail with exception " + result.failureError)
        }
      }
    }
  }

  /**
   * An empty deviceId skips the site-membership check, so reports that are not tied to a device
   * pass. No stored-state comparison is made, so each call is forwarded.
   */
  fun sendRogueAPDetectTelemetry(siteId: String, deviceId: String, deviceName: String, detectCount: Int) {
    if (deviceId.isNotEmpty() && !SiteUtil.isDeviceInSite(siteId, deviceId)) {
      return
    }
    Logger.logDebug(javaClass.simpleName, "sendRogueAPDetectTelemetry siteId: $siteId deviceId: $deviceId detectCount: $detectCount")

    val notification = RogueAPDetectTelemetry(siteId, deviceId, deviceName, detectCount)
    CBDNotificationManager.instance.handleTelemetry(notification)
  }

  /**
   * The network id of the node is used as the site id. The method returns silently if the node,
   * its mac or its network id is missing.
   */
  fun checkWebServiceEnable(isEnabled: Boolean, device: Node? = node) {
    val mac: String?
    val siteId: String?
    mac = device?.mac
    siteId = device?.networkId
    if (device == null || mac == null || siteId == null) return
    val hostName = device.hostname ?: (mac ?: "")
    // Access points and wireless controllers report for every access point of the site
    if (device.type == NodeType.Wap || device.type == NodeType.Wlc) {
      sendWebServiceEnableTelemetryToAccessPoints(siteId, isEnabled)
    } else {
      sendWebServiceEnableTelemetry(siteId, mac, hostName, isEnabled)
    }
  }

  /**
   * Sends when no state is stored or the stored isEnabled differs from the argument. A failed
   * lookup is only logged.
   */
  private fun sendWebServiceEnableTelemetry(siteId: String, macAddress: String, hostname: String, isEnabled: Boolean) {
    CBDNotificationManager.instance.getNotificationState(siteId, macAddress, NotificationType.WebServiceDisabled) { result ->
      when (result) {
        is Result.Success -> {
          val state = result.successValue
          if (state != null) {
            val stateValueMap = state.stateValue.toJSONObject()
            val webServiceEnabledRecord = stateValueMap?.get("isEnabled") as Boolean
            if (webServiceEnabledRecord == isEnabled) {
              Logger.logInfo(
                javaClass.simpleName,
                "Not sendDeviceWebServiceEnableTelemetry to macAddress = $macAddress isEnabled = $isEnabled, it is not changed."
              )
              return@getNotificationState
            }
          }
          val notification = WebServiceTelemetry(siteId, macAddress, hostname, isEnabled)
          Logger.logInfo(javaClass.simpleName, "sendDeviceWebServiceEnableTelemetry enable to macAddress = $macAddress isEnabled=$isEnabled")
          CBDNotificationManager.instance.handleTelemetry(notification)
        }

        is Result.Failure -> {
          Logger.logError(javaClass.simpleName, "sendDeviceWebServiceEnableTelemetry fail with exception " + result.failureError)
        }
      }
    }
  }

  /**
   * Always uses the current node. A device that ContentRules finds as an access point but not the
   * master access point gets no credential telemetry. A device that ContentRules does not find
   * still continues to the send.
   */
  fun checkCredentialMismatch(isMatch: Boolean) {
    var deviceMac: String? = null
    var networkId: String? = null
    val device = node
    deviceMac = device?.mac
    networkId = device?.networkId
    if (device == null || deviceMac.isNullOrEmpty() || networkId.isNullOrEmpty()) {
      return
    }
    val hostname = device.hostname ?: deviceMac
    ContentRules.findDevice(deviceMac)?.let { foundDevice ->
      if (foundDevice.isAccessPoint && !foundDevice.isMasterAp) {
        Logger.logDebug(javaClass.simpleName, "device is Mesh or Slave AP, no credential mismatch telemetry.")
        // Because let is inline, this return exits checkCredentialMismatch itself, not just the
        // lambda.
        return
      }
    }
    sendDeviceCredentialTelemetry(networkId, deviceMac, hostname, isMatch)
  }

  /**
   * The time in milliseconds of the last ping that pingTestDefaultAddress accepted; 0 means none
   * since the last withNode.
   */
  private var lastPingTime = 0L

  /**
   * Calls are throttled against the last accepted ping. For example, with calls at 10000 and 11500
   * ms, the second is skipped because 1500 < 2000, and a call at 12100 runs. Skipped calls do not
   * move the timestamp.
   */
  fun pingTestDefaultAddress() {
    val ts = System.currentTimeMillis()
    // Skip when the last ping was less than 2 seconds ago
    if (ts - lastPingTime < 2000) {
      Logger.logDebug(javaClass.simpleName, "already pinged in 2s")
      return
    } else {
      lastPingTime = ts
    }
    // The node is captured before the ping, so the result is applied to the node that was pinged
    // even if withNode replaces it meanwhile.
    val pingedNode = node
    // With no node set, an empty address is pinged.
    val ipAddress: String = pingedNode?.ip ?: ""

    Logger.logDebug(javaClass.simpleName, "TelemetryManager pingTest ipAddress=$ipAddress")
    DomainReachability.isDomainReachableByPing(ipAddress) { result ->
      Logger.logDebug(javaClass.simpleName, "TelemetryManager pingTest ipAddress=$ipAddress result=$result")
      if (result) {
        checkReachability(true, pingedNode)
      } else {
        checkReachability(false, pingedNode)
      }
    }
  }

  /**
   * Not throttled. A successful ping also reports the web service as not enabled for the captured
   * node, which pingTestDefaultAddress does not do.
   */
  fun pingTest(ipAddress: String) {
    val pingedNode = node
    Logger.logDebug(javaClass.simpleName, "TelemetryManager pingTest ipAddress=$ipAddress")
    DomainReachability.isDomainReachableByPing(ipAddress) { result ->
      Logger.logDebug(javaClass.simpleName, "TelemetryManager pingTest ipAddress=$ipAddress result=$result")
      if (result) {
        checkWebServiceEnable(false, pingedNode)
        checkReachability(true, pingedNode)
      } else {
        checkReachability(false, pingedNode)
      }
    }
  }

  /**
   * Mesh or slave access points are skipped, which matches the checks in checkCredentialMismatch.
   * The hostname falls back to the mac.
   */
  fun checkReachability(isOnline: Boolean, device: Node? = node) {
    val mac: String?
    val siteId: String?
    mac = device?.mac
    siteId = device?.networkId
    if (device == null || mac.isNullOrEmpty() || siteId.isNullOrEmpty()) {
      return
    }
    if (ContentRules.isMeshOrSlaveAp(mac)) {
      return
    }
    val hostname = device.hostname ?: mac
    sendReachableTelemetry(siteId, mac, hostname, isOnline)
  }

  /**
   * A new repository is created on each call, and the device list is read fresh each time.
   */
  private fun loadDevices(siteId: String): List<Device> {
    val deviceRepository = DeviceRepository()
    return deviceRepository.getDevicesBySite(siteId)
  }

  /**
   * Issues one delete per access point. Each delete reports its outcome only to the log.
   */
  private fun removeFirmwareUpgradeNotificationsForAccessPoints(siteId: String) {
    val allDevices = loadDevices(siteId)
    val apDevices = mutableListOf<Device>()
    allDevices.forEach { device ->
      if (device.isAccessPoint) {
        apDevices.add(device)
      }
    }

    apDevices.forEach { accessPoint ->
      removeFirmwareUpgradeNotification(siteId, accessPoint.macAddress)
    }
  }

  /**
   * Deletes the stored state rows that match this site, this device and the new-firmware-available
   * type, so the next firmware report for that device starts with no earlier notification.
   */
  fun removeFirmwareUpgradeNotification(siteId: String, macAddress: String) {
    val where = hashMapOf<String, Any>(
      "siteId" to siteId,
      "deviceId" to macAddress,
      "stateType" to NotificationType.NewFirmwareVersionAvailable.rawValue
    )
    CBDNotificationManager.instance.deleteWhere(where) { result ->
      when (result) {
        is Result.Success -> {
          result.successValue
          Logger.logError(javaClass.simpleName, "removeFirmwareUpgradeNotification success")
        }

        is Result.Failure -> {
          Logger.logError(javaClass.simpleName, "removeFirmwareUpgradeNotification fail with exception " + result.failureError)
        }
      }
    }
  }
}
