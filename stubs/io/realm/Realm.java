/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One thread's handle on a Realm. getInstance on the same thread returns the same handle and counts
 * a reference; close gives one back, and the last close ends the handle. Writes need a transaction
 * (beginTransaction ... commitTransaction or cancelTransaction); only one thread writes at a time.
 */
public class Realm implements Closeable {
    static volatile Context applicationContext;
    private static volatile RealmConfiguration defaultConfiguration;

    final RealmCache cache;
    final Thread thread;
    int referenceCount = 1;
    private final RealmConfiguration configuration;
    private boolean inTransaction;
    private boolean closed;

    Realm(RealmCache cache, RealmConfiguration configuration) {
        this.cache = cache;
        this.configuration = configuration;
        this.thread = Thread.currentThread();
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Realm keeps the first context of the process. Here a new application object means the app
        // was started afresh (each test boots it): its files directory, and so a new store, is used.
        if (applicationContext != app) {
            applicationContext = app;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return RealmCache.getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return RealmCache.getInstance(configuration);
    }

    /**
     * Open references to Realms with this configuration's path, across all threads.
     */
    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return RealmCache.getGlobalInstanceCount(configuration);
    }

    public String getPath() {
        return configuration.getPath();
    }

    /**
     * Gives back one reference. The last one ends the handle; an open write transaction is then
     * cancelled.
     */
    @Override
    public void close() {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        }
        if (closed) {
            return;
        }
        referenceCount--;
        if (referenceCount > 0) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        cache.release(this);
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        }
        cache.beginTransaction();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        cache.commitTransaction();
    }

    public void cancelTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        cache.cancelTransaction();
    }

    public boolean isInTransaction() {
        checkIfValid();
        return inTransaction;
    }

    /**
     * Deletes every stored object of the class.
     */
    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        cache.deleteAll(clazz);
    }

    /**
     * Stores a copy of the object (and of the models it holds) and returns the stored object. An
     * object that is already stored here is returned as it is. A primary key value that is
     * already stored throws RealmPrimaryKeyConstraintException.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValid();
        return cache.copyToRealm(object, false);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        checkIfValid();
        if (objects == null) {
            return new ArrayList<>();
        }
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            result.add(cache.copyToRealm(object, false));
        }
        return result;
    }

    /**
     * Like copyToRealm, but the stored object with the same primary key gets the new values. The
     * class must have a @PrimaryKey field.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        return cache.copyToRealm(object, true);
    }

    /**
     * A detached deep copy of a stored object; changing it changes nothing stored.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkIfValid();
        checkManaged(realmObject);
        return (E) RealmCache.copyOut(realmObject, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkIfValid();
        if (realmObjects == null) {
            return new ArrayList<>(0);
        }
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E object : realmObjects) {
            checkManaged(object);
            result.add((E) RealmCache.copyOut(object, done));
        }
        return result;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    private void checkManaged(Object object) {
        if (object == null || !cache.isManaged(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }
}
