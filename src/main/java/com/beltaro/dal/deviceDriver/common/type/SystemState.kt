/*
 * Collects one device's identity, software, hardware, clock and service details into a mutable
 * record. The constructor takes pid, vid and sn. After that, hostname, isImageProvisioned, mac, ip
 * and apRole have public setters, while every other var has a private setter and can be assigned
 * only from inside the class. The nested classes are holders for grouped details: Eox,
 * maintenance, services, build date, timezones and images. Apart from State.timestamp, their
 * fields are private.
 */
package com.beltaro.dal.deviceDriver.common.type

import com.beltaro.dal.deviceDriver.common.type.node.APRole
import com.beltaro.dal.deviceDriver.common.type.node.Cluster

/**
 * All three constructor values default to null, so SystemState() is a valid empty record and any
 * one of them can be given by name.
 */
class SystemState(
    var pid: String? = null,
    var vid: String? = null,
    var sn: String? = null,
) {
    var model: String? = null
        private set
    var hostname: String? = null
    var description: String? = null
        private set
    var latestVersion: String? = null
        private set
    var releaseDocUrl: String? = null
        private set
    /**
     * Boolean? gives three states: true, false, or null when no value has been assigned.
     */
    var isLatestFirmwareAvailable: Boolean? = null
        private set
    var isImageProvisioned: Boolean? = null
    var vendor: String? = null
        private set
    var version: String? = null
        private set
    var swtid: String? = null
        private set
    var eox: Eox? = null
        private set
    val cpuUsage: Short = -1
    var os: String? = null // Operation system type
        private set
    var mdfid: String? = null
        private set
    var maintenance: Maint? = null
        private set
    var mac: String? = null
    var ip: String? = null
    var deviceBuildDate: DeviceBuildDate? = null
        private set
    /**
     * Both objects are created with each SystemState, and because they are vals they are never
     * null and their references never change.
     */
    val memory: Memory = Memory()
    val clock: ClockState = ClockState()
    /**
     * Null means no list has been assigned, which is distinct from an empty list.
     */
    var services: List<Service>? = null
        private set
    var apRole: APRole? = null
    var clusterInfo: Cluster? = null
        private set
    var availableTimezones: List<TimezoneItem>? = null
        private set
    var availableImages: List<AvailableImage>? = null
        private set

    /**
     * Holds an overall value and an optional list of State entries, each with a label, severity,
     * timestamp, name, acknowledgement flag and string parameters.
     */
    class States {
        private var overall: String? = null
        private var state: List<State>? = null

        class State {
            private var label: String? = null
            private var severity: String? = null
            /**
             * The only publicly writable field of State. It stays 0 until something assigns it.
             */
            var timestamp: Long = 0
            private var name: String? = null
            private var ack: Boolean = false
            private var params: Map<String, String>? = null
        }
    }

    class Memory
    {
        // Both values are vals fixed at -1, so they keep that value for the life of each Memory
        // instance.
        private val total: Long = -1
        private val physicalUsage: Short = -1
    }

    class ClockState
    {
        // Both datetimes start at 0 and are private vars, so only code inside ClockState can
        // change them. Uptime is a val fixed at -1.
        private var currentDatetime: Long = 0
        private var bootDatetime: Long = 0
        private val uptime: Long = -1
    }

    class Eox {
        private var bulletin: String? = null
        private var bulletinUrl: String? = null
        private var currentState: String? = null
        private var recommendReplace: String? = null
        private var recommendReplaceUrl: String? = null
        private var dateOfAnnouncement: String? = null
        private var lastDateOfSale: String? = null
        private var lastDateOfSupport: String? = null
        private var lastDateOfContract: String? = null
        private var lastDateOfRenew: String? = null
        private var lastDateOfRelease: String? = null
        private var dateOfAnnouncementDateFormat: String? = null
        private var lastDateOfSaleDateFormat: String? = null
        private var lastDateOfSupportDateFormat: String? = null
        private var lastDateOfContractDateFormat: String? = null
        private var lastDateOfRenewDateFormat: String? = null
        private var lastDateOfReleaseDateFormat: String? = null
    }

    class Maint {
        private var coverageEndDate: String? = null
        private var warrantyEndDate: String? = null
        private var status: String? = null
    }

    class Service {
        private var protocol: String? = null
        private var app: String? = null
        private var port: Int = 0

        /**
         * Protocol names kept as plain string constants on the companion, so they can be reached
         * as Service.HTTP without an instance.
         */
        companion object {
            const val HTTP = "HTTP"
            const val HTTPS = "HTTPS"
            const val SSH = "SSH"
            const val SNMP = "SNMP"
        }
    }

    /**
     * Year, month and week are integers starting at 0, which cannot be a real month, so an unset
     * date can be told apart from a set one.
     */
    class DeviceBuildDate {
        private var year: Int = 0
        private var month: Int = 0
        private var week: Int = 0
    }

    class TimezoneItem {
        private var id: String? = null
        private var offset: String? = null
    }

    class AvailableImage {
        private var id: String? = null
        private var name: String? = null
    }
}
