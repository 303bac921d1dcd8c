package com.beltaro.service.pushnotification

import android.app.Notification
import android.app.NotificationManager
import com.beltaro.R
import host.PhoneHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notification text of a push message: the event type's template, then the host names. */
@RunWith(RobolectricTestRunner::class)
class PushTextTest {

    private val context = RuntimeEnvironment.getApplication()
    private val phone = PhoneHost(context) {}
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val templates = context.resources.getStringArray(R.array.push_event_texts)

    /** The text of the notification the message posts, or null when it posts none. */
    private fun textOf(vararg data: Pair<String, String>): String? {
        manager.cancelAll()
        phone.push(mapOf("domain" to "Branch", *data))
        val n = shadowOf(manager).allNotifications.singleOrNull() ?: return null
        assertEquals("Branch", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun textComesFromTheEventTypeAndTheHostNames() {
        val nodes = """{"a": {"hostname": "sw-1"}, "count": 2, "b": {"hostname": "ap-2"}}"""
        // reachabilityOffline is the enum's second entry, so it takes the array's second template.
        assertEquals(templates[1].format("2") + "\nsw-1,ap-2",
            textOf("eventType" to "reachabilityOffline", "deviceCount" to "2", "nodes" to nodes))
        // The template array covers the enum to its last entry; no nodes, no host names.
        assertEquals(templates.last().format("1") + "\n", textOf("eventType" to "managementAgentPending", "deviceCount" to "1"))
        // Event types match exactly; an unknown one leaves only the host names.
        assertEquals("\nsw-1,ap-2", textOf("eventType" to "ReachabilityOffline", "deviceCount" to "2", "nodes" to nodes))
    }

    @Test
    fun aMessageWithoutEventTypeOrDeviceCountPostsNothing() {
        assertNull(textOf("eventType" to "reachabilityOffline"))
        assertNull(textOf("deviceCount" to "3"))
    }
}
