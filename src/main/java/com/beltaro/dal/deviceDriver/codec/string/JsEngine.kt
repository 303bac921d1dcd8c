/*
 * Runs device codec JavaScript through Rhino and returns the result of one named function as a
 * string. Construction enters a Rhino context and builds a scope that exposes JSLogger and XMLJS.
 * eval then evaluates the concatenated asset scripts into that scope, registers the instance in
 * the shared cacheManager through JsEngineUtils, and calls the requested function. The cache entry
 * and compiledResult together decide whether script loading is skipped.
 */
package com.beltaro.dal.deviceDriver.codec.string

import android.util.Log
import cache.RealmProvider
import app.util.ValueUtils
import com.beltaro.common.utility.executor.JSLogger
import com.beltaro.common.utility.executor.XMLJSParser
import com.beltaro.common.utility.extension.readAssetContent
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.dravifen.CiscoLogger
import org.mozilla.javascript.Function
import org.mozilla.javascript.ImporterTopLevel
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import java.util.Locale

/**
 * Each instance owns one Rhino context and scope. eval is synchronized, so calls on the
 * same instance never run scripts concurrently.
 */
class JsEngine(val context: android.content.Context) {

    private var jsContext: org.mozilla.javascript.Context? = null
    private var scope: Scriptable? = null

    /**
     * Holds the value of the first script evaluation. Once it is non-null, no script is evaluated
     * again in this scope, even for a different codec path.
     */
    private var compiledResult: Any? = null

    companion object {
        val TAG: String = JsEngine::class.java.simpleName

        /**
         * Shared by every instance. JsEngineUtils stores and reads engines here, keyed by codec
         * script path.
         */
        var cacheManager = RealmProvider(TAG, 10)

        private const val COMMONS_DOT_JS = "JSResources/codec/utils/commons.js"

        private const val BASE64_JS = "JSResources/codec/utils/base64.js"
        private const val COMMON_CODEC_ERROR_JS = "JSResources/codec/device/me/v1x/common-codec-error.js"
        private const val COMMON_CODEC_JS = "JSResources/codec/device/me/v1x/common-codec.js"

        private val SUPPORT_LANGUAGES = arrayOf("de", "en", "es", "fr", "ja", "pt", "zh")

        fun commonCodecI18nStringScriptPath(): String {
            // Language code as defined by ISO 639
            val language = Locale.getDefault().language

            // Falls back to English for any language not in the list. For example, an Italian
            // default locale "it" loads the -en strings file.
            val languageCode = if (language in SUPPORT_LANGUAGES) language else "en"
            CiscoLogger.logDebug(Companion::class.java.simpleName, "commonCodecI18nStringPath languageCode $languageCode")
            return "JSResources/codec/device/me/v1x/common-codec-i18n-strings-%s.js".format(languageCode)
        }
    }

    init {
        setupJSEngine()
    }

    private fun setupJSEngine() {
        jsContext = org.mozilla.javascript.Context.enter()
        jsContext?.optimizationLevel = 1

        scope = ImporterTopLevel(jsContext)

        ScriptableObject.putProperty(scope, "JSLogger", JSLogger())
        ScriptableObject.putProperty(scope, "XMLJS", XMLJSParser(""))
    }

    /**
     * Concatenates the scripts into one source, so each script can use what earlier ones define.
     * The order is commons, base64, locale strings, codec errors, the common codec
     * (COMMON_CODEC_JS when commonScript is null), then the codec itself.
     */
    fun buildScriptString(codec: String, commonScript: String?): String {
        val scriptBuilder = StringBuilder()
        scriptBuilder.append(context.readAssetContent(COMMONS_DOT_JS))
        scriptBuilder.append(context.readAssetContent(BASE64_JS))
        scriptBuilder.append(context.readAssetContent(commonCodecI18nStringScriptPath()))
        scriptBuilder.append(context.readAssetContent(COMMON_CODEC_ERROR_JS))
        // add common codec
        val commonCodec = commonScript ?: COMMON_CODEC_JS
        if (!ValueUtils.isEmpty(commonCodec)) {
            scriptBuilder.append(context.readAssetContent(commonCodec))
        }
        scriptBuilder.append(context.readAssetContent(codec))

        return scriptBuilder.toString()
    }

    @Synchronized
    @Throws(DeviceDriverException::class)
    fun eval(codec: String, commonScript: String?, method: String?, vararg args: Any?): String? {
        // Enters Rhino on the calling thread, because a Rhino context is bound to the thread that
        // entered it.
        jsContext = org.mozilla.javascript.Context.enter()

        // The scripts are built and evaluated unless this very instance is cached under this
        // codec path. The method is then looked up in this instance's scope.
        val cacheInstance = JsEngineUtils.getCachedEngine(codec)
        // This is an identity check. If another instance is cached under this path, this one still
        // loads its scripts and then replaces that cache entry, unless the path is black-listed.
        if (cacheInstance !== this) {
            val scriptString = buildScriptString(codec, commonScript)
            // The empty let yields Unit, so run executes only while compiledResult is null.
            // Evaluation errors raised here fall outside the try below and propagate unwrapped.
            compiledResult?.let {
            } ?: run {
                compiledResult = jsContext?.evaluateString(scope, scriptString, "JSEngine Codec", 1, null)
                CiscoLogger.logDebug(JsEngine::class.java.simpleName, "eval result:$compiledResult")
            }

            JsEngineUtils.cacheEngine(this, codec)
        }

        try {
            // A name missing from the scope yields Rhino's NOT_FOUND, which is not a Function, so
            // eval logs the problem and returns null.
            val functionObject = (scope as ImporterTopLevel).get(method, scope)
            if (functionObject is Function) {
                val result = (functionObject as Function).call(jsContext, scope, scope, args)
                // Context.toString turns the JS value into text; for example, a JS number 1
                // becomes "1".
                return org.mozilla.javascript.Context.toString(result as Any)
            } else {
                Log.e(TAG, "$method is not a valid function")
            }
        } catch (e: Exception) {
            CiscoLogger.logError(JsEngine::class.java.simpleName, "error:${e.localizedMessage}")
            throw DeviceDriverError.fromException(e)
        }

        return null
    }
}
