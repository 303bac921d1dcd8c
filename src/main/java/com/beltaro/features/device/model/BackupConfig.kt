/*
 * Stores a backup record (device, site, note, file name, creation time) in Realm. Its Builder
 * fills it from a JS ReadableMap, and toJsObjectMap sends it back.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class BackupConfig: RealmObject(), JsObjectable {
    /**
     * Each new instance gets a random UUID, and the Builder never sets id.
     */
    @PrimaryKey var id: String = UUID.randomUUID().toString()
    var deviceId: String = ""
    var siteId: String = ""
    var note: String = ""
    var createdDate: Date = Date()
    var fileName: String = ""

    override fun toJsObjectMap(): ReadableMap = Arguments.createMap().also {
        it.putString("id", id)
        it.putString("deviceId", deviceId)
        it.putString("siteId", siteId)
        it.putString("note", note)
        it.putString("fileName", fileName)
        // Sent as epoch milliseconds in a string, for example 1500 ms becomes "1500", which is the
        // form buildFromReadableMap parses back.
        it.putString("createdDate", createdDate.time.toString())
    }

    class Builder {
        private var config = BackupConfig()

        fun build(): BackupConfig = config

        fun buildFromReadableMap(map: ReadableMap): Builder {
            config.siteId = map.getString("siteId") ?: ""
            config.deviceId = map.getString("deviceId") ?: ""
            config.note = map.getString("note") ?: ""

            if (map.hasKey("createdDate")) {
                val createdDate = map.getString("createdDate")
                // If the key is present, it must hold a numeric string; a null value or
                // non-numeric text throws here.
                this.config.createdDate = Date(createdDate!!.toLong())
            } else {
                this.config.createdDate = Date()
            }
            config.fileName = map.getString("fileName") ?: ""

            return this
        }
    }
}
