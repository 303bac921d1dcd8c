package app.cache

import app.database2.RealmRepository
import app.result.Result
import com.beltaro.service.cache.Cache
import com.dravifen.CiscoLogger as Logger
import java.util.Date

/**
 * Class structure of Cache Manager follows singleton pattern. This class will be used as centralized point of storage for all cached data
 */

open class CacheManager @JvmOverloads constructor (
    // If not defined defaults to 50 entries
    maxCacheSize: Int = 50
){
    /**
     * Two level LRU (Least Recently Used) cache. Two doubly linked lists are used to provide the LRU cache implementation. The cache doesn't support thread-safe operations.
     */
    private val cacheStore = TieredCache<Cache>(
        maxCacheSize,
        lowHitLinkedListHead = CacheNode(key = "head", value = Cache()),
        lowHitLinkedListTail = CacheNode(key = "tail", value = Cache()),
        highHitLinkedListHead = CacheNode(key = "head", value = Cache()),
        highHitLinkedListTail = CacheNode(key = "tail", value = Cache())
    )
    /**
     * Fetched on first use, so creating the default instance at class load does not touch the
     * repository.
     */
    val database by lazy {
        RealmRepository.getInstance()
    }
/**
Save the cache data to database
 */
open fun saveCacheToDatabase(cacheData: Cache) {
    // Failures are logged and swallowed; the in-memory entry stays in place either way.
    try {
        database.upsertObject(cacheData) { }
    } catch (e: Exception) {
        Logger.logCore.logError(
            CacheManager::class.java.simpleName,
            "error:" + e.localizedMessage
        )
    }
}

/**
Delete cache data from database
 */
open fun deleteCacheFromDatabase(cacheData: Cache) {
    try {
    cacheData?.let {
            // The record comes detached from the database, so it is deleted by its key.
            database.deleteFirst(Cache::class.java, hashMapOf<String, Any>("key" to cacheData.key), null)
        }
    } catch (e: Exception) {
        Logger.logCore.logError(
            CacheManager::class.java.simpleName,
            "error:" + e.localizedMessage
        )
    }
}

/**
Delete cache data from database
@param primaryKey [String] key type to use to delete the object. Default value is macAddress
@param value [String] value corresponding to key to be used in querying the database
@see [Cache]
 */
private fun deleteDatabaseCacheByKey(
    primaryKey: String = "macAddress", value: String,
) {
    // Looks the record up by the given field (macAddress unless set) and deletes the first match;
    // lookup failures are only logged.
    getDatabaseCache(primaryKey,  value, cacheCompletion = { result: Result<Cache, Exception> ->
        when (result) {
            is Result.Success -> {
                val cache = result.successValue
                cache?.let {
                    deleteCacheFromDatabase(it)
                }
            }
            is Result.Failure -> {
                Logger.logCore.logError(
                    CacheManager::class.java.simpleName,
                    "error:" + result.failureError.localizedMessage
                )
            }
        }
    })
}
/**
Delete caches data from database
@param cacheType [CacheType] when assigned removes the data of that particular cacheType
 */
open fun deleteDatabaseCachesByType(cacheType: CacheType?) {
    // With no type the query map is null; otherwise records are matched on the enum name stored in
    // type.
    val query = cacheType?.let {
        hashMapOf<String, Any>(
            "type" to it.name
        )
    }
    try {
        database.getObjects(
            clazz = Cache::class.java,
            filter = query,
        ) { result: Result<List<Cache>, Exception> ->
            when (result) {
                is Result.Success -> {
                    // Every returned record is deleted.
                    result.successValue.forEach { deleteCacheFromDatabase(it) }
                }
                is Result.Failure -> {
                    Logger.logCore.logError(
                        CacheManager::class.java.simpleName,
                        "error:" + result.failureError.localizedMessage
                    )
                }
            }
        }
    }catch (e: Exception) {
        Logger.logCore.logError(
            CacheManager::class.java.simpleName,
            "error:" + e.localizedMessage
        )
    }
}

/**
Delete all caches data from cache manager
@param cacheType [CacheType] when assigned removes the data of that particular cacheType
@param removeDatabaseData A [Boolean] to specify whether the database records should be removed as well. Default value is true
 */
fun clearAllCache(cacheType: CacheType? = null, removeDatabaseData: Boolean = true) {
    // With a type, only matching entries leave memory; without one, the whole index is dropped.
    if (cacheType !== null) {
        val entries = cacheStore.entries();
        while (entries.hasNext()) {
            val entry = entries.next();
            if (entry.value.value.cacheType == cacheType) {
                cacheStore.removeNode(entry.value);
                // Removal goes through the iterator so the index can shrink while it is being
                // walked.
                entries.remove();
            }
        }
    } else {
        cacheStore.clear();
    }
    // Database removal follows the in-memory removal and reuses the same type filter.
    if (removeDatabaseData) {
        deleteDatabaseCachesByType(cacheType)
    }
}

/**
To add or update cache data into the store
@param key [String] Unique identifier to query data updated
@param data [String] value to cache
@param cacheType [CacheType] type of the cached data
@param storeInDatabase A [Boolean] to specify whether the cache record should be stored on the database. Default value is true
 */
fun addOrUpdateCacheData(
    key: String,
    data: String,
    cacheType: CacheType,
    storeInDatabase: Boolean = true
) {
    val cache: Cache = Cache()
    cache.key = key
    cache.value = data
    cache.cacheType = cacheType
    // Milliseconds since the epoch.
    cache.lastUpdateTime = (Date()).time
    // For an existing key only the stored value is replaced; its list position and hit count stay.
    // A new key can be dropped when the low hit list has no capacity.
    cacheStore.put(key, cache);
    // If cache storage in db is allowed, save it to the database
    if (storeInDatabase) {
            // Saved to the database even when the in-memory store declined the entry.
            this@CacheManager.saveCacheToDatabase(cache)
    }
}

/**
 * fun to get cache value for the associated key from in memory cache held by this class. If missed, query the db.
 *
 * @param key [String] to query the cached data
 * @param queryDatabase Optional [Boolean] flag stating if the database should be queried in case of cache miss. Default value is true.
 * @param cacheCompletion callback invoked with the result
 */
fun getCacheData(
    key: String,
    queryDatabase: Boolean = true,
    cacheCompletion: ((Result<Cache, Exception>) -> Unit)?
) {
    // A lookup counts as a hit and may promote the entry, even when no completion is given.
    var cache: Cache? = cacheStore.get(key);
    // Without a completion nothing is reported and the database is never queried.
    if (cacheCompletion != null) {
        if (cache !== null) {
            cacheCompletion(Result.factory.success(cache))
        } else if (queryDatabase) {
            // On a miss the key is matched against macAddress in the database; the result is not
            // put back into memory.
            getDatabaseCache( value = key, cacheCompletion = cacheCompletion)
        } else {
            // A miss with the database lookup disabled reports CacheNotFoundError.
            cacheCompletion(Result.factory.failure(CacheNotFoundError("cache not found")))
        }
    }
}

/**
Gets single cache data from database, the first item matching the provided query
@param primaryKey optional [String] key type to use to get the object. Default value is macAddress
@param value [String] value corresponding to key to be used in querying the database
@param cacheCompletion callback invoked with the result
 */
open fun getDatabaseCache(
    primaryKey: String = "macAddress",
    value: String,
    cacheCompletion: ((Result<Cache, Exception>) -> Unit)?
) {
    try {
        database.getObjects(
            clazz = Cache::class.java,
            filter = hashMapOf(primaryKey to value),
        ) { result: Result<List<Cache>, Exception> ->
            if (cacheCompletion != null) {
                when (result) {
                    is Result.Success -> {
                        // Only the first matching record is reported.
                        val first = result.successValue.firstOrNull()
                        if (first != null) {
                            cacheCompletion(Result.factory.success(first))
                        } else {
                            cacheCompletion(Result.factory.failure(CacheNotFoundError("cache not found")))
                        }
                    }
                    is Result.Failure -> {
                        cacheCompletion(Result.factory.failure(result.failureError))
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Errors thrown while starting the query are logged, not passed to the completion.
        Logger.logCore.logError(
            CacheManager::class.java.simpleName,
            "error:" + e.localizedMessage
        )
    }
}

/**
Remove cache data from the in-memory cache and optionally from the database
@param key [String] key of the cached data
@param removeDatabaseData A [Boolean] to specify whether the database record should be removed as well. Default value is true
 */
 fun removeCacheData(
    key: String,
    removeDatabaseData: Boolean = true,
) {
    cacheStore.remove(key)
    if (removeDatabaseData) {
            // Database deletion matches the key against macAddress, as getCacheData does on a
            // miss.
            deleteDatabaseCacheByKey(value = key)
    }
}

    /**
     * Companion object of class CacheManager.
     *
     * This is where the public "getter" of the default instance is defined.
     */
    companion object {

        /**
         *  Default instance of CacheManager
         */
        private var defaultInstance: CacheManager = CacheManager()

        /**
         * Gets the current default instance of CacheManager.
         *
         */
        fun getInstance(): CacheManager {
            // Shared instance built with the default 50 entries; instances made through the public
            // constructor keep their own memory store.
            return defaultInstance
        }
    }
}
