/*
 * Produces device identifiers. generateUuid only logs its two ids and returns a fresh random UUID,
 * so equal inputs give different results. formatDeviceKey joins the parts as "PID:a,VID:b,SN:c",
 * or returns null if any part fails TextUtils.isNullOrEmpty.
 */
package app.device2

import app.util.TextUtils
import com.dravifen.CiscoLogger as AppLogger
import java.util.UUID

object DeviceIdentity {

    fun generateUuid(
        networkIdOrTenantId: String?,
        nodeContentId: String?
    ): String {
        AppLogger.logCore.logDebug(
            DeviceIdentity::class.java.simpleName,
            "networkIdOrTenantId $networkIdOrTenantId nodeContentId $nodeContentId not used"
        )
        return UUID.randomUUID().toString()
    }

    fun formatDeviceKey(pid: String?, vid: String?, sn: String?) =
        if (!TextUtils.isNullOrEmpty(pid) && !TextUtils.isNullOrEmpty(vid) && !TextUtils.isNullOrEmpty(
                sn
            )
        ) "PID:$pid,VID:$vid,SN:$sn" else null
}
