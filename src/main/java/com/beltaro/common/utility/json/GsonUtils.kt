package com.beltaro.common.utility.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class GsonUtils {
    companion object Factory {
        val defaultGson = gson()
        val gsonSerializingNulls = gson(serializingNulls = true)
        val exposedGson = gson(onlyIncludesExpose = true)

        fun gson(serializingNulls: Boolean = false, prettyPrint: Boolean = false, onlyIncludesExpose: Boolean = false): Gson {
            val gsonBuilder = GsonBuilder()
            if (serializingNulls) {
                gsonBuilder.serializeNulls()
            }
            if (prettyPrint) {
                gsonBuilder.setPrettyPrinting()
            }
            if (onlyIncludesExpose) {
                gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            }
            return gsonBuilder.create()
        }
    }
}
