/*
 * Sends pending-deployment telemetry for the site identified by the token, with isPendingDeploy
 * set to whether the fetched device list has any entries. No promise is involved; the result is
 * only reported.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.features.device.model.Device

/**
 * Reports whether the device list for the token is non-empty
 *
 * @param token Unique token
 */
internal class NotificationStatusCallback(private val token: String) :
    (Result<List<Device>, Exception>) -> Unit {

    override fun invoke(result: Result<List<Device>, Exception>) {
        when (result) {
            is Result.Success -> {
                TelemetryManager.instance.sendDevicePendingDeploymentTelemetry(
                    siteId = token,
                    isPendingDeploy = result.successValue.isNotEmpty()
                )
            }
            is Result.Failure -> {
                val error = result.failureError

                // A failed fetch is reported the same way as an empty list, with isPendingDeploy
                // set to false, so telemetry goes out on both outcomes.
                TelemetryManager.instance.sendDevicePendingDeploymentTelemetry(
                    siteId = token,
                    isPendingDeploy = false
                )
            }
        }
    }
}
