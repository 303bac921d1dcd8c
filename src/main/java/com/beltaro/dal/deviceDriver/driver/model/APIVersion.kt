/*
 * Parses a JSON object into an optional version string and two optional pattern lists, then
 * decides whether a device fits them. The capabilities `match` requires every YANG model pattern
 * to find its model in the capabilities map and to fully match that model's revision. The system
 * `match` compares PID, API version, connected type and role type against each system pattern, and
 * succeeds if any single pattern has no mismatch and at least one real match. Both throw
 * `NotSupport` when `ValueUtils.isEmpty` reports their list empty.
 */
package com.beltaro.dal.deviceDriver.driver.model

import android.util.Log

import com.beltaro.dal.deviceDriver.common.type.ConnectedType
import com.beltaro.dal.deviceDriver.common.type.node.StackRoleType
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError

import app.util.TextUtils as StringValueUtils
import app.util.ValueUtils

import java.util.regex.Pattern

import org.json.JSONObject

class APIVersion(jsonObject: JSONObject) {
    var version: String? = null
    var yangModelPatterns: List<YangModelPattern>? = null
    var systemPatterns: List<SystemPattern>? = null

    init {
        if (jsonObject.has("version"))
            this.version = jsonObject.getString("version")

        // A missing key leaves the field null rather than an empty list, which the `match` methods
        // treat as not supported.
        if (jsonObject.has("yangModelPatterns")) {
            val patternsJson = jsonObject.getJSONArray("yangModelPatterns")
            val patterns = ArrayList<YangModelPattern>()

            this.yangModelPatterns = patterns
            (0 until patternsJson.length()).forEach {
                val dic = patternsJson.getJSONObject(it)
                patterns.add(YangModelPattern(dic))
            }
        }

        if (jsonObject.has("systemPatterns")) {
            val patternsJson = jsonObject.getJSONArray("systemPatterns")
            val patterns = ArrayList<SystemPattern>()

            this.systemPatterns = patterns
            (0 until patternsJson.length()).forEach {
                val dic = patternsJson.getJSONObject(it)
                patterns.add(SystemPattern(dic))
            }
        }
    }

    companion object {
        private val TAG: String = APIVersion::class.java.simpleName
    }

    /**
     * Check every yang model pattern against the capabilities (yang model to revision)
     */
    fun match(capabilities: Map<String, String>): Boolean {
        if (ValueUtils.isEmpty(this.yangModelPatterns))
            throw DeviceDriverError.NotSupport.exception

        // Empty capabilities give false rather than an exception, because the pattern list was
        // already found non-empty.
        if (capabilities.isEmpty())
            return false

        // Every pattern must pass, so the first missing model or mismatched revision returns false
        // at once.
        this.yangModelPatterns?.forEach {
            val moduleName = it.model

            if (!capabilities.containsKey(moduleName)) {
                Log.i(TAG, "Can't find yang($moduleName) in capabilities")
                return false
            }

            val version = capabilities[moduleName]
            val pattern = it.revision
            // `Pattern.matches` needs the whole revision to match, so the pattern "2019-.*"
            // accepts "2019-05-01" but rejects "x2019-05-01".
            val matched = Pattern.matches(pattern, version)
            if (!matched) {
                Log.i(TAG, "Yang($moduleName) revision($version) can't match pattern($pattern)!")
                return false
            }
        }
        return true
    }

    /**
     * A system pattern matches when none of its checked fields mismatch and at least one field matched
     */
    fun match(pid: String?, apiVersion: String?, connectedType: ConnectedType, roleType: StackRoleType): Boolean {
        if (ValueUtils.isEmpty(this.systemPatterns))
            throw DeviceDriverError.NotSupport.exception

        // `any` stops at the first pattern whose lambda returns true, so the order of patterns
        // only affects logging.
        val result = this.systemPatterns!!.any {
            // Checks that are skipped leave this false, so a pattern with no checked field never
            // matches; empty PID and API version with both types unknown gives false.
            var anyMatched = false

            val pidPattern = it.pidPattern
            val apiVersionPattern = it.apiVersionPattern

            // A field is compared only when both the input and the pattern are non-empty; a failed
            // regex rejects this pattern and moves on to the next.
            if (!StringValueUtils.isEmpty(pid) && !StringValueUtils.isEmpty(pidPattern)) {
                when {
                    Pattern.matches(pidPattern, pid) -> anyMatched = true
                    else -> {
                        Log.i(TAG, "PID($pid) can't match pattern($pidPattern)!")
                        return@any false
                    }
                }
            }

            if (!StringValueUtils.isEmpty(apiVersion) && !StringValueUtils.isEmpty(apiVersionPattern)) {
                when {
                    Pattern.matches(apiVersionPattern, apiVersion) -> anyMatched = true
                    else -> {
                        Log.i(TAG, "API version($apiVersion) can't match pattern($apiVersionPattern)!")
                        return@any false
                    }
                }
            }

            when {
                // UNKNOWN on either side skips the comparison without counting as a match.
                connectedType == ConnectedType.UNKNOWN || it.connectedType == ConnectedType.UNKNOWN -> {
                }
                connectedType == it.connectedType -> anyMatched = true
                else -> {
                    Log.i(TAG, "Connected type($connectedType) doesn't equal to (${it.connectedType})!")
                    return@any false
                }
            }

            when {
                // Role type follows the same rule, with `Unknown` on either side skipping the
                // check.
                roleType == StackRoleType.Unknown || it.roleType == StackRoleType.Unknown -> {
                }
                roleType == it.roleType -> anyMatched = true
                else -> {
                    Log.i(TAG, "Role type($roleType) doesn't equal to (${it.roleType})!")
                    return@any false
                }
            }

            return@any anyMatched
        }
        return result
    }
}
