/*
 * Switches a device from its stored credentials to its site's session credential as one job step.
 * doActionAfterPreparation first checks whether the device's stored credential already equals the
 * site's and, if so, completes at once. Otherwise it backs up the old credential under a "_backup"
 * MAC key, decides whether that backup must later be deleted, and applies the "old_"-prefixed
 * site's credential to the device. It then calls setCredential, which pushes the site credential
 * through DeviceServices. That call either completes directly or hands off to
 * removeOldCredentials, which finishes through the inherited jobStepAction and actionCompletion
 * fields.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import app.credential.CredentialRecord
import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.CredentialType
import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as Logger
import device.serial.ContentRules

class CredentialChangePerformer : NetworkConfigBasePerformer() {
    /**
     * Set in doActionAfterPreparation before setCredential runs; its callback reads it to choose
     * between completing directly and deleting the old credential.
     */
    var isShouldRemoveOldCredentials = false
    /**
     * Assigned only by backupOldDeviceCredentials, and only when the device, its siteId and both
     * old username and password exist; removeOldCredentials needs it assigned before it reads it.
     */
    lateinit var oldDeviceCredentials: CredentialRecord
    private val successMsg: String = "CredentialChangePerformer success"

    // Device already has the site credential
    private fun checkDeviceSiteCredential(siteId: String): Boolean {
        val siteCred = CredentialManager.getInstance().getSiteCredential(
            siteId,
            CredentialType.Session
        )
        // Missing fields become empty strings on both sides, so a site and a device that both lack
        // a username count as matching.
        val sSUN = siteCred[CredentialOption.UserName] ?: ""
        val sSPW = siteCred[CredentialOption.Password] ?: ""

        this.device?.let {
            val deviceCred = CredentialManager.getInstance().getDeviceCredential(
                macAddress = it.macAddress,
                deviceType = it.getNodeType(),
                siteId = siteId
            )
            val deviceUsername = deviceCred[CredentialOption.UserName] ?: ""
            val devicePassword = deviceCred[CredentialOption.Password] ?: ""
            // Both username and password must match; with no device the method falls through and
            // returns false.
            if (deviceUsername == sSUN && devicePassword == sSPW) {
                val msg =
                    "checkDeviceSiteCredential ${it.hostname} ${it.macAddress} $deviceUsername password: \"****\""
                Logger.logCore.logInfo(
                    javaClass.simpleName, msg
                )
                return true
            }
        }

        return false
    }

    // Applies the given site's session credential to the device
    private fun updateDeviceWithCredential(siteId: String) {
        val siteCred = CredentialManager.getInstance().getSiteCredential(
            siteId,
            CredentialType.Session
        )
        val sUname = siteCred[CredentialOption.UserName] ?: ""
        val sSPw = siteCred[CredentialOption.Password] ?: ""

        this.device?.let {
            ContentRules.updateDevice(it, sUname, sSPw)
        }
    }

    /**
     * Backup is needed before delete the old credential from device
     */
    fun backupOldDeviceCredentials() {
        this.device?.let {
            // This return is inside the inline let, so it leaves the whole method and the backup
            // field stays unassigned.
            val siteId = it.siteId ?: return

            val oldCredential = CredentialManager.getInstance().getDeviceCredential(
                macAddress = it.macAddress,
                deviceType = it.getNodeType(),
                siteId = siteId
            )

            val oldUsername = oldCredential.get(CredentialOption.UserName)
            val oldPassword = oldCredential.get(CredentialOption.Password)
            // If either old value is missing, nothing is backed up.
            if (oldUsername == null || oldPassword == null) return

            // The backup record is looked up with the MAC plus "_backup" (e.g. "m1" becomes
            // "m1_backup"), the same node type and the same site.
            val deviceCredential = CredentialManager.getInstance().getDeviceCredential(
                macAddress = it.macAddress + "_backup",
                deviceType = it.getNodeType(),
                siteId = siteId
            )
            // set takes the value first and the option second.
            deviceCredential.set(oldUsername, CredentialOption.UserName)
            deviceCredential.set(oldPassword, CredentialOption.Password)

            oldDeviceCredentials = deviceCredential
            val msg =
                "Backup Old Device Credentials $oldUsername with device ${it.hostname} ${it.macAddress}"

            Logger.logCore.logDebug(
                javaClass.simpleName, msg
            )
        }
    }

    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (performerResult: Result<String, Exception>) -> Unit
    ) {
        // Both !! throw if device or siteId is null; isOneOfNeededInfoEmpty reports exactly that
        // condition as true.
        val device = this.device!!
        val siteId = device.siteId!!

        if (checkDeviceSiteCredential(siteId)) {
            val msg =
                "Device credentials already changed to site credentials successfully with device ${this.device?.macAddress}"
            Logger.logCore.logDebug(
                javaClass.simpleName, msg
            )
            jobStepAction.reportAllCompleted()
            completion(Result.factory.success(successMsg))
            return
        }

        // Backup and the removal decision both read the device's stored credential, so they run
        // before the device is updated and before setCredential.
        backupOldDeviceCredentials()
        isShouldRemoveOldCredentials = shouldRemoveOldCredentials()
        val currentSiteId = this.device?.siteId ?: ""
        // Uses the site id prefixed with "old_", e.g. site "42" becomes "old_42"; a null siteId
        // gives just "old_".
        updateDeviceWithCredential("old_$currentSiteId")
        setCredential(jobStepAction, completion)
    }

    // mandatory information
    override fun isOneOfNeededInfoEmpty(): Boolean {
        val device = this.device
        device?.let {
            // Returns false only when both the device and its siteId are present.
            it.siteId?.let {
                return false
            }
        }
        return true
    }

    fun removeOldCredentials(device: Device) {
        val msg =
            "delete old credential ${oldDeviceCredentials[CredentialOption.UserName]} with device ${device.hostname} ${device.macAddress}"
        Logger.logCore.logDebug(
            javaClass.simpleName, msg
        )
        // The callback completes through the inherited jobStepAction and actionCompletion fields
        // rather than a passed-in completion, so those fields must hold this step's callbacks.
        DeviceServices.instance.deleteDeviceCredential(
            device = device, credential = oldDeviceCredentials
        ) {
            when (it) {
                is Result.Success -> {
                    val msg =
                        "delete old credential successfully with device ${device.hostname} ${device.macAddress}"
                    Logger.logCore.logDebug(
                        javaClass.simpleName,
                        msg
                    )

                    jobStepAction?.reportAllCompleted()
                    this.actionCompletion?.invoke(Result.factory.success(successMsg))
                    // The backup is cleared only after completion is invoked, in both the success
                    // and failure branches.
                    oldDeviceCredentials.clear()
                }

                is Result.Failure -> {
                    val msg = "removeOldCredentials with error:" + it.failureError.localizedMessage
                    Logger.logCore.logError(
                        javaClass.simpleName,
                        msg
                    )

                    this.actionCompletion?.invoke(Result.factory.failure(it.failureError))
                    oldDeviceCredentials.clear()
                }
            }
        }
    }

    fun setCredential(
        jobStepAction: JobStepAction,
        completion: (performerResult: Result<String, Exception>) -> Unit
    ) {
        val device = this.device
        val siteId = this.device?.siteId
        if (device == null || siteId == null) {
            Logger.logCore.logError(
                javaClass.simpleName, "CredentialChangePerformer param error"
            )
            // Missing context fails the step with JobContextNotFound before any credential lookup.
            completion.invoke(Result.factory.failure(JobError.JobContextNotFound.exception))
            return
        }

        val siteCred =
            CredentialManager.getInstance().getSiteCredential(siteId, CredentialType.Session)
        DeviceServices.instance.setDeviceCredential(
            device, siteCred
        ) {
            // Runs before the result is checked, so the device gets the site credential whether
            // the set succeeded or failed.
            updateDeviceWithCredential(siteId)

            when (it) {
                is Result.Success -> {
                    val msg = "set credential successfully with device ${device.macAddress}"
                    Logger.logCore.logDebug(javaClass.simpleName, msg)

                    // When removal is needed, completion is left to removeOldCredentials instead
                    // of being reported here.
                    if (isShouldRemoveOldCredentials) {
                        val msg = "removeOldCredentials device ${this.device!!.macAddress}"
                        Logger.logCore.logDebug(javaClass.simpleName, msg)
                        removeOldCredentials(this.device!!)
                    } else {
                        jobStepAction.reportAllCompleted()
                        completion(Result.factory.success(successMsg))
                    }
                }

                is Result.Failure -> {
                    val errorMsg = "error:" + it.failureError.localizedMessage
                    Logger.logCore.logError(
                        javaClass.simpleName, errorMsg
                    )
                    // On failure the step is not reported as completed, and only the failure
                    // reaches completion.
                    completion.invoke(Result.factory.failure(it.failureError))
                }
            }
        }
    }

    fun shouldRemoveOldCredentials(): Boolean {
        var isShouldRemoveOldCredential = false
        this.device?.let {
            // This return exits shouldRemoveOldCredentials with false.
            val siteId = it.siteId ?: return false

            val siteCredential = CredentialManager.getInstance().getSiteCredential(
                siteId = siteId, CredentialType.Session
            )
            val uname = siteCredential[CredentialOption.UserName]

            val nodeCredential = CredentialManager.getInstance().getDeviceCredential(
                macAddress = it.macAddress,
                deviceType = it.getNodeType(),
                siteId = siteId
            )
            val devUname = nodeCredential[CredentialOption.UserName]

            // Only usernames are compared, and null equals null. Example: device "admin" and site
            // "ops" give true for an isTeslaSerial or isAccessPoint device and false for any other
            // type.
            if (devUname != uname) {
                if (it.isTeslaSerial) {
                    isShouldRemoveOldCredential = true
                } else if (it.isAccessPoint) {
                    isShouldRemoveOldCredential = true
                }
            }

            val msg =
                "shouldRemoveOldCredentials ${it.hostname} ${it.macAddress} $isShouldRemoveOldCredential"
            Logger.logCore.logDebug(javaClass.simpleName, msg)
        }

        return isShouldRemoveOldCredential
    }
}
