package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.common.utility.extension.PatternUtils

import java.util.HashMap

import org.json.JSONObject

/**
 * Built from one JSON entry. "versionPattern", "method" and "codec.name" are required, and
 * getString or getJSONObject throws JSONException when one is absent; "paths" and the codec source
 * files are optional.
 */
class API(jsonObject: JSONObject) {
    val codec: APICodec
    val versionPattern: String = jsonObject.getString("versionPattern")
    /**
     * valueOf throws IllegalArgumentException when the string names no DriverMethod constant.
     */
    val method = DriverMethod.valueOf(jsonObject.getString("method"))
    /**
     * Stays null without a "paths" key, so getPaths can return null even when version and method
     * match.
     */
    var paths: Map<String, String>? = null

    init {
        if (jsonObject.has("paths")) {
            val dic = jsonObject.getJSONObject("paths")
            this.paths = HashMap()
            dic.keys().forEach { path ->
                (this.paths as HashMap<String, String>)[path] = dic.getString(path)
            }
        }

        val codecJSON = jsonObject.getJSONObject("codec")
        this.codec = APICodec().apply {
            codecClassName = codecJSON.getString("name")

            if (codecJSON.has("sourceFile")) {
                sourceFile = codecJSON.getString("sourceFile")
            }

            if (codecJSON.has("commonCodecSourceFile")) {
                commonSourceFile = codecJSON.getString("commonCodecSourceFile")
            }
        }
    }

    /**
     * Compare pattern and return codec if matched else return null
     *
     * @param [version] driver version
     * @param [method] driver method
     * @return [APICodec?] final codec used by driver
     */
    fun getCodec(version: String?, method: DriverMethod): APICodec? =
            if (PatternUtils.partialMatches(this.versionPattern, version) && method == this.method) this.codec else null

    /**
     * Compare pattern and return url paths if matched else return null
     *
     * @param [version] driver version
     * @param [method] driver method
     * @return [Map<String, String>?] url paths vary version driver
     */
    fun getPaths(version: String?, method: DriverMethod): Map<String, String>? =
            if (PatternUtils.partialMatches(this.versionPattern, version) && method == this.method) this.paths else null

    /**
     * Checks the version only; unlike getCodec and getPaths, the method is not compared.
     */
    fun isMatched(version: String?): Boolean = PatternUtils.partialMatches(this.versionPattern, version)
}
