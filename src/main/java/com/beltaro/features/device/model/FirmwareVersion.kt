/*
 * Holds a firmware version string in a Realm object, compares versions numerically and converts
 * them to a React Native map. Every write goes through the setter, which keeps the old value and
 * logs when isValid rejects the new one, so a builder given a rejected string yields an empty
 * version. Comparisons split the string on dots each time they run, and the companion's reference
 * versions are built the same way.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.dravifen.CiscoLogger as AppLogger
import io.realm.RealmObject
import kotlin.math.max

open class FirmwareVersion: RealmObject(), Comparable<FirmwareVersion> {
    var version: String = ""
        set(value) {
            if (isValid(value)) {
                field = value
            } else {
                "invalid version string $value, keep old value $version".let {
                    AppLogger.logDebug(FirmwareVersion::class.java.simpleName, it)
                }
            }
        }

    class Builder {
        /**
         * build returns this same instance, so later builder calls still change an object already
         * built.
         */
        private var firmwareVersion = FirmwareVersion()

        fun buildFromApi(params: Map<String, Any>): Builder {
            (params["version"] as? String)?.let { firmwareVersion.version = it }
            return this
        }

        fun build(): FirmwareVersion {
            return firmwareVersion
        }

        fun version(version: String) = this.apply { firmwareVersion.version = version }
    }

    // Compares dot-separated numeric components; missing components count as 0.
    override fun compareTo(other: FirmwareVersion): Int {
        var result = 0
        val maxLen = max(versionArray.size, other.versionArray.size)
        for (i in 0 until maxLen) {
            val a = versionArray.getOrNull(i) ?: 0
            val b = other.versionArray.getOrNull(i) ?: 0

            if (a != b) {
                result = if (a > b) 1 else -1
                break
            }
        }

        return result
    }

    private val versionArray: List<Int>
        get() {
            val arr = mutableListOf<Int>()
            // Parts that don't parse as Int are dropped, so later parts shift left.
            for (str in version.split(".")) {
                str.toIntOrNull()?.let {
                    arr.add(it)
                }
            }
            return arr
        }

    fun isEmpty(): Boolean {
        return version.isEmpty()
    }

    fun isFirmwareValid(): Boolean {
        return isValid(version)
    }

    fun isOldApFirmware(): Boolean {
        return !isEmpty() && compareTo(oldApVersion) <= 0
    }

    fun needUpdate(lastVersion: FirmwareVersion): Boolean {
        // Returns false if either side fails isValid, which includes an empty version.
        return isFirmwareValid() && lastVersion.isFirmwareValid() && compareTo(lastVersion) < 0
    }

    fun toMap(): WritableMap {
        return JavaOnlyMap().apply {
            putString("version", version)
        }
    }

    companion object {
        private fun isValid(version: String): Boolean =
            version.isNotEmpty() && "^(\\d+.){3}\\d+$".toRegex().matches(version)

        val oldApVersion = Builder().version("10.1.1.0").build()

        val smallestAutoSwitchUploadImageCBS220Version = Builder().version("2.0.1.0").build()
    }
}
