/*
 * Builds Gson instances from three optional flags and keeps three prebuilt ones in the companion,
 * created once when the class loads. @JvmField exposes defaultGson to Java as a static field.
 */
package com.beltaro.common.utility.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class GsonUtils {
    companion object Factory {
        @JvmField
        val defaultGson = gson()
        val gsonSerializingNulls = gson(serializeNulls = true)
        val exposedGson = gson(excludeWithoutExpose = true)

        fun getDefaultGson(): Gson = defaultGson

        /**
         * Each flag adds its builder option only when true, so exposedGson reads and writes only
         * fields annotated with Expose.
         */
        fun gson(serializeNulls: Boolean = false, prettyPrint: Boolean = false, excludeWithoutExpose: Boolean = false): Gson {
            val gsonBuilder = GsonBuilder()
            if (serializeNulls) {
                gsonBuilder.serializeNulls()
            }
            if (prettyPrint) {
                gsonBuilder.setPrettyPrinting()
            }
            if (excludeWithoutExpose) {
                gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            }
            return gsonBuilder.create()
        }
    }
}
