/*
 * Turns a JSON object into a table, `APIs`, whose keys are path regexes and whose values are lists
 * of `API` entries, then answers lookups against that table. `apisToAccessMethods` first rewrites
 * the state system and state interface paths to one shared raw capability key through the
 * companion map. It then finds the first `APIs` key that matches. From the APIs whose version
 * pattern matches, it derives at most one access method. `getAPICodec` and `getAPIPaths` also stop
 * at the first matching key and return the first non-null result from its list. Because `APIs` is
 * a `HashMap`, its iteration order decides which key counts as first when several keys match.
 */
package com.beltaro.dal.deviceDriver.driver.model

import app.device.AccessNode
import app.device.ApiPath
import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import org.json.JSONObject
import java.util.regex.Pattern

class RawCapabilities(jsonObject: JSONObject) {

    companion object {
        /**
         * The access path replaces %s without escaping, so any regex characters in it keep their
         * regex meaning. `Pattern.matches` needs the whole input to match, so a path fits only if
         * it is "/nodes/", then one segment with no slash, then the access path, and nothing after
         * it.
         */
        private const val DEVICE_RAW_CAP_PATH_PATTERN_TP = "^(/nodes/((?!/).)*%s)"
        /**
         * This literal string is later matched against the `APIs` keys, so a key must be a regex
         * that accepts this exact text for either state path to resolve.
         */
        private const val DEVICE_STATE_REPORT_RAW_CAP_PATH = "<devices-state-report xmlns=\"http://cisco.com/ns/ciscosb/oa/report\">"

        // Maps capability path patterns to the raw capability path they are looked up under
        private val CapPathTORawCapPathMap = HashMap<String, String>()

        /**
         * Both patterns point to the same raw key, so their order of insertion has no effect on
         * the lookup result.
         */
        init {
            // state/system
            var deviceStateSysCdPathPattern = String.format(DEVICE_RAW_CAP_PATH_PATTERN_TP, ApiPath.STATE_SYS.accessPath)
            CapPathTORawCapPathMap[deviceStateSysCdPathPattern] =  DEVICE_STATE_REPORT_RAW_CAP_PATH
            // state/interface
            var deviceStateIfCdPathPattern = String.format(DEVICE_RAW_CAP_PATH_PATTERN_TP, ApiPath.STATE_IF.accessPath)
            CapPathTORawCapPathMap[deviceStateIfCdPathPattern] =  DEVICE_STATE_REPORT_RAW_CAP_PATH
        }
    }

    /**
     * Keys come straight from the JSON and are used as regexes, not as literal paths.
     */
    val APIs: MutableMap<String, List<API>> = HashMap()
    init {
        // Each value must be a JSON array of JSON objects, otherwise `getJSONArray` or
        // `getJSONObject` throws a `JSONException` and construction fails.
        for(path in jsonObject.keys()) {
            val apis = jsonObject.getJSONArray(path)
            val result = mutableListOf<API>()
            apis.let{
                val apisSize = apis.length()
                for (i in 0 until apisSize) {
                    val apiJsonObj = apis.getJSONObject(i)
                    result.add(API(apiJsonObj))
                }

                // A key whose array is empty is left out, so it can never be the first match that
                // ends a search with nothing.
                if (result.isNotEmpty()) {
                    APIs[path] = result
                }
            }
        }
    }

    fun apisToAccessMethods(mgmtProtocol: DriverProtocol?, path: String?, version: String?): MutableList<AccessNode.AccessMethod>? {
        val accessMethods = mutableListOf<AccessNode.AccessMethod>()
        var checkPath = path
        // The loop has no break, so when several patterns match, the last one in `HashMap` order
        // wins.
        for(entry in CapPathTORawCapPathMap) {
            if (Pattern.matches(entry.key, path)) {
                checkPath = entry.value
            }
        }
        // The flags are combined across every API of the matched key whose version pattern accepts
        // `version`.
        var read: Boolean = false
        var write: Boolean = false
        var operation: Boolean = false
        var process: Boolean = false
        var subscribe: Boolean = false
        var unsubscribe: Boolean = false

        // only the first entry whose pattern matches is evaluated
        for (entry in APIs) {
            // if path does not match, check next.
            if (!Pattern.matches(entry.key, checkPath)) {
                continue
            }
            val apis = entry.value
            for (api in apis) {
                if (Pattern.matches(api.versionPattern, version)) {
                    when {
                        api.method == DriverMethod.READ -> read = true
                        api.method == DriverMethod.WRITE -> write = true
                        api.method == DriverMethod.OPERATION -> operation = true
                        api.method == DriverMethod.PROCESS -> process = true
                        api.method == DriverMethod.SUBSCRIBE -> subscribe = true
                        api.method == DriverMethod.UNSUBSCRIBE -> unsubscribe = true
                    }
                }
            }
            // Read and write take precedence over the other kinds. For example, read plus
            // operation gives RO and the operation is dropped, while operation plus subscribe
            // gives RPC.
            val accessType: AccessNode.AccessType? = when {
                read && write -> AccessNode.AccessType.RW
                read && !write -> AccessNode.AccessType.RO
                !read && write -> AccessNode.AccessType.WO
                operation -> AccessNode.AccessType.RPC
                process -> AccessNode.AccessType.PROCESS
                subscribe -> AccessNode.AccessType.SUBSCRIBE
                unsubscribe -> AccessNode.AccessType.UNSUBSCRIBE
                else -> null
            }
            if (accessType != null) {
                accessMethods.add(AccessNode.AccessMethod(mgmtProtocol, accessType))
            }

            // Returning inside the loop means the result is null only when no key matches. A
            // matched key with no usable methods gives an empty list instead.
            return accessMethods
        }

        return null
    }

    /**
     * Unlike `apisToAccessMethods`, `feature` is not rewritten through the companion map, so state
     * paths are matched as given.
     */
    fun getAPICodec(feature: String?, method: DriverMethod, version: String?): APICodec? {
        // only the first entry whose pattern matches is searched
        for (entry in APIs) {
            // if feature does not match, check next.
            if (!Pattern.matches(entry.key, feature)) {
                continue
            }

            val apis = entry.value
            for (api in apis) {
                val codec = api.getCodec(version, method)
                if (codec != null) {
                    return codec
                }
            }
            // Returning here stops the search, so later keys that also match are never tried, even
            // when this key yields no codec.
            return null
        }
        return null
    }

    /**
     * Works the same way as `getAPICodec`, but calls `API.getPaths` instead.
     */
    fun getAPIPaths(feature: String?, method: DriverMethod, version: String?): Map<String, String>? {
        // only the first entry whose pattern matches is searched
        for (entry in APIs) {
            // if feature does not match, check next.
            if (!Pattern.matches(entry.key, feature)) {
                continue
            }

            val apis = entry.value
            for (api in apis) {
                val paths = api.getPaths(version, method)
                if (paths != null) {
                    return paths
                }
            }
            return null
        }
        return null
    }
}
