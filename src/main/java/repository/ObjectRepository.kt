/*
 * Thin facade over one shared RealmRepository store. Each method forwards its arguments to a
 * single store call, and the asynchronous methods pass the caller's optional completion through
 * unchanged. The two find-first methods are the only ones that reshape a result, reducing a list
 * to its first element or null.
 */
package repository

import app.database2.RealmRepository
import app.result.Result
import io.realm.Realm
import io.realm.RealmModel

open class ObjectRepository {
    /**
     * Every repository instance shares the same RealmRepository.getInstance().
     */
    val store = RealmRepository.getInstance();

    /**
     * This routes to store.upsertObject, while createObject below routes to store.saveObject.
     */
    public fun <T: RealmModel> saveObject(
        obj: T,
        completion: ((Result<T, Exception>) -> Unit)?
    ) {
        store.upsertObject(obj, completion)
    }

    public fun <T: RealmModel> deleteObject(
        clazz: Class<T>,
        params: HashMap<String, Any>,
        completion: ((Result<Boolean, Exception>) -> Unit)?) {
        store.deleteFirst(clazz, params, completion)
    }

    public fun <T: RealmModel> deleteObjects(
        clazz: Class<T>,
        filter: HashMap<String,Any>,
        completion: ((Result<Boolean, Exception>) -> Unit)?) {
        store.checkExists(clazz, filter, completion)
    }

    public fun <T : RealmModel> createObject(obj: T, completion: ((Result<T, Exception>) -> Unit)?) {
        store.saveObject(obj, completion)
    }

    public fun <T : RealmModel> createOrUpdateList(obj: List<T>, completion: ((Result<List<T>, Exception>) -> Unit)?) {
        store.saveObjects(obj, completion);
    }

    public fun <T : RealmModel> findFirstAsync(
        clazz: Class<T>,
        filter: HashMap<String, Any>,
        completion: ((Result<T?, Exception>) -> Unit)?
    ) {
        // This requests page size 0, the same default that getObjects uses. A Success becomes the
        // first element, or null for an empty list, and a Failure's error is passed on unchanged;
        // a null completion drops the result.
        store.getObjects<T>(clazz, filter, 0) { result ->
            when (result) {
                is Result.Success -> completion?.invoke(Result.success(result.successValue.firstOrNull()))
                is Result.Failure -> completion?.invoke(Result.failure(result.failureError))
            }
        }
    }

    public fun <T : RealmModel> findFirstSync(clazz: Class<T>, filter: HashMap<String,Any>): T? {
        // Returns null when nothing matches the filter.
        return store.getObjectsSync(clazz,filter).firstOrNull();
    }

    /**
     * Unlike the other asynchronous methods, the completion here is required and the filter may be
     * null.
     */
    public fun <T : RealmModel> getObjects(
        clazz: Class<T>,
        filter: HashMap<String, Any>?,
        pageSize: Int = 0,
        completion: (Result<List<T>, Exception>) -> Unit
    ) { store.getObjects(clazz, filter, pageSize, completion); }

    public fun <T : RealmModel> getObjectsSync(clazz: Class<T>, filter: HashMap<String,Any>,
                            ) : MutableList<T> { return store.getObjectsSync(clazz, filter) }

    /**
     * No completion is taken, so the caller receives neither a result nor an error from this call.
     */
    public fun <T : RealmModel> deleteAll(clazz: Class<T>) {
        store.deleteAll(clazz)
    }

    public fun <T : RealmModel> updateObjects(
        clazz: Class<T>,
        params: HashMap<String, Any>,
        update: (T, Realm) -> Unit,
        completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        // The update lambda is handed to the store along with the filter, and it receives the
        // object and the Realm to change it with.
        store.updateFirst(clazz, params, update, completion)
    }
}
