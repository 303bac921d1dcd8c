/*
 * Keeps a stack of activity controllers that stands for one task and moves it through its
 * lifecycle, and sets the Robolectric shadows of the system services the app reads. `start` pushes
 * or reuses controllers. `settle` reconciles the stack with what the app did since the last call:
 * queued intents, activities that finished themselves, and new notifications. It has to be called
 * over and over; Scenario's `pump` calls it on every tick. The stack and the last notification
 * list are the state shared between calls, and `close` tears the stack down at the end.
 */
package host

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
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
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The phone around the app: it starts the activities the app asks for (as the activity manager
 * would, one task), answers permission requests, delivers push messages, taps notifications, and
 * sets Wi-Fi, location, biometrics and preferences. Each change it sees is reported to [out].
 */
class PhoneHost(private val context: Context, private val out: (JSONObject) -> Unit) {

    /**
     * Ordered bottom to top, so the last controller is the foreground activity; only `start` adds
     * to it, and only `finish` and `close` remove from it.
     */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    /**
     * The list seen at the previous `settle`, so that only notifications new since then are
     * reported.
     */
    private var notificationsSeen = listOf<Notification>()

    init {
        // The phone's storage has room (Robolectric's file system reports no free blocks).
        org.robolectric.shadows.ShadowStatFs.registerStats(context.dataDir, 100_000, 100_000, 100_000)
    }

    /**
     * Null when no activity is open.
     */
    val top: Activity? get() = stack.lastOrNull()?.get()

    fun start(intent: Intent) {
        val name = intent.component?.className
        // An intent with no component, or for a class outside the app's package, is only reported
        // (by its action, else its class name) and never launched.
        if (name == null || !name.startsWith(context.packageName)) {
            out(JSONObject().put("intent", intent.action ?: name))
            return
        }
        // The topmost open instance of the same class, searched from the top down.
        val existing = stack.lastOrNull { it.get().javaClass.name == name }
        if (existing != null && reusesInstance(intent, existing.get())) {
            // Every activity above the reused one is finished, top first, and each is reported.
            while (stack.last() !== existing) finish(stack.last())
            // A standard activity cleared to with CLEAR_TOP alone is finished and made anew, as Android does.
            if (launchMode(existing.get()) == 0 && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP == 0) finish(existing) else {
                // The kept instance receives the intent and is resumed. For example, a singleTop
                // activity already on top gets newIntent rather than a second copy.
                existing.newIntent(intent).resume()
                out(JSONObject().put("activity", simple(name)).put("state", "newIntent"))
                return
            }
        } else stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent)
        // Pushed before `setup`, so `top` already returns the new activity while its creation
        // callbacks run; any activity it starts is queued for `settle`.
        stack.add(controller)
        out(JSONObject().put("activity", simple(name)).put("state", "started"))
        controller.setup()
    }

    /**
     * Read from the manifest entry; 0 is the standard mode.
     */
    private fun launchMode(activity: Activity) =
        context.packageManager.getActivityInfo(ComponentName(context, activity.javaClass), 0).launchMode

    /**
     * Reuse happens for any non-standard launch mode wherever the instance sits, for CLEAR_TOP, or
     * for SINGLE_TOP only when the instance is already on top.
     */
    private fun reusesInstance(intent: Intent, activity: Activity): Boolean {
        val mode = launchMode(activity)
        return mode != 0 || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 ||
            intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && stack.last().get() === activity
    }

    private fun finish(controller: ActivityController<out Activity>) {
        // Removed before teardown, so `stack.last()` no longer returns it while its callbacks run.
        stack.remove(controller)
        controller.pause().stop().destroy()
        out(JSONObject().put("activity", simple(controller.get().javaClass.name)).put("state", "finished"))
    }

    /** Starts what the app asked for and ends what it finished. */
    fun settle() {
        val app = shadowOf(context as android.app.Application)
        // Drains every queued intent, including intents queued by activities that `start` sets up
        // inside this loop.
        while (true) {
            val intent = app.nextStartedActivity ?: break
            start(intent)
        }
        // Activities that called finish() themselves since the last settle.
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isNotEmpty()) {
            val wasTop = stack.last()
            finished.forEach { finish(it) }
            // Only when the foreground activity was among the finished ones is the newly exposed
            // activity brought back to started and resumed.
            if (wasTop in finished) stack.lastOrNull()?.start()?.resume()
        }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // A notification posted under an id in use replaces the one shown, so new ones are told by identity.
        for (n in notifications.filter { n -> notificationsSeen.none { it === n } }) {
            out(JSONObject().put("notification", JSONObject()
                .put("channel", n.channelId)
                .put("title", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
                .put("text", n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())))
        }
        // Replaced every time, so a cancelled notification drops out and the same object posted
        // again would count as new.
        notificationsSeen = notifications
    }

    /** The process ends: every activity still open is destroyed, top first, unreported. */
    fun close() {
        // runCatching lets one failing teardown leave the others still torn down.
        for (controller in stack.reversed()) runCatching { controller.pause().stop().destroy() }
        stack.clear()
    }

    fun back() = top?.onBackPressed()

    fun focus(hasFocus: Boolean) = stack.lastOrNull()?.windowFocusChanged(hasFocus)

    fun configuration(night: Boolean) {
        val config = android.content.res.Configuration(context.resources.configuration)
        // Only the night bits of uiMode change; the other mode bits are kept. Only the top
        // activity receives the change.
        config.uiMode = (config.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (night) android.content.res.Configuration.UI_MODE_NIGHT_YES else android.content.res.Configuration.UI_MODE_NIGHT_NO
        stack.lastOrNull()?.configurationChange(config)
    }

    /** Answers the top activity's last permission request. */
    fun answerPermissions(grant: Boolean) {
        val activity = top ?: return
        val request = shadowOf(activity).lastRequestedPermission ?: return
        // Granted before the callback, so a permission check inside onRequestPermissionsResult
        // already passes. A denial does not revoke earlier grants.
        if (grant) shadowOf(context as android.app.Application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    fun grant(vararg permissions: String) = shadowOf(context as android.app.Application).grantPermissions(*permissions)

    /**
     * Each message goes to a freshly set-up service instance.
     */
    fun push(data: Map<String, String>) =
        Robolectric.setupService(CBDFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("host", data))

    fun newToken(token: String) = Robolectric.setupService(CBDFirebaseMessagingService::class.java).onNewToken(token)

    /** Taps the newest notification. */
    fun tapNotification() {
        // Sends the content intent of the last notification in the list, if there is one; an
        // activity it starts is launched by the next `settle`.
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()?.contentIntent?.send()
    }

    fun wifi(ssid: String?, connected: Boolean) {
        val wifi = context.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        // Android reports a known SSID wrapped in quotes and an unknown one as this placeholder.
        shadowOf(info).setSSID(if (ssid == null) "<unknown ssid>" else "\"$ssid\"")
        shadowOf(wifi).setConnectionInfo(info)
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // Type 1 is the Wi-Fi connection type, with subtype 0 and marked available.
        val network = ShadowNetworkInfo.newInstance(state, 1, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        context.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network))
    }

    fun location(latitude: Double, longitude: Double, enabled: Boolean, address: JSONObject? = null) {
        // Set before the fix is delivered, so a reverse lookup made on receiving it already gets
        // this address. Missing keys become empty strings.
        PhoneGeocoder.addresses = listOfNotNull(address?.let { a ->
            android.location.Address(java.util.Locale.getDefault()).apply {
                countryCode = a.optString("countryCode")
                countryName = a.optString("countryName")
                setAddressLine(0, a.optString("line"))
            }
        })
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(enabled)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).setProviderEnabled(provider, enabled)
            // Both providers get the same fix, stamped with the current time; when location is
            // disabled, no fix is sent.
            if (enabled) shadowOf(manager).simulateLocation(Location(provider).apply {
                this.latitude = latitude
                this.longitude = longitude
                time = System.currentTimeMillis()
            })
        }
    }

    /**
     * Wi-Fi on or off ("enabled"), and the active network's "address" ("a.b.c.d/prefix") with its
     * "gateway", and whether it is "wired" (Ethernet), as far as [spec] gives them.
     */
    fun network(spec: JSONObject) {
        if (spec.has("enabled")) context.getSystemService(WifiManager::class.java)!!.setWifiEnabled(spec.getBoolean("enabled"))
        val manager = context.getSystemService(android.net.ConnectivityManager::class.java)!!
        // Without an active network only "enabled" takes effect.
        val network = manager.activeNetwork ?: return
        if (spec.has("address")) shadowOf(manager).setLinkProperties(network, android.net.LinkProperties().apply {
            addLinkAddress(android.net.LinkAddress(spec.getString("address")))
            // A route with a null destination prefix is the default route through the gateway.
            if (spec.has("gateway")) addRoute(android.net.RouteInfo(null as android.net.IpPrefix?, java.net.InetAddress.getByName(spec.getString("gateway"))))
        })
        // The fresh capabilities replace the old ones and carry a single transport, Ethernet or
        // Wi-Fi.
        if (spec.has("wired")) shadowOf(manager).setNetworkCapabilities(network, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(if (spec.getBoolean("wired")) android.net.NetworkCapabilities.TRANSPORT_ETHERNET else android.net.NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    /** Whether the phone has enrolled biometrics and a screen lock. */
    fun security(biometrics: Boolean, screenLock: Boolean) {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(biometrics)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(screenLock)
    }

    /** The user answers the biometric prompt on screen. */
    fun biometric(success: Boolean) {
        // A failure is always reported as the user cancelling.
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
    }

    /** The store offers [versionCode] as an update (0: no update). */
    fun storeUpdate(versionCode: Int) =
        if (versionCode > 0) AppUpdateManagerFactory.setUpdateAvailable(versionCode) else AppUpdateManagerFactory.setUpdateNotAvailable()

    fun notificationsEnabled(enabled: Boolean) =
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(enabled)

    /** Presses the "positive", "negative" or "neutral" button of the dialog on screen. */
    fun pressDialogButton(which: String) {
        // With no dialog nothing happens; a name other than the three in the map makes `getValue`
        // throw.
        val dialog = ShadowDialog.getLatestDialog() ?: return
        val id = mapOf("positive" to DialogInterface.BUTTON_POSITIVE, "negative" to DialogInterface.BUTTON_NEGATIVE, "neutral" to DialogInterface.BUTTON_NEUTRAL).getValue(which)
        (dialog.javaClass.getMethod("getButton", Int::class.java).invoke(dialog, id) as android.widget.Button).performClick()
    }

    fun preference(file: String, key: String, value: Any?) {
        // `commit` writes at once, so the app reads the value at its next access.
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
        /**
         * For example, "com.beltaro.MainActivity" becomes "MainActivity".
         */
        fun simple(name: String) = name.substringAfterLast('.')

        /**
         * Every extra becomes a string: {"id": 5} puts "5", and a nested object puts its JSON
         * text.
         */
        fun bundle(json: JSONObject) = Bundle().apply { for (k in json.keys()) putString(k, json.get(k).toString()) }
    }
}
