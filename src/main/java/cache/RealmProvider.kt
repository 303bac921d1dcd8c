package cache

import app.cache.CacheValueHolder

/**
 * A small in-memory LRU cache of values by key (it does not use Realm). Holding more than maxSize
 * entries drops the least recently used one. Each value is kept in a [CacheValueHolder] with the
 * time it was put and the cache's tag.
 */
class RealmProvider(private val tag: String, private val maxSize: Int) {

    private val entries = object : LinkedHashMap<String, CacheValueHolder>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheValueHolder>?): Boolean {
            return size > maxSize
        }
    }

    @Synchronized
    fun put(key: String, value: Any) {
        entries[key] = CacheValueHolder().also {
            it.value = value
            it.timestamp = System.currentTimeMillis()
            it.tag = tag
        }
    }

    /**
     * The holder stored for the key, or null; a hit counts as a use.
     */
    @Synchronized
    fun get(key: String): CacheValueHolder? = entries[key]
}
