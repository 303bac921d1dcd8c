/*
 * Wraps the shared JsEngine.cacheManager so engines are stored and fetched by codec script path,
 * with one path excluded. JsEngine.eval reads the cache before loading scripts and writes it
 * afterwards. An engine for an excluded path is never found, so its script text is rebuilt on
 * every eval.
 */
package com.beltaro.dal.deviceDriver.codec.string

import com.dravifen.CiscoLogger

object JsEngineUtils {


    private val blackList = listOf(
            "JSResources/codec/device/me/v1x/v1xi-set-ssid-config-codec.js")

    /* caches the engine for the given script path unless the path is black-listed */

    fun cacheEngine(engine: JsEngine, scriptPath: String) {
        if (blackList.contains(scriptPath)) {
            CiscoLogger.logVerbose(JsEngineUtils::class.java.simpleName, "JsEngineUtils JsEngine cacheEngine $scriptPath is in black list, just return")

            return
        }

        CiscoLogger.logVerbose(JsEngineUtils::class.java.simpleName, "JsEngineUtils JsEngine cacheEngine $scriptPath")

        JsEngine.cacheManager.put(scriptPath, engine)
    }

    fun getCachedEngine(scriptPath: String): JsEngine? {
        CiscoLogger.logVerbose(JsEngineUtils::class.java.simpleName, "JsEngineUtils JsEngine getCachedEngine $scriptPath")

        // Yields null when nothing is stored under the path or the stored value is not a JsEngine.
        return JsEngine.cacheManager.get(scriptPath)?.value as? JsEngine
    }
}
