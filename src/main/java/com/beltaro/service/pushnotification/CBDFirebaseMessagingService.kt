/*
 * Turns Firebase Cloud Messaging data messages into local notifications and hands refreshed
 * registration tokens to the app. onMessageReceived checks that the payload carries eventType and
 * deviceCount. showNotification then builds the body from a localized event template plus the
 * comma-joined hostnames parsed from the nodes JSON. It posts the result on a single channel with
 * a tap intent that opens PushNotificationActivity. Every payload entry is copied both into the
 * notification extras and into that intent, and onNewToken saves the token in preferences before
 * passing it to PushBridge.
 */
package com.beltaro.service.pushnotification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle

import androidx.core.app.NotificationCompat

import app.push.PushBridge
import app.util.AppPrefs
import com.beltaro.features.main.activity.PushNotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dravifen.CiscoLogger
import org.json.JSONObject
import res.Icons
import res.StringArrays

class CBDFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Incremented after each post so that successive notifications from this service instance get
     * distinct ids and don't replace one another.
     */
    private var notificationId = 0

    /**
     * Picks the template at the event's position in the string array, so the array's order must
     * match PushEventType's declaration order; for example "reachabilityOffline" gives index 1,
     * and textArray[1] is formatted with deviceCount. An unknown event type yields an empty
     * string.
     */
    private fun buildEventMessage(eventType: String, deviceCount: String): String {
        val textArray = applicationContext.resources.getStringArray(StringArrays.stringArrayEventTexts)
        val eventIndex: Int = PushEventType.indexOfEvent(eventType)
        var message = ""
        if (eventIndex >= 0) {
            val textTemplate = textArray[eventIndex]
            message =  String.format(textTemplate, deviceCount)
            CiscoLogger.logCore.logDebug(TAG, "getFormattedStringByKey $eventType $deviceCount $message")
        }
        return message
    }

    /**
     * Collects the hostname field of every value in the nodes object that is itself a JSON object,
     * in the order keys() yields them, and skips other values. For {"a":{"hostname":"sw1"},"n":2}
     * the result is ["sw1"]. Malformed JSON, or an object value without hostname, makes JSONObject
     * throw.
     */
    private fun parseHostnames(nodesJSONString: String): ArrayList<String> {
        val hostArray: ArrayList<String> = ArrayList<String>()
        val jsonObject = JSONObject(nodesJSONString)

        jsonObject.keys().forEach {
            if(jsonObject[it] is JSONObject) {
                hostArray.add(jsonObject.getJSONObject(it).getString("hostname"))
            }
        }

        return hostArray
    }

    private fun storeFcmToken(token: String) {
        AppPrefs.setFcmNewToken(applicationContext, token)
    }

    /**
     * Does nothing unless eventType and deviceCount are both present; domain becomes the title and
     * may be absent.
     */
    private fun showNotification(data: Map<String, String> ) {
        val eventType = data["eventType"]
        val deviceCount = data["deviceCount"]
        val domain = data["domain"]
        val nodes = data["nodes"]

        if ( eventType != null && deviceCount != null) {
            val bundleNotification = Bundle()
            for (entry in data) {
                CiscoLogger.logCore.logDebug( TAG, "sendLocalNotification entry ${entry.key} ${entry.value}")
                bundleNotification.putString(entry.key, entry.value)
            }

            // Stays null when the payload has no nodes, and orEmpty below then leaves only the
            // newline after the event text.
            var hostnames = nodes?.let {
                parseHostnames(nodes).joinToString(",")
            }
            CiscoLogger.logCore.logDebug( TAG, "sendLocalNotification hostnames=$hostnames")

            val notificationText = buildEventMessage(eventType, deviceCount) + "\n" + hostnames.orEmpty()
            val intent = Intent(this, PushNotificationActivity::class.java).apply {
                for (entry in data) {
                    this.putExtra(entry.key, entry.value)
                }
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // PendingIntents are matched on the intent's action and not on its extras, so a
                // random action gives each notification its own PendingIntent carrying its own
                // payload instead of reusing an earlier one.
                action = java.util.UUID.randomUUID().toString()
            }
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE,
            )
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(Icons.notificationIcon)
                .setContentTitle(domain)
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setExtras(bundleNotification)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Registered on every post; creating a channel that already exists does not reset its
            // importance, and the builder's CHANNEL_ID must match it for the notification to
            // appear on Android 8 and later.
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)

            val notification = notificationBuilder.build()
            notificationManager.notify(notificationId, notification)
            ++notificationId
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        CiscoLogger.logCore.logDebug(TAG, "From: ${remoteMessage.from}")

        if (remoteMessage.data.isNotEmpty()) {
            CiscoLogger.logCore.logDebug(TAG, "Message data payload: ${remoteMessage.data}")
        }

        val dataMap = remoteMessage.data

        val eventType = dataMap["eventType"]
        val deviceCount = dataMap["deviceCount"]
        CiscoLogger.logCore.logDebug(TAG, "CBD Message Data : ${dataMap} eventType=${eventType} deviceCount=${deviceCount}")

        val evType = dataMap["eventType"]
        val devCount = dataMap["deviceCount"]
        // Only payloads with both eventType and deviceCount produce a notification; all others are
        // just logged.
        if(evType != null && devCount != null) {
            showNotification(dataMap)
        }

    }

    /**
     * Stores the token in AppPrefs first and then hands it to PushBridge, with this service as the
     * context.
     */
    override fun onNewToken(token: String) {
        CiscoLogger.logCore.logDebug( TAG, "onNewToken Refreshed token: $token" )
        storeFcmToken(token)

        PushBridge.onNewToken(this, token)
    }

    companion object {
        private val TAG: String = CBDFirebaseMessagingService::class.java.simpleName
        /**
         * Shared by the notification builder and the channel registration, so every post lands on
         * the channel that was registered.
         */
        private const val CHANNEL_ID = "fcm_default_channel"
        private const val CHANNEL_NAME = "CBD Mobile Notification"
    }
}
