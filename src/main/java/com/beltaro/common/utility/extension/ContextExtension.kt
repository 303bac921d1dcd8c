/*
 * Reads a bundled asset file into a String through the Context's AssetManager. If opening or
 * reading it throws an IOException, the error is logged and null is returned. The JSON variant
 * simply delegates to this reader.
 */
package com.beltaro.common.utility.extension

import android.content.Context
import com.dravifen.CiscoLogger as NativeLogger
import java.io.IOException

fun Context.readAssetContent(fileName: String): String? {
    return try {
                val input = this.assets.open(fileName)
                // The buffer is sized from available() and filled by a single read call.
                val buffer = ByteArray(input.available())
                input.read(buffer)
                input.close()
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                val text = String(buffer)
                text
            } catch (error: IOException) {
                // The tag comes from the Context class itself, so every entry is logged as
                // "Context" whichever caller failed.
                NativeLogger.logCore.logDebug(Context::class.java.simpleName,"error:${error.localizedMessage}")
                null
            }
}

fun Context.readJsonAsset(fileName: String): String? {
    return this.readAssetContent(fileName = fileName)
}
