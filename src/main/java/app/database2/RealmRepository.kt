package app.database2

import app.database.deleteRealmObject
import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import io.realm.P_2
import io.realm.RealmQuery
import io.realm.c0_2
import java.util.HashMap

/**
 * Shared through getInstance, but every method opens its own realm from RealmManager.provider and
 * closes it through use, even when an exception is thrown.
 */
class RealmRepository {

    companion object {
        /**
         * Starts at 9 and is only read through getSchemaVersion.
         */
        private var schemaVersion: Long = 9
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls to getInstance still
         * get one shared instance.
         */
        private val instance = lazy { RealmRepository() }

        fun getInstance(): RealmRepository = instance.value
        fun getSchemaVersion(): Long = schemaVersion
    }



    /**
     * A null filter leaves the query unchanged. Only String and Boolean values are applied;
     * entries of any other type are skipped without error. HashMap gives no fixed order in which
     * entries are applied.
     */
    private fun <T : c0_2> applyFilters(query: RealmQuery<T>, filter: HashMap<String, Any>?) {
        filter?.forEach { (key, value) ->
            when (value) {
                is String -> query.e(key, value)
                is Boolean -> query.d(key, value)
            }
        }
    }

    /**
     * Unlike the other writers, this one rethrows the error to the caller after the cleanup step
     * instead of reporting it.
     */
    fun <T : c0_2> deleteAll(clazz: Class<T>) {
        RealmManager.provider.getRealm().use { realm ->
            try {
                realm.a()
                realm.m0(clazz)
                realm.f()
            } catch (err: Exception) {
                // realm.b() runs only when realm.u() holds, so the catch can be reached after
                // realm.f() without calling b() again.
                if (realm.u())
                    realm.b()

                throw err
            }
        }
    }


    /**
     * With a null completion, both success and failure go unreported.
     */
    fun <T : c0_2> saveObject(obj: T, completion: ((Result<T, Exception>) -> Unit)? = null) {
        RealmManager.provider.getRealm().use { realm ->

            try {
                realm.a()
                val savedObject = realm.S(obj)
                realm.f()

                // This runs after realm.f(). If it throws, the catch still reports a failure,
                // guarded by realm.u().
                val result = realm.K(savedObject)
                completion?.invoke(Result.factory.success(result))
            } catch (err: Exception) {

                if (realm.u())
                    realm.b()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    fun <T : c0_2> saveObjects(
        objList: List<T>, completion: ((Result<List<T>, Exception>) -> Unit)? = null
    ) {
        RealmManager.provider.getRealm().use { realm ->

            try {
                realm.a()
                val savedObjects = realm.W(objList)
                realm.f()

                val result = realm.M(savedObjects)
                completion?.invoke(Result.factory.success(result))
            } catch (err: Exception) {

                if (realm.u())
                    realm.b()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    fun <T : c0_2> upsertObject(obj: T, completion: ((Result<T, Exception>) -> Unit)? = null) {
        RealmManager.provider.getRealm().use { realm ->

            try {
                realm.a()
                val upsertDone = realm.U(obj)
                realm.f()

                val result = realm.K(upsertDone)
                completion?.invoke(Result.factory.success(result))
            } catch (err: Exception) {

                if (realm.u())
                    realm.b()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    /**
     * Empty queryParams apply no filter, so the first object of the type is deleted.
     */
    fun <T : c0_2> deleteFirst(
        type: Class<T>, queryParams: HashMap<String, Any>, completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        RealmManager.provider.getRealm().use { realm ->

            try {
                realm.a()

                val query = realm.F0(type)!!
                applyFilters(query, queryParams)

                val responseObj = query.h()
                if (responseObj != null) {

                    (responseObj as c0_2).deleteRealmObject()
                    realm.f()
                    completion?.invoke(Result.factory.success(true))
                } else {
                    // A missing match is reported as DatabaseRecordNotFound, never as
                    // success(false).
                    realm.b()

                    completion?.invoke(Result.factory.failure(DatabaseError.DatabaseRecordNotFound.exception))
                }
            } catch (err: Exception) {

                if (realm.u())
                    realm.b()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    fun <T : c0_2> checkExists(
        type: Class<T>,
        queryParams: HashMap<String, Any>,
        completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        RealmManager.provider.getRealm().use { realm ->

            try {
                realm.a()

                // Apply filters
                val query = realm.F0(type)!!
                applyFilters(query, queryParams)

                val responseResults = query.g()
                // The not-found failure is reported only when g() returns null. Otherwise the
                // reported value is whatever h() yields on the results.
                if (responseResults != null) {

                    val responseObj = responseResults.h()
                    realm.f()
                    completion?.invoke(Result.factory.success(responseObj))
                } else {

                    realm.b()
                    completion?.invoke(Result.factory.failure(DatabaseError.DatabaseRecordNotFound.exception))
                }
            } catch (err: Exception) {

                if (realm.u())
                    realm.b()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

    /**
     * No realm.a() or realm.f() is called here, so the catch reports the error without cleanup.
     */
    fun <T : c0_2> getObjects(
        clazz: Class<T>,
        filter: HashMap<String, Any>?,
        pageSize: Int = 0,
        completion: (Result<List<T>, Exception>) -> Unit
    ) {
        RealmManager.provider.getRealm().use { realm ->
            try {
                val query = realm.F0(clazz)!!
                applyFilters(query, filter)

                // Only 0 skips m(). Any other value, negative included, is passed to it.
                val realmResults = if (pageSize != 0) {
                    query.m(pageSize).g()
                } else {
                    query.g()
                }

                val realmList = realm.M(realmResults)
                completion(Result.factory.success(realmList))
            } catch (err: Exception) {
                completion(Result.factory.failure(err))
            }
        }
    }

    fun <T : c0_2> getObjectsSync(
        clazz: Class<T>, filter: HashMap<String, Any>?, pageSize: Int = 0
    ): MutableList<T> {

        // Exceptions propagate to the caller. A null from realm.M throws NullPointerException.
        return RealmManager.provider.getRealm().use { realm ->

            val query = realm.F0(clazz)!!

            applyFilters(query, filter)

            val realmResults = if (pageSize != 0) {
                query.m(pageSize).g()
            } else {
                query.g()
            }

            realm.M(realmResults)!!
        }
    }

    fun <T : c0_2> updateFirst(
        type: Class<T>,
        filter: HashMap<String, Any>,
        update: (updateType: T, realm: P_2) -> Unit,
        completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        RealmManager.provider.getRealm().use { realm ->

            try {
                realm.a()

                val query = realm.F0(type)!!
                applyFilters(query, filter)

                val responseObj = query.h()
                if (responseObj != null) {

                    // The callback runs before realm.f(). Anything it throws is caught below and
                    // reported as a failure.
                    update(responseObj, realm)
                    realm.f()
                    completion?.invoke(Result.factory.success(true))
                } else {
                    realm.b()

                    completion?.invoke(Result.factory.failure(DatabaseError.DatabaseRecordNotFound.exception))
                }
            } catch (err: Exception) {

                if (realm.u())
                    realm.b()

                completion?.invoke(Result.factory.failure(err))
            }
        }
    }

}
