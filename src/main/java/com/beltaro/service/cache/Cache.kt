/*
 * Realm record storing a string value under a primary key, tagged with a kind.
 */
package com.beltaro.service.cache

import app.cache.CacheType
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Cache : RealmObject() {
    @PrimaryKey var key: String = ""
    var value: String = ""
    var type: String = "ApiCache"
    var macAddress: String = ""
    var lastUpdateTime: Long = 0

    /**
     * valueOf throws if type holds a name the enum lacks.
     */
    var cacheType: CacheType
        get() = CacheType.valueOf(this.type)
        set(value) {
            type = value.name
        }
}
