package com.beltaro.common.utility.biometricAuth

import com.beltaro.features.main.activity.MainActivity
import host.JsHost
import host.PhoneHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReactNativeBiometricsAndroidTest {

    private val js = JsHost {}
    private val phone = PhoneHost(RuntimeEnvironment.getApplication()) {}

    private fun prompt(): JsHost.Call {
        val params = JSONObject().put("promptMessage", "Unlock").put("cancelButtonText", JSONObject.NULL)
        return js.call("ReactNativeBiometricsAndroid", "simplePrompt", JSONArray().put(params)).also { call -> js.pump(500) { call.settled } }
    }

    @Test
    fun aPromptNeedsAScreenAndACancelButtonUnlessTheScreenLockMayAnswer() {
        phone.security(biometrics = true, screenLock = false)
        assertTrue(prompt().result!!.has("reject"))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        js.pump(300)
        assertTrue(prompt().result!!.getJSONObject("reject").getString("message").startsWith("Error displaying local biometric prompt"))

        phone.security(biometrics = true, screenLock = true)
        val call = prompt()
        assertEquals(false, call.settled)
        phone.biometric(success = true)
        js.pump(1000) { call.settled }
        assertEquals(true, call.result!!.getJSONObject("resolve").getBoolean("success"))
    }
}
