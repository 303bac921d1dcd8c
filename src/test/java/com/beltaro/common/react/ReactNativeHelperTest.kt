package com.beltaro.common.react

import host.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReactNativeHelperTest {

    private val js = JsHost {}
    private val cache = RuntimeEnvironment.getApplication().cacheDir

    private fun save(content: String, name: String): JSONObject {
        val call = js.call("ReactNativeHelper", "saveStringToCacheFile", JSONArray().put(content).put(name))
        js.pump(2000) { call.settled }
        return call.result!!
    }

    @Test
    fun aCacheFileIsWrittenOnlyInsideTheCacheDirectory() {
        // The directory itself and a sibling whose name starts like it are outside.
        assertEquals("Invalid file name: ", save("x", "").getJSONObject("reject").getString("message"))
        assertEquals("IOException", save("x", "../${cache.name}2/x.txt").getJSONObject("reject").getString("error"))
        // A name that leaves and comes back is inside.
        val back = save("back", "../${cache.name}/back.txt").getString("resolve")
        assertEquals("back", File(back).readText())
        assertEquals(File(cache, "back.txt").canonicalPath, File(back).canonicalPath)
        // Inside, but in a directory that is not there.
        assertEquals("FileNotFoundException", save("x", "sub/x.txt").getJSONObject("reject").getString("error"))
    }
}
