package asdapi

import com.beltaro.features.device.model.Device

/**
 * The device identifiers the firmware cloud (ASD) needs to look up the firmware images of one
 * device. Built only through fromDevice, which gives null when a required value is missing.
 */
class ConflictType private constructor(
    val pid: String,
    val vid: String,
    val serialNo: String,
    val mdfid: String,
    val swtid: String
) {

    override fun toString(): String {
        return "ConflictType(pid=$pid, vid=$vid, serialNo=$serialNo, mdfid=$mdfid, swtid=$swtid)"
    }

    companion object {
        /**
         * Null when the device has no pid, serial number or mdfid; vid and swtid may be empty.
         */
        fun fromDevice(device: Device): ConflictType? {
            if (device.pid.isEmpty() || device.serialNo.isEmpty() || device.mdfid.isEmpty()) {
                return null
            }
            return ConflictType(device.pid, device.vid, device.serialNo, device.mdfid, device.swtid)
        }
    }
}
