package host

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.location.Location
import android.location.LocationManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import com.beltaro.service.pushnotification.CBDFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The phone around the app: it starts the activities the app asks for (as the activity manager
 * would, one task), answers permission requests, delivers push messages, taps notifications, and
 * sets Wi-Fi, location, biometrics and preferences. Each change it sees is reported to [out].
 */
class PhoneHost(private val context: Context, private val out: (JSONObject) -> Unit) {

    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var notificationsSeen = 0

    val top: Activity? get() = stack.lastOrNull()?.get()

    fun start(intent: Intent) {
        val name = intent.component?.className
        if (name == null || !name.startsWith(context.packageName)) {
            out(JSONObject().put("intent", intent.action ?: name))
            return
        }
        val existing = stack.lastOrNull { it.get().javaClass.name == name }
        if (existing != null && reusesInstance(intent, existing.get())) {
            while (stack.last() !== existing) finish(stack.last())
            existing.newIntent(intent).resume()
            out(JSONObject().put("activity", simple(name)).put("state", "newIntent"))
            return
        }
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent)
        stack.add(controller)
        out(JSONObject().put("activity", simple(name)).put("state", "started"))
        controller.setup()
    }

    private fun reusesInstance(intent: Intent, activity: Activity): Boolean {
        val mode = context.packageManager.getActivityInfo(ComponentName(context, activity.javaClass), 0).launchMode
        return mode != 0 || intent.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.last().get() === activity
    }

    private fun finish(controller: ActivityController<out Activity>) {
        stack.remove(controller)
        controller.pause().stop().destroy()
        out(JSONObject().put("activity", simple(controller.get().javaClass.name)).put("state", "finished"))
    }

    /** Starts what the app asked for and ends what it finished. */
    fun settle() {
        val app = shadowOf(context as android.app.Application)
        while (true) {
            val intent = app.nextStartedActivity ?: break
            start(intent)
        }
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isNotEmpty()) {
            val wasTop = stack.last()
            finished.forEach { finish(it) }
            if (wasTop in finished) stack.lastOrNull()?.start()?.resume()
        }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in notifications.drop(notificationsSeen)) {
            out(JSONObject().put("notification", JSONObject()
                .put("channel", n.channelId)
                .put("title", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
                .put("text", n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())))
        }
        notificationsSeen = notifications.size
    }

    fun back() = top?.onBackPressed()

    fun focus(hasFocus: Boolean) = stack.lastOrNull()?.windowFocusChanged(hasFocus)

    fun configuration(night: Boolean) {
        val config = android.content.res.Configuration(context.resources.configuration)
        config.uiMode = (config.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (night) android.content.res.Configuration.UI_MODE_NIGHT_YES else android.content.res.Configuration.UI_MODE_NIGHT_NO
        stack.lastOrNull()?.configurationChange(config)
    }

    /** Answers the top activity's last permission request. */
    fun answerPermissions(grant: Boolean) {
        val activity = top ?: return
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (grant) shadowOf(context as android.app.Application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    fun grant(vararg permissions: String) = shadowOf(context as android.app.Application).grantPermissions(*permissions)

    fun push(data: Map<String, String>) =
        Robolectric.setupService(CBDFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("host", data))

    fun newToken(token: String) = Robolectric.setupService(CBDFirebaseMessagingService::class.java).onNewToken(token)

    /** Taps the newest notification. */
    fun tapNotification() {
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()?.contentIntent?.send()
    }

    fun wifi(ssid: String?, connected: Boolean) {
        val wifi = context.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(if (ssid == null) "<unknown ssid>" else "\"$ssid\"")
        shadowOf(wifi).setConnectionInfo(info)
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        val network = ShadowNetworkInfo.newInstance(state, 1, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        context.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network))
    }

    fun location(latitude: Double, longitude: Double, enabled: Boolean) {
        val manager = context.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).setProviderEnabled(provider, enabled)
            if (enabled) shadowOf(manager).simulateLocation(Location(provider).apply {
                this.latitude = latitude
                this.longitude = longitude
                time = System.currentTimeMillis()
            })
        }
    }

    /** Whether the phone has enrolled biometrics and a screen lock. */
    fun security(biometrics: Boolean, screenLock: Boolean) {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometrics)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(screenLock)
    }

    /** The user answers the biometric prompt on screen. */
    fun biometric(success: Boolean) {
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
    }

    fun preference(file: String, key: String, value: Any?) {
        val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        when (value) {
            null, JSONObject.NULL -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Number -> editor.putFloat(key, value.toFloat())
            else -> editor.putString(key, value.toString())
        }
        editor.commit()
    }

    companion object {
        fun simple(name: String) = name.substringAfterLast('.')

        fun bundle(json: JSONObject) = Bundle().apply { for (k in json.keys()) putString(k, json.get(k).toString()) }
    }
}
