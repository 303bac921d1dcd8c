/*
 * Checks the extensions that turn JSON objects and model lists into React Native bridge maps and
 * arrays. It also checks resolveValid, which settles a Promise with such a value or rejects it.
 * SettledPromise records the outcome, and the tests read it right after each call.
 */
package com.beltaro.common.utility.extension

import android.app.Application
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.beltaro.features.device.model.PowerUsage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BridgeConversionTest {

    /** Keeps what a promise was settled with. */
    private class SettledPromise : Promise {
        var resolved: Any? = null
        var rejected: Throwable? = null
        override fun resolve(value: Any?) { resolved = value }
        override fun reject(throwable: Throwable) { rejected = throwable }
        /**
         * This reject overload keeps only the message, wrapped in a plain Exception; the code is
         * dropped.
         */
        override fun reject(code: String, message: String) { rejected = Exception(message) }
        override fun reject(code: String, message: String, throwable: Throwable) { rejected = throwable }
        override fun reject(code: String, message: String, throwable: Throwable, userInfo: WritableMap) { rejected = throwable }
    }

    @Test
    fun jsonBecomesBridgeMapWithLongsAsText() {
        val map = JSONObject("""{"a":1,"b":{"c":[true,2.5,"s"]},"n":9999999999}""").toWritableMap()

        assertEquals(1, map.getInt("a"))
        // A nested array becomes a list that keeps each element's type, so 2.5 stays a Double.
        assertEquals(listOf(true, 2.5, "s"), map.getMap("b")!!.toHashMap()["c"])
        // 9999999999 is outside the Int range, so the map holds it as a string.
        assertEquals("9999999999", map.getString("n"))
    }

    @Test
    fun modelsBecomeBridgeArray() {
        // Each model becomes a map in the array, keyed by its property names.
        val array = listOf(PowerUsage("10", "5", "80")).toReadableArray()

        assertEquals("10", array.getMap(0).getString("totalPowerAllotted"))
        assertEquals("5", array.getMap(0).getString("powerUsed"))
    }

    @Test
    fun resolveValidPassesBridgeTypesAndRejectsOthers() {
        val text = SettledPromise().apply { resolveValid("ok") }
        assertEquals("ok", text.resolved)

        val models = SettledPromise().apply { resolveValid(listOf(PowerUsage())) }
        assertEquals(1, (models.resolved as ReadableArray).size())

        // An empty list resolves as an empty array rather than being rejected.
        val empty = SettledPromise().apply { resolveValid(emptyList<Any>()) }
        assertEquals(0, (empty.resolved as ReadableArray).size())

        // An Int, and a list whose items are plain strings rather than models, are both rejected
        // with the NotSupport code.
        for (value in listOf<Any>(5, listOf("plain text"))) {
            val promise = SettledPromise().apply { resolveValid(value) }
            assertEquals(DeviceDriverError.NotSupport.code, (promise.rejected as DeviceDriverException).code)
        }
    }
}
