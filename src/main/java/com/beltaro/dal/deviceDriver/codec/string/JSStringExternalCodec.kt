/*
 * Runs device-driver encode, decode and error handling through a JavaScript source evaluated by a
 * JsEngine, passing request fields as strings and reading JSON text back. Each call gets an engine
 * from the JsEngineUtils cache keyed by sourceFile, or builds a new one, and evaluates the source
 * and the common source with a mode string (decode, encode or error) followed by that call's
 * arguments. The companion parsers turn the returned JSON into a DecoderOutput or a list of
 * EncoderOutput, and the decode parser reuses the encode parser for follow-up requests under
 * "next". Failures are logged and rethrown through handleException. The object mapper is created
 * in init and shared by every call.
 */
package com.beltaro.dal.deviceDriver.codec.string

import android.util.Log
import app.device.Node
import app.util.TextUtils
import app.util.ValueUtils
import com.beltaro.MainApplication
import com.beltaro.dal.deviceDriver.codec.CodecType
import com.beltaro.dal.deviceDriver.codec.DecoderInput
import com.beltaro.dal.deviceDriver.codec.DecoderOutput
import com.beltaro.dal.deviceDriver.codec.EncoderInput
import com.beltaro.dal.deviceDriver.codec.EncoderOutput
import com.beltaro.dal.deviceDriver.codec.ExternalCodec
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.dravifen.CiscoLogger as Logger
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import driver.channel.PathType
import driver.channel.RequestAction
import driver.channel.SpecialParameter
import errors.AppException
import java.io.IOException
import java.util.HashMap

class JSStringExternalCodec(
    node: Node,
    sourceFile: String,
    commonSourceFile: String?
) : ExternalCodec(sourceFile, commonSourceFile, node), IStringCodec {

    /**
     * Assigned in init through newObjectMapper, so it is set before decode, encode or handleError
     * can read it.
     */
    private lateinit var objectMapper: ObjectMapper

    init {
        type = CodecType.STRING_JS_EXT
        newObjectMapper()
    }

    /**
     * Computed on each access, so every codec call repeats the cache lookup; when sourceFile is
     * null or has no cached engine, a new JsEngine is built from the application context and is
     * not stored here.
     */
    private val engine: JsEngine
        get() {

            val msg = "JSStringExternalCodec getEngine $sourceFile"
            Logger.logDebug(TAG, msg)

            if (sourceFile != null) {
                val engine: JsEngine? = JsEngineUtils.getCachedEngine(sourceFile!!)
                if (engine != null) {
                    return engine
                }
            }
            return JsEngine(MainApplication.appContext)
        }

    /**
     * Creates the single mapper that serializes responses and errors and parses script output.
     */
    private fun newObjectMapper() {
        objectMapper = ObjectMapper()
        objectMapper!!.addMixIn(
            DeviceDriverException::class.java,
            DeviceDriverException::class.java
        )
    }

    /**
     * Null input or null fields become empty strings, and enum names are lower-cased, so a method
     * named GET reaches the script as "get".
     */
    override fun decode(input: DecoderInput<String>?): DecoderOutput<String> {
        val method = input?.method?.name?.lowercase()?:""
        val path = input?.path ?: ""
        val operation = input?.operation?.name?.lowercase() ?: ""
        val data = input?.data ?: ""

        var result: String? = null
        try {
            if (sourceFile != null) {
                // The script gets the mode, then method, operation, data and path, and finally the
                // earlier responses serialized as JSON; encode passes no responses.
                result = engine.eval(
                    sourceFile!!,
                    commonSourceFile,
                    DECODE,
                    method,
                    operation,
                    data,
                    path,
                    objectMapper.writeValueAsString(input?.responses)
                )
            }

            return parseDecoderOutput(objectMapper, result)

        } catch (e: Exception) {
            var msg = "$DECODE with error:$e result:$result"
            Logger.logError(TAG, msg)

            val responses = objectMapper.writeValueAsString(input?.responses)

            msg = "$DECODE with error:$e operation:$operation data:$data path:$path sourceFile:$sourceFile responses:$responses"
            Logger.logWarning(TAG, msg)

            // Callers get either the original AppException, when it carries one of the two kept
            // codes, or the CodecError exception.
            throw handleException(e)
        }
    }

    /**
     * Normalizes input the same way as decode, but the script must return a JSON array, because
     * parseEncoderOutput reads a list.
     */
    override fun encode(input: EncoderInput<String>?): List<EncoderOutput<String>> {
        val method = input?.method?.name?.lowercase() ?: ""
        val operation = input?.operation?.name?.lowercase() ?: ""
        val data = input?.data ?: ""
        val path = input?.path ?: ""
        var result: String? = null

        try {
            if (sourceFile != null) {
                result = engine.eval(
                    sourceFile!!,
                    commonSourceFile,
                    ENCODE,
                    method,
                    operation,
                    data,
                    path
                )
            }
            return parseEncoderOutput(objectMapper, result)
        } catch (e: Exception) {
            var msg = "$ENCODE with error:$e result:$result"
            Logger.logError(TAG, msg)

            msg = "$ENCODE with error:$e operation:$operation data:$data path:$path sourceFile:$sourceFile"
            Logger.logWarning(TAG, msg)

            throw handleException(e)
        }
    }

    /**
     * Serializes the error to JSON and passes it with the path to the script's error mode; nothing
     * is returned, and any failure, including one during serialization, goes through
     * handleException.
     */
    override fun handleError(path: String?, error: DeviceDriverException?) {
        try {
            val msg: String = objectMapper.writeValueAsString(error)
            Log.i(TAG, "errorsString: $msg")
            if (sourceFile != null) {
                engine.eval(
                    sourceFile!!,
                    commonSourceFile,
                    ERROR,
                    path,
                    msg
                )
            }
        } catch (e: Exception) {
            val msg = "handleError with error:$e originalError: $error"
            Logger.logError(TAG, msg)
            throw handleException(e)
        }
    }

    companion object {
        private const val DECODE = "decode"
        private const val ENCODE = "encode"
        private const val ERROR = "error"
        private val TAG = JSStringExternalCodec::class.java.simpleName

        /**
         * Example: an AppException with the ManipulationErrors code is returned unchanged, while
         * an IOException, or an AppException with any other code, becomes
         * DeviceDriverError.CodecError.exception; the original exception is not attached to that
         * result.
         */
        private fun handleException(e: Exception): AppException {
            val msg = "handleException: " + e.localizedMessage
            Logger.logError(Companion::class.java.simpleName, msg)

            if (e is AppException) {
                if (e.code == DeviceDriverError.ManipulationErrors.code) {
                    return e
                }
                if (e.code == DeviceDriverError.CodecError.code) {
                    return e
                }
            }

            return DeviceDriverError.CodecError.exception
        }

        /**
         * Expects a JSON object with optional data, isNeedRetry and next keys; empty text or a
         * null mapper gives a DecoderOutput with empty data, and no parsing happens.
         */
        fun parseDecoderOutput(
            mapper: ObjectMapper?,
            decoderOutputStr: String?
        ): DecoderOutput<String> {

            if (TextUtils.isEmpty(decoderOutputStr)) {
                return DecoderOutput("")
            }
            if (mapper == null) {
                return DecoderOutput("")
            }

            var payload: Map<String, Any>
            try {
                val typeRef =
                    object : TypeReference<Map<String, Any>>() {}
                // Only IOException is converted here; Jackson's parse and mapping errors are
                // IOException subclasses.
                payload = mapper.readValue(decoderOutputStr, typeRef)!!
            } catch (e: IOException) {
                throw DeviceDriverError.fromException(e)
            }
            // A data value that is neither a string nor null fails this cast with a
            // ClassCastException.
            val data = payload["data"] as String?

            var isNeedRetry = false

            // Accepts a JSON boolean or a string; String.toBoolean ignores case, so "TRUE" gives
            // true while "yes" gives false, and any other type leaves false.
            val isNeedRetryObject = payload["isNeedRetry"]

            if (isNeedRetryObject != null) {
                if (isNeedRetryObject is Boolean) {
                    isNeedRetry = isNeedRetryObject
                }
                if (isNeedRetryObject is String) {
                    isNeedRetry = isNeedRetryObject.toBoolean()
                }
            }

            var next: List<EncoderOutput<String>>? = null
            val nextObject = payload["next"]
            // The next value is serialized back to JSON and parsed by parseEncoderOutput, so it
            // must be an array of request objects in the same shape that encode returns.
            if (!ValueUtils.isEmpty(nextObject)) {
                try {
                    next =
                        parseEncoderOutput(mapper, mapper.writeValueAsString(nextObject))
                } catch (e: JsonProcessingException) {
                    throw DeviceDriverError.fromException(e)
                }
            }
            return DecoderOutput<String>(data, next, isNeedRetry)
        }

        /**
         * Each array element becomes one EncoderOutput, in the same order; a non-array document
         * fails the parse and becomes a DeviceDriverError.
         */
        fun parseEncoderOutput(mapper: ObjectMapper, encoderOutputStr: String?): MutableList<EncoderOutput<String>> {
            val result: MutableList<EncoderOutput<String>> = ArrayList<EncoderOutput<String>>()
            val encoderOutputList = try {
                mapper.readValue(
                    encoderOutputStr,
                    object : TypeReference<List<Map<String, Any>>>() {
                    })!!
            } catch (e: Exception) {
                throw DeviceDriverError.fromException(e)
            }
            for (encoderOutputMap in encoderOutputList) {

                // The type key is required: a missing key turns into "null".uppercase() = "NULL",
                // and valueOf throws IllegalArgumentException unless PathType has a constant with
                // that name; a value such as "query" is looked up as QUERY.
                val pathType = PathType.valueOf(encoderOutputMap["type"].toString().uppercase())
                // Jackson reads small JSON integers as Int, so retryTimes and retryInterval fit
                // these casts, but a value beyond Int range arrives as Long and fails them.
                val path = encoderOutputMap["path"] as String?
                val retryTimes = encoderOutputMap["retryTimes"] as Int?
                val retryInterval = encoderOutputMap["retryInterval"] as Int?
                val axtryTimes = retryTimes ?: 0
                // Missing retry fields mean zero retries and a zero interval; for example,
                // retryInterval 500 becomes 500L.
                val intervalMilli = retryInterval?.toLong() ?: 0L
                // May be a JSON boolean or a JSON string such as "true".
                val asyncStr = encoderOutputMap["async"]?.toString()
                // Any text other than "true" in any case gives false, and a missing key does too.
                val async = asyncStr?.toBoolean() ?: false

                val specialParameters = HashMap<SpecialParameter, Any?>()
                val specialParametersObject = encoderOutputMap["specialParameters"]
                // Keys are upper-cased into SpecialParameter names; a key that matches no constant
                // throws, while UNKNOWN keys and empty values are dropped.
                if (!ValueUtils.isEmpty(specialParametersObject)) {
                    // Going through convertValue accepts any JSON object value and yields string
                    // keys for the enum lookup.
                    val specialParametersMap = mapper.convertValue(specialParametersObject, Map::class.java) as Map<String, Any>
                    for (key in specialParametersMap.keys) {
                        val parameter = SpecialParameter.valueOf(key.uppercase())
                        if (parameter !== SpecialParameter.UNKNOWN && !ValueUtils.isEmpty(specialParametersMap[key])) {
                            specialParameters[parameter] = specialParametersMap[key]
                        }
                    }
                }

                // as? gives null for a missing or non-string value, which falls back to UNKNOWN,
                // but a string that names no constant still throws IllegalArgumentException.
                val operation = (encoderOutputMap["operation"] as? String?)?.let {
                    EditOperation.valueOf(
                        it.uppercase()
                    )
                } ?: EditOperation.UNKNOWN

                // Same rule as operation: a missing or non-string transportMethod becomes
                // RequestAction.UNKNOWN.
                val transportMethod = (encoderOutputMap["transportMethod"] as? String?)?.let {
                    RequestAction.valueOf(
                        it.uppercase()
                    )
                } ?: RequestAction.UNKNOWN

                // codecContext of any JSON type is kept in its toString form, so an object such as
                // {"a":1} is passed on as the Map text {a=1} rather than as JSON.
                val data = encoderOutputMap["data"] as String?
                val context: Any? = encoderOutputMap["codecContext"]

                // A missing codecContext is sent as null.
                result.add(
                    EncoderOutput<String>(
                        transportMethod,
                        operation,
                        pathType,
                        path,
                        data,
                        context?.toString(),
                        async,
                        specialParameters,
                        axtryTimes,
                        intervalMilli
                    )
                )
            }
            // An empty JSON array gives an empty list.
            return result
        }
    }
}
