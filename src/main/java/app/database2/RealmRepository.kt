/*
 * Wraps Realm reads and writes behind one lazily created shared RealmRepository. Each public
 * method opens its own Realm through RealmManager.provider. Writes run between beginTransaction
 * and commitTransaction and are cancelled on failure, and the Realm is closed when use ends. Query
 * methods turn a HashMap of field names and values into equality filters through applyFilters.
 * Results leave as detached copies from copyFromRealm. They are handed to a completion callback as
 * a Result success or failure, or, for deleteAll and getObjectsSync, returned or thrown directly.
 */
package app.database2

import app.database.deleteRealmObject
import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import java.util.HashMap

class RealmRepository {

    companion object {
        /**
         * Fixed at 9 here and exposed only through getSchemaVersion.
         */
        private var schemaVersion: Long = 9
        /**
         * Kotlin's default lazy is synchronized, so the first getInstance call creates the single
         * repository and later calls reuse it.
         */
        private val instance = lazy { RealmRepository() }

        fun getInstance(): RealmRepository = instance.value
        fun getSchemaVersion(): Long = schemaVersion
    }



    /**
     * Adds one equalTo condition per entry, and Realm joins them with AND. Only String and Boolean
     * values are used: other types are skipped silently, and a null map adds nothing. For example,
     * {"name": "a", "active": true, "count": 3} matches name == "a" and active == true and ignores
     * count.
     */
    private fun <T : RealmModel> applyFilters(query: RealmQuery<T>, filter: HashMap<String, Any>?) {
        filter?.forEach { (key, value) ->
            when (value) {
                is String -> query.equalTo(key, value)
                is Boolean -> query.equalTo(key, value)
            }
        }
    }

    fun <T : RealmModel> deleteAll(clazz: Class<T>) {
        // Unlike the callback methods, this rethrows failures to the caller after the rollback,
        // and use closes the Realm either way.
        RealmManager.provider.openRealm().use { realm ->
            try {
                realm.beginTransaction()
                realm.delete(clazz)
                realm.commitTransaction()
            } catch (err: Exception) {
                // realm.cancelTransaction() runs only when realm.isInTransaction() holds, so the catch can be reached after
                // realm.commitTransaction() without calling cancelTransaction() again.
                if (realm.isInTransaction())
                    realm.cancelTransaction()

                throw err
            }
        }
    }


    /**
     * With a null completion, both the saved copy and any error are dropped. copyToRealm only
     * inserts, so an object whose primary key already exists makes it throw, and that is reported
     * as a failure; upsertObject updates instead.
     */
    fun <T : RealmModel> saveObject(obj: T, completion: ((Result<T, Exception>) -> Unit)? = null) {
        RealmManager.provider.openRealm().use { realm ->

            try {
                realm.beginTransaction()
                // The managed object returned here becomes unusable once use closes the Realm,
                // which is why a detached copy is taken before it is handed to completion.
                val savedObject = realm.copyToRealm(obj)
                realm.commitTransaction()

                // This runs after realm.commitTransaction(). If it throws, the catch still reports a failure,
                // guarded by realm.isInTransaction().
                val result = realm.copyFromRealm(savedObject)
                completion?.invoke(Result.factory.success(result))
            } catch (err: Exception) {

                if (realm.isInTransaction())
                    realm.cancelTransaction()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    /**
     * The whole list is copied in one transaction, so a failure on any element rolls back every
     * insert from this call.
     */
    fun <T : RealmModel> saveObjects(
        objList: List<T>, completion: ((Result<List<T>, Exception>) -> Unit)? = null
    ) {
        RealmManager.provider.openRealm().use { realm ->

            try {
                realm.beginTransaction()
                val savedObjects = realm.copyToRealm(objList)
                realm.commitTransaction()

                val result = realm.copyFromRealm(savedObjects)
                completion?.invoke(Result.factory.success(result))
            } catch (err: Exception) {

                if (realm.isInTransaction())
                    realm.cancelTransaction()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    fun <T : RealmModel> upsertObject(obj: T, completion: ((Result<T, Exception>) -> Unit)? = null) {
        RealmManager.provider.openRealm().use { realm ->

            try {
                realm.beginTransaction()
                // Inserts when no stored object shares the primary key, otherwise overwrites the
                // stored object with obj's fields.
                val upsertDone = realm.copyToRealmOrUpdate(obj)
                realm.commitTransaction()

                val result = realm.copyFromRealm(upsertDone)
                completion?.invoke(Result.factory.success(result))
            } catch (err: Exception) {

                if (realm.isInTransaction())
                    realm.cancelTransaction()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    fun <T : RealmModel> deleteFirst(
        type: Class<T>, queryParams: HashMap<String, Any>, completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        RealmManager.provider.openRealm().use { realm ->

            try {
                // The transaction starts before the query so that the lookup and the deletion
                // happen inside the same write.
                realm.beginTransaction()

                val query = realm.where(type)!!
                applyFilters(query, queryParams)

                val responseObj = query.findFirst()
                // Only the first match is removed. An empty match rolls back the unused
                // transaction and reports DatabaseRecordNotFound rather than success(false).
                if (responseObj != null) {

                    responseObj.deleteRealmObject()
                    realm.commitTransaction()
                    completion?.invoke(Result.factory.success(true))
                } else {
                    realm.cancelTransaction()

                    completion?.invoke(Result.factory.failure(DatabaseError.DatabaseRecordNotFound.exception))
                }
            } catch (err: Exception) {

                if (realm.isInTransaction())
                    realm.cancelTransaction()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    /**
     * Despite its name, deletes every object that matches queryParams.
     */
    fun <T : RealmModel> checkExists(
        type: Class<T>,
        queryParams: HashMap<String, Any>,
        completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        // Follows the same begin, query, delete and commit order as deleteFirst.
        RealmManager.provider.openRealm().use { realm ->

            try {
                realm.beginTransaction()

                // Apply filters
                val query = realm.where(type)!!
                applyFilters(query, queryParams)

                val responseResults = query.findAll()
                // The not-found failure is reported only when findAll() returns null. Otherwise the
                // reported value is what deleteAllFromRealm() yields: false when nothing matched.
                if (responseResults != null) {

                    val responseObj = responseResults.deleteAllFromRealm()
                    realm.commitTransaction()
                    completion?.invoke(Result.factory.success(responseObj))
                } else {

                    realm.cancelTransaction()
                    completion?.invoke(Result.factory.failure(DatabaseError.DatabaseRecordNotFound.exception))
                }
            } catch (err: Exception) {

                if (realm.isInTransaction())
                    realm.cancelTransaction()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    /**
     * No realm.beginTransaction() or realm.commitTransaction() is called here, so the catch reports the error without cleanup.
     */
    fun <T : RealmModel> getObjects(
        clazz: Class<T>,
        filter: HashMap<String, Any>?,
        pageSize: Int = 0,
        completion: (Result<List<T>, Exception>) -> Unit
    ) {
        // completion is required here and runs synchronously, before use closes the Realm.
        RealmManager.provider.openRealm().use { realm ->
            try {
                val query = realm.where(clazz)!!
                applyFilters(query, filter)

                // Only 0 skips limit(). Any other value, negative included, is passed to it (limit throws for a value below 1).
                val realmResults = if (pageSize != 0) {
                    query.limit(pageSize.toLong()).findAll()
                } else {
                    query.findAll()
                }

                // Detaches the results so that the list stays readable after use closes the Realm.
                val realmList = realm.copyFromRealm(realmResults)
                completion(Result.factory.success(realmList))
            } catch (err: Exception) {
                completion(Result.factory.failure(err))
            }
        }
    }

    /**
     * Blocking counterpart of getObjects with the same filter and pageSize handling: pageSize 20
     * returns at most 20 matches, and 0 returns all of them.
     */
    fun <T : RealmModel> getObjectsSync(
        clazz: Class<T>, filter: HashMap<String, Any>?, pageSize: Int = 0
    ): MutableList<T> {

        // Exceptions propagate to the caller. A null from realm.copyFromRealm throws NullPointerException.
        return RealmManager.provider.openRealm().use { realm ->

            val query = realm.where(clazz)!!

            applyFilters(query, filter)

            val realmResults = if (pageSize != 0) {
                query.limit(pageSize.toLong()).findAll()
            } else {
                query.findAll()
            }

            realm.copyFromRealm(realmResults)!!
        }
    }

    /**
     * Applies update to the first match only, passing it the managed object and the open Realm so
     * that its changes are written in the same transaction. Later matches stay unchanged.
     */
    fun <T : RealmModel> updateFirst(
        type: Class<T>,
        filter: HashMap<String, Any>,
        update: (updateType: T, realm: Realm) -> Unit,
        completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        RealmManager.provider.openRealm().use { realm ->

            try {
                realm.beginTransaction()

                val query = realm.where(type)!!
                applyFilters(query, filter)

                val responseObj = query.findFirst()
                if (responseObj != null) {

                    // The callback runs before realm.commitTransaction(). Anything it throws is caught below and
                    // reported as a failure.
                    update(responseObj, realm)
                    realm.commitTransaction()
                    completion?.invoke(Result.factory.success(true))
                } else {
                    // With no match, update is never called, the transaction is rolled back, and
                    // DatabaseRecordNotFound is reported.
                    realm.cancelTransaction()

                    completion?.invoke(Result.factory.failure(DatabaseError.DatabaseRecordNotFound.exception))
                }
            } catch (err: Exception) {

                if (realm.isInTransaction())
                    realm.cancelTransaction()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

}
