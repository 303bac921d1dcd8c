/*
 * Passes push notification data and FCM token changes from native code to the React Native side as
 * device events, and stores one notification preference flag. Each public entry point builds a
 * WritableMap and hands the emit to ReactCisco.runWhenReady. emitEvent looks up the current React
 * context only when that block runs. If the context or its event emitter is null at that moment,
 * the event is dropped after a debug log.
 */
package app.push

import android.content.Context
import android.os.Bundle
import app.util.AppPrefs
import com.beltaro.MainApplication
import com.beltaro.common.react.ReactCisco
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dravifen.CiscoLogger
import storage.prefs.StorageUtils as PrefsStore

class PushBridge {

    companion object {

        /**
         * react native 에서 푸시메시지를 수신해서 처리가 가능할 때 처리 응답
         */
        private fun postUserInfo(userInfo: Map<String, String>) {
            // Each entry is logged and copied as a string value into the event payload.
            val params = Arguments.createMap()
            for (entry in userInfo) {
                CiscoLogger.logCore.logDebug(
                    Companion::class.java.simpleName,
                    "key=" + entry.key + " value=" + entry.value
                )
                params.putString(entry.key, entry.value)
            }
            ReactCisco.runWhenReady { emitEvent("onNewPushNotificationArrived", params) }
        }

        private fun emitEvent(eventName: String, params: WritableMap) {
            CiscoLogger.logCore.logDebug(
                Companion::class.java.simpleName,
                "send event to js eventName=$eventName params=$params"
            )
            // This is read at emit time, and a null context leaves the emitter null, so the event
            // is silently lost.
            val reactContext = MainApplication.instance.reactContext
            CiscoLogger.logCore.logDebug(
                Companion::class.java.simpleName,
                "currentReactContext=$reactContext"
            )
            val jsEmitter = reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            CiscoLogger.logCore.logDebug(
                Companion::class.java.simpleName,
                "jsEmitter is null=" + (jsEmitter == null)
            )
            jsEmitter?.emit(eventName, params)
        }

        /**
         * 토큰 리프레시가 발생 했을 때 새 토큰과 이전 토큰을 JS 로 전달한다.
         */
        fun onNewToken(context: Context, newToken: String) {

            // 이전 토큰값
            val oldToken: String? = AppPrefs.getFcmOldToken(context)

            val params = Arguments.createMap()
            params.putString("newToken", newToken)
            // oldToken may be null when none is stored, which reaches JS as a null field; the new
            // token is not saved here.
            params.putString("oldToken", oldToken)
            ReactCisco.runWhenReady { emitEvent("onNewFCMToken", params) }
        }

        fun setEnableNotificationLater(context: Context) {
            // Only ever set to true; nothing in this class clears it.
            PrefsStore(context).put("userEnableNotificationLater", true)
        }

        fun isEnableNotificationLater(context: Context): Boolean {
            // A missing key and a value that is not a Boolean both read as false.
            return PrefsStore(context).get(
                "userEnableNotificationLater",
                false
            ) as? Boolean ?: false
        }

        /**
         * react native 에서 푸시메시지를 수신해서 처리가 가능할 때 처리 응답
         */
        fun postNotificationBundle(bundle: Bundle) {
            // getString also returns null when lastUpdated holds a non-string value, so such
            // bundles are skipped as well.
            val lastUpdated = bundle.getString("lastUpdated")
            CiscoLogger.logCore.logDebug(
                Companion::class.java.simpleName,
                "postNotificationBundleToJS lastUpdated=$lastUpdated"
            )

            // lastUpdated 가 있는 번들만 문자열 값을 모아 JS 로 전달한다.
            if (lastUpdated != null) {
                CiscoLogger.logCore.logDebug(
                    Companion::class.java.simpleName,
                    "postNotificationBundleToJS $bundle"
                )
                val userInfo: MutableMap<String, String> = HashMap()
                val keys = bundle.keySet()
                for (key in keys) {
                    val o = bundle[key]
                    // Only String values are kept, so numbers, booleans or nested bundles in the
                    // notification are left out of the JS payload.
                    if (o is String) {
                        userInfo[key!!] = o
                    }
                }
                postUserInfo(userInfo)
            }
        }
    }
}
