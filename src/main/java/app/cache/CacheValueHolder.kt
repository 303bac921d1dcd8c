package app.cache

/**
 * value is lateinit: reading it before assignment throws UninitializedPropertyAccessException.
 */
class CacheValueHolder() {
    /**
     * cache storage holds cached data
     */
    lateinit var value: Any

    /**
     * Time stamp of Cached value.
     */
    var timestamp = 0L

    /**
     * Tag of cached value.
     */
    var tag = ""
}
