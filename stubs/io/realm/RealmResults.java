/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored objects a query found, in query order. Read-only; deleteAllFromRealm deletes them.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> objects;

    RealmResults(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return objects.get(location);
    }

    @Override
    public int size() {
        realm.checkIfValid();
        return objects.size();
    }

    /**
     * Deletes the found objects from the Realm; needs a write transaction. False when there was
     * nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        realm.checkIfValid();
        boolean deleted = realm.cache.deleteAll(objects);
        objects.clear();
        return deleted;
    }
}
