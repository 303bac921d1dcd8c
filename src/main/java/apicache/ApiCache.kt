package apicache

import app.cache.CacheManager
import app.cache.CacheType
import app.result.Result
import com.beltaro.service.cache.Cache

/**
 * Caches device API responses by device MAC address, API path and filter, in memory and in the
 * database (through [CacheManager], as [CacheType.ApiCache] entries).
 */
class ApiCache private constructor() {

    companion object {
        val instance: ApiCache by lazy { ApiCache() }
    }

    private val cacheManager: CacheManager
        get() = CacheManager.getInstance()

    private fun cacheKey(macAddress: String, path: String, filter: String?): String =
        "$macAddress|$path|${filter ?: ""}"

    /**
     * Reports the cached response; on a memory miss the stored database entry is read. A miss in
     * both fails.
     */
    fun getAPICache(
        macAddress: String,
        path: String,
        filter: String?,
        completion: (Result<Cache, Exception>) -> Unit
    ) {
        val key = cacheKey(macAddress, path, filter)
        var memoryResult: Result<Cache, Exception>? = null
        synchronized(cacheManager) {
            cacheManager.getCacheData(key, queryDatabase = false) { memoryResult = it }
        }
        val found = memoryResult
        if (found is Result.Success) {
            completion(found)
        } else {
            cacheManager.getDatabaseCache(primaryKey = "key", value = key, cacheCompletion = completion)
        }
    }

    /**
     * Stores the response in memory and in the database, replacing an older one for the same key.
     */
    fun saveOrUpdateAPICache(macAddress: String, path: String, value: String, filter: String? = null) {
        val key = cacheKey(macAddress, path, filter)
        synchronized(cacheManager) {
            cacheManager.addOrUpdateCacheData(key, value, CacheType.ApiCache)
        }
    }
}
