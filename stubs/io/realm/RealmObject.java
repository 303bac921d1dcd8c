/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

/**
 * Base class of the stored models. Building one touches nothing but the object itself.
 */
public abstract class RealmObject implements RealmModel {

    /**
     * Deletes this stored object; needs a write transaction. An object that is not stored (made with
     * new, or a copy from copyFromRealm) throws IllegalStateException.
     */
    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmCache cache = object == null ? null : RealmCache.ownerOf(object);
        if (cache == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        cache.delete(object);
    }
}
