/*
 * Relays a notification tap: it forwards the tap's extras to MainActivity if that is alive, or to
 * StartupActivity otherwise, then finishes itself.
 */
package com.beltaro.features.main.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.beltaro.features.common.StartupActivity
import com.dravifen.CiscoLogger as Logger

class PushNotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        Logger.logCore.logDebug(PushNotificationActivity::class.java.simpleName, "onCreate isMainActivityAlive=${MainActivity.isAlive}")
        val cls = if (MainActivity.isAlive) MainActivity::class.java else StartupActivity::class.java
        val activity = Intent(this, cls)
        activity.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (extras != null) {
            activity.putExtras(extras)
        }
        // Stored statically as well, because SINGLE_TOP can reuse a running MainActivity whose
        // getIntent() still returns its old intent.
        MainActivity.setPendingExtras(extras)
        startActivity(activity, extras)
        finish()
    }
}
