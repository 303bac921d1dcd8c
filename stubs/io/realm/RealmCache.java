/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The store behind one Realm path, shared by every Realm instance of the process opened with that
 * path, and the cache of those instances (one per thread, counted by references).
 *
 * Objects are kept per class in tables. Stored ("managed") objects are plain model objects that
 * only this store hands out: queries return them, so changes made to them inside a write
 * transaction persist. Fields are the non-static, non-transient fields without @Ignore, declared
 * in the model class and its superclasses. One write transaction at a time: a write takes the
 * store's write lock, snapshots the stored fields, and cancelTransaction puts the snapshot back.
 * At commit, models that managed objects were given directly (a field or list set to an unmanaged
 * object) are copied into the store, as Realm's managed setters do.
 */
final class RealmCache {
    /**
     * Stores are keyed by path and kept for the whole process, even after every instance on that
     * path is closed. Nothing here reaches the disk, unlike Realm, which writes to the file at
     * that path, so a new process always starts with an empty store.
     */
    private static final Map<String, RealmCache> CACHES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final String path;
    private long schemaVersion = -1;
    private final Map<Thread, Realm> instances = new HashMap<>();
    private final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    /**
     * Managed objects are plain objects with ordinary fields. Realm throws when a managed object
     * is changed outside a write transaction; here such assignments are never checked. Changes
     * made before beginTransaction are not undone by cancelTransaction either, because the
     * snapshot is taken at begin.
     */
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ReentrantLock writeLock = new ReentrantLock();
    private Snapshot snapshot;

    private RealmCache(String path) {
        this.path = path;
    }

    // ---- instances

    static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmCache cache;
        synchronized (CACHES) {
            cache = CACHES.get(configuration.getPath());
            if (cache == null) {
                cache = new RealmCache(configuration.getPath());
                CACHES.put(configuration.getPath(), cache);
            }
        }
        return cache.open(configuration);
    }

    static int getGlobalInstanceCount(RealmConfiguration configuration) {
        RealmCache cache;
        synchronized (CACHES) {
            cache = CACHES.get(configuration.getPath());
        }
        if (cache == null) {
            return 0;
        }
        synchronized (cache) {
            int count = 0;
            for (Realm realm : cache.instances.values()) {
                count += realm.referenceCount;
            }
            return count;
        }
    }

    private Realm open(RealmConfiguration configuration) {
        long oldVersion;
        synchronized (this) {
            Realm realm = instances.get(Thread.currentThread());
            if (realm != null) {
                realm.referenceCount++;
                return realm;
            }
            oldVersion = schemaVersion;
            if (oldVersion > configuration.getSchemaVersion()) {
                throw new IllegalArgumentException(String.format(java.util.Locale.US,
                        "Provided schema version %d is less than last set version %d.",
                        configuration.getSchemaVersion(), oldVersion));
            }
        }
        // A migration runs only when this store was already opened earlier in the same process, so
        // the version is no longer -1, and that version is lower. Realm reads the old version from
        // the file, so it also migrates after a restart; this stub never does.
        if (oldVersion >= 0 && oldVersion < configuration.getSchemaVersion() && configuration.getMigration() != null) {
            writeLock.lock();
            try {
                configuration.getMigration().migrate(new DynamicRealm(this), oldVersion, configuration.getSchemaVersion());
            } finally {
                writeLock.unlock();
            }
        }
        synchronized (this) {
            schemaVersion = configuration.getSchemaVersion();
            Realm realm = new Realm(this, configuration);
            instances.put(Thread.currentThread(), realm);
            return realm;
        }
    }

    synchronized void release(Realm realm) {
        instances.remove(realm.thread);
    }

    // ---- transactions

    void beginTransaction() {
        writeLock.lock();
        synchronized (this) {
            snapshot = new Snapshot();
        }
    }

    void commitTransaction() {
        try {
            synchronized (this) {
                // Realm copies an unmanaged object into the store as soon as it is set on a
                // managed field. Here that happens only at commit, so until then the field holds
                // the unmanaged object itself, and that object is in no table.
                adoptUnmanaged();
                snapshot = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    void cancelTransaction() {
        try {
            synchronized (this) {
                if (snapshot != null) {
                    snapshot.restore();
                    snapshot = null;
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    boolean isWriting() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkWriting() {
        if (!isWriting()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- objects

    synchronized boolean isManaged(Object object) {
        return managed.contains(object);
    }

    static RealmCache ownerOf(Object object) {
        List<RealmCache> caches;
        synchronized (CACHES) {
            caches = new ArrayList<>(CACHES.values());
        }
        for (RealmCache cache : caches) {
            if (cache.isManaged(object)) {
                return cache;
            }
        }
        return null;
    }

    /** A snapshot of the stored objects of one class, in insertion order. */
    synchronized List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    synchronized Set<Class<?>> classes() {
        return new java.util.LinkedHashSet<>(tables.keySet());
    }

    @SuppressWarnings("unchecked")
    synchronized <E> E copyToRealm(E object, boolean update) {
        checkWriting();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (update && primaryKeyField(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) copyIn(object, update, new IdentityHashMap<>());
    }

    synchronized void delete(Object object) {
        checkWriting();
        if (!managed.contains(object)) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        remove(Collections.singleton(object));
    }

    synchronized void deleteAll(Class<?> clazz) {
        checkWriting();
        List<RealmModel> table = tables.get(clazz);
        if (table != null && !table.isEmpty()) {
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.addAll(table);
            remove(gone);
        }
    }

    synchronized boolean deleteAll(List<?> objects) {
        checkWriting();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object object : objects) {
            if (managed.contains(object)) {
                gone.add(object);
            }
        }
        if (gone.isEmpty()) {
            return false;
        }
        remove(gone);
        return true;
    }

    /** Drops the objects and, as Realm does, clears links and list entries that point at them. */
    private void remove(Set<Object> gone) {
        for (Object object : gone) {
            managed.remove(object);
            List<RealmModel> table = tables.get(object.getClass());
            if (table != null) {
                table.removeIf(o -> o == object);
            }
        }
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel holder : table) {
                for (Field field : fields(holder.getClass())) {
                    Object value = get(field, holder);
                    if (value instanceof RealmModel && gone.contains(value)) {
                        set(field, holder, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    }
                }
            }
        }
    }

    /**
     * Copies an unmanaged object graph into the store. A managed object is kept as it is. With a
     * primary key, an update writes the values into the stored object that has the same key, and
     * an insert of a stored key throws.
     */
    private Object copyIn(Object source, boolean update, Map<Object, Object> done) {
        if (managed.contains(source)) {
            return source;
        }
        Object copied = done.get(source);
        if (copied != null) {
            return copied;
        }
        Class<?> clazz = source.getClass();
        Field primaryKey = primaryKeyField(clazz);
        Object target = null;
        if (primaryKey != null) {
            Object key = get(primaryKey, source);
            target = findByPrimaryKey(clazz, primaryKey, key);
            if (target != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .");
            }
        }
        boolean insert = target == null;
        if (insert) {
            target = newInstance(clazz);
        }
        done.put(source, target);
        for (Field field : fields(clazz)) {
            Object value = get(field, source);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(copyValueIn(element, update, done));
                }
                Object current = get(field, target);
                if (!insert && current instanceof RealmList && current != value) {
                    @SuppressWarnings("unchecked")
                    RealmList<Object> stored = (RealmList<Object>) current;
                    stored.clear();
                    stored.addAll(list);
                } else {
                    set(field, target, list);
                }
            } else {
                set(field, target, copyValueIn(value, update, done));
            }
        }
        if (insert) {
            managed.add(target);
            tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add((RealmModel) target);
        }
        return target;
    }

    private Object copyValueIn(Object value, boolean update, Map<Object, Object> done) {
        if (value instanceof RealmModel) {
            return copyIn(value, update && primaryKeyField(value.getClass()) != null, done);
        }
        return copyPlain(value);
    }

    /** Copies models that managed objects point at but the store does not hold yet. */
    private void adoptUnmanaged() {
        Map<Object, Object> done = new IdentityHashMap<>();
        for (Object holder : new ArrayList<>(managed)) {
            for (Field field : fields(holder.getClass())) {
                Object value = get(field, holder);
                if (value instanceof RealmModel && !managed.contains(value)) {
                    set(field, holder, copyValueIn(value, true, done));
                } else if (value instanceof RealmList) {
                    @SuppressWarnings("unchecked")
                    RealmList<Object> list = (RealmList<Object>) value;
                    for (int i = 0; i < list.size(); i++) {
                        Object element = list.get(i);
                        if (element instanceof RealmModel && !managed.contains(element)) {
                            list.set(i, copyValueIn(element, true, done));
                        }
                    }
                }
            }
        }
    }

    /**
     * Each lookup scans the whole table, unlike Realm, which finds primary keys through an index.
     * Inserting n keyed objects one by one therefore costs about n²/2 comparisons, for example
     * about 5,000 for 100 objects.
     */
    private Object findByPrimaryKey(Class<?> clazz, Field primaryKey, Object key) {
        List<RealmModel> table = tables.get(clazz);
        if (table != null) {
            for (RealmModel object : table) {
                if (java.util.Objects.equals(get(primaryKey, object), key)) {
                    return object;
                }
            }
        }
        return null;
    }

    /** Detached deep copy of a stored object; the same stored object gives one copy. */
    static Object copyOut(Object source, Map<Object, Object> done) {
        Object copied = done.get(source);
        if (copied != null) {
            return copied;
        }
        Class<?> clazz = source.getClass();
        Object target = newInstance(clazz);
        done.put(source, target);
        for (Field field : fields(clazz)) {
            Object value = get(field, source);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmModel ? copyOut(element, done) : copyPlain(element));
                }
                set(field, target, list);
            } else if (value instanceof RealmModel) {
                set(field, target, copyOut(value, done));
            } else {
                set(field, target, copyPlain(value));
            }
        }
        return target;
    }

    private static Object copyPlain(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // ---- reflection

    /** The stored fields of a model class, superclass fields first. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Class<?>> chain = new ArrayList<>();
            // Fields of model superclasses are collected here, though Realm does not accept model
            // classes that extend anything other than RealmObject.
            for (Class<?> k = c; k != null && k != Object.class && k != RealmObject.class; k = k.getSuperclass()) {
                chain.add(0, k);
            }
            List<Field> result = new ArrayList<>();
            for (Class<?> k : chain) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    result.add(field);
                }
            }
            return Collections.unmodifiableList(result);
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Field primaryKeyField(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + clazz.getName() + " must declare a public constructor with no arguments", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an object of " + clazz.getName(), e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- rollback

    /** The store as it was when the write transaction began. */
    private final class Snapshot {
        private final Map<Class<?>, List<RealmModel>> tablesBefore = new LinkedHashMap<>();
        private final Map<Object, Object[]> valuesBefore = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, List<RealmModel>> entry : tables.entrySet()) {
                tablesBefore.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            for (Object object : managed) {
                List<Field> fields = fields(object.getClass());
                Object[] values = new Object[fields.size() * 2];
                for (int i = 0; i < fields.size(); i++) {
                    Object value = get(fields.get(i), object);
                    values[2 * i] = value;
                    if (value instanceof RealmList) {
                        values[2 * i + 1] = new ArrayList<>((RealmList<?>) value);
                    }
                }
                valuesBefore.put(object, values);
            }
        }

        @SuppressWarnings("unchecked")
        void restore() {
            tables.clear();
            tables.putAll(tablesBefore);
            managed.clear();
            managed.addAll(valuesBefore.keySet());
            for (Map.Entry<Object, Object[]> entry : valuesBefore.entrySet()) {
                Object object = entry.getKey();
                Object[] values = entry.getValue();
                List<Field> fields = fields(object.getClass());
                for (int i = 0; i < fields.size(); i++) {
                    Object value = values[2 * i];
                    if (value instanceof RealmList) {
                        RealmList<Object> list = (RealmList<Object>) value;
                        list.clear();
                        list.addAll((List<Object>) values[2 * i + 1]);
                    }
                    set(fields.get(i), object, value);
                }
            }
        }
    }
}
