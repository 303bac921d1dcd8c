package app.cache

/**
 * A class to indicate the type of cache stored in the database
 */
public enum class CacheType {
    /**
     * Stored by name in the type field, which deleteDatabaseCachesByType filters on.
     */
    ApiCache,
    PageCache,
    ClientCache
}
