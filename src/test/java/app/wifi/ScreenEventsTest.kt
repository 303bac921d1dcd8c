/*
 * Drives a Robolectric MainActivity through dispatchAction and configuration changes. It collects
 * what JavaScript would receive through a JsHost whose callback keeps only messages that carry an
 * event key. The tests check three things. Actions are matched by name alone, whatever params they
 * carry. The end of the conflict check is posted only to a non-null screen. Only a night-mode
 * change repaints the window background.
 */
package app.wifi

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.beltaro.features.main.activity.MainActivity
import com.beltaro.service.site.selneFen.SelneFenService
import host.JsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** What a React screen does for JavaScript beyond the scenario's paths. */
@RunWith(RobolectricTestRunner::class)
class ScreenEventsTest {

    private val events = mutableListOf<JSONObject>()
    private val js = JsHost { if (it.has("event")) events.add(it) }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val screen = controller.get()

    /**
     * Wraps the name and params in the bridge map that JavaScript sends. Null params become JSON
     * null, not a missing key.
     */
    private fun action(name: String, params: Map<String, Any?>?) = screen.dispatchAction(
        JsHost.bridgeMap(JSONObject().put("action", name).put("params", params?.let { JSONObject(it) } ?: JSONObject.NULL)))

    @Test
    fun actionsAreHandledByNameOnly() {
        assertFalse(action("shareScreen", mapOf("title" to "x")))
        // A known action with null params is still accepted, while the unknown name above returns
        // false; yet no dialog opens.
        assertTrue(action("showMessage", null))
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(action("saveData", mapOf("key" to "v")))
    }

    @Test
    fun theEndOfTheConflictCheckReachesOnlyAReactScreen() {
        events.clear()
        SelneFenService.sendCheckingComplete(null)
        SelneFenService.sendCheckingComplete(screen)
        assertEquals(listOf("finishSelneFenCheck"), events.map { it.getString("event") })
        assertTrue(events.single().isNull("data"))
    }

    @Test
    fun onlyANightModeChangeRepaintsTheBackground() {
        screen.window.decorView.setBackgroundColor(Color.RED)
        val config = Configuration(screen.resources.configuration)
        config.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(config)
        assertEquals(Color.RED, (screen.window.decorView.background as ColorDrawable).color)

        val night = Configuration(config)
        // Clears only the night bits of uiMode and sets them to night, keeping the landscape
        // change, so night mode is the one difference from the previous configuration.
        night.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        controller.configurationChange(night)
        assertEquals(Color.BLACK, (screen.window.decorView.background as ColorDrawable).color)
    }
}
