package repository

import app.database2.RealmRepository
import app.result.Result
import io.realm.P_2
import io.realm.c0_2

open class ObjectRepository {
    /**
     * Every repository instance shares the same RealmRepository.instance.
     */
    val store = RealmRepository.instance;

    /**
     * Goes through the store's upsertObject, while createObject uses its saveObject.
     */
    public fun <T: c0_2> saveObject(
        obj: T,
        completion: ((Result<T, Exception>) -> Unit)?
    ) {
        store.upsertObject(obj, completion)
    }

    /**
     * Delegates to the store's deleteFirst with the given params.
     */
    public fun <T: c0_2> deleteObject(
        clazz: Class<T>,
        params: HashMap<String, Any>,
        completion: ((Result<Boolean, Exception>) -> Unit)?) {
        store.deleteFirst(clazz, params, completion)
    }

    public fun <T: c0_2> deleteObjects(
        clazz: Class<T>,
        filter: HashMap<String,Any>,
        completion: ((Result<Boolean, Exception>) -> Unit)?) {
        store.checkExists(clazz, filter, completion)
    }

    public fun <T : c0_2> createObject(obj: T, completion: ((Result<T, Exception>) -> Unit)?) {
        store.saveObject(obj, completion)
    }

    public fun <T : c0_2> createOrUpdateList(obj: List<T>, completion: ((Result<List<T>, Exception>) -> Unit)?) {
        store.saveObjects(obj, completion);
    }

    public fun <T : c0_2> findFirstAsync(
        clazz: Class<T>,
        filter: HashMap<String, Any>,
        completion: ((Result<T?, Exception>) -> Unit)?
    ) {
        // A page size of 0 is passed. Success is reduced to the first element, or null when
        // nothing matches, and failures pass through. With a null completion the result is
        // dropped.
        store.getObjects<T>(clazz, filter, 0) { result ->
            when (result) {
                is Result.Success -> completion?.invoke(Result.success(result.successValue.firstOrNull()))
                is Result.Failure -> completion?.invoke(Result.failure(result.failureError))
            }
        }
    }

    public fun <T : c0_2> findFirstSync(clazz: Class<T>, filter: HashMap<String,Any>): T? {
        // Returns null when no object matches the filter.
        return store.getObjectsSync(clazz,filter).firstOrNull();
    }

    /**
     * Unlike the other queries, this one accepts a null filter; pageSize defaults to 0.
     */
    public fun <T : c0_2> getObjects(
        clazz: Class<T>,
        filter: HashMap<String, Any>?,
        pageSize: Int = 0,
        completion: (Result<List<T>, Exception>) -> Unit
    ) { store.getObjects(clazz, filter, pageSize, completion); }

    public fun <T : c0_2> getObjectsSync(clazz: Class<T>, filter: HashMap<String,Any>,
                            ) : MutableList<T> { return store.getObjectsSync(clazz, filter) }

    public fun <T : c0_2> deleteAll(clazz: Class<T>) {
        store.deleteAll(clazz)
    }

    public fun <T : c0_2> updateObjects(
        clazz: Class<T>,
        params: HashMap<String, Any>,
        update: (T, P_2) -> Unit,
        completion: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        store.updateFirst(clazz, params, update, completion)
    }
}
