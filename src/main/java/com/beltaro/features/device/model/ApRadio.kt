/*
 * Holds one radio entry as a Realm object. The nested Builder fills it from JSON, and
 * toJsObjectMap turns it into a React Native map. generateApRadioData runs each JSON object in a
 * response through its own fresh Builder.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.toJSONArray
import com.beltaro.common.utility.extension.toJSONObjectList
import com.beltaro.common.utility.extension.toList
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import org.json.JSONObject

open class ApRadio : RealmObject(), JsObjectable {
    var radioType: String = ""
    var channels: RealmList<String> = RealmList()
    // Not persisted; only carried over to the JS side
    @Ignore
    var clientCount: Int = 0
    @Ignore
    var dataUsage: String = ""

    /**
     * Only the exact strings "2.4GHz" and "5GHz" map to a policy; any other value, including the
     * empty default, gives null.
     */
    val toRadioPolicy: RadioPolicy?
        get() = when(radioType) {
            "2.4GHz" -> RadioPolicy.Freq2dot4Ghz
            "5GHz" -> RadioPolicy.Freq5Ghz
            else -> null
        }

    override fun toJsObjectMap(): ReadableMap = Arguments.createMap().also {
        it.putString("radioType", radioType)

        val array = Arguments.createArray()
        channels.forEach { ch -> array.pushString(ch) }

        it.putArray("channels", array)
        it.putInt("clientCount", clientCount)
        it.putString("dataUsage", dataUsage)
    }

    class Builder {
        /**
         * buildFrom changes this one instance, so calling it twice on the same Builder appends the
         * channels a second time.
         */
        private var apRadio: ApRadio = ApRadio()

        fun build(): ApRadio = apRadio

        fun buildFrom(jsonObject: JSONObject): ApRadio.Builder {
            apRadio.radioType = jsonObject.optString("radioType")
            // The key read here is "channel", while toJsObjectMap writes "channels"; a missing or
            // non-array value leaves the list empty.
            val apRadios = jsonObject.optJSONArray("channel")?.toList<String>() ?: emptyList()
            apRadio.channels.addAll(apRadios)
            apRadio.clientCount = jsonObject.optInt("clientCount")
            apRadio.dataUsage = jsonObject.optString("dataUsage")

            return this
        }
    }

    companion object {
        fun generateApRadioData(response: String): List<ApRadio> {
            var apRadios = mutableListOf<ApRadio>()
            // If toJSONArray gives null, nothing is added and an empty list is returned.
            val apRadioListJson = response.toJSONArray()?.toJSONObjectList()

            apRadioListJson?.forEach { apRadios.add(ApRadio.Builder().buildFrom(it).build()) }

            return apRadios
        }
    }
}
