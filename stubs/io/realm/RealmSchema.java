/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * The classes of a Realm by simple class name. Stored classes are known from the start; create
 * adds one, remove drops one with its objects.
 */
public class RealmSchema {
    private final RealmCache cache;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(RealmCache cache) {
        this.cache = cache;
        for (Class<?> clazz : cache.classes()) {
            classes.put(clazz.getSimpleName(), new RealmObjectSchema(cache, clazz.getSimpleName(), clazz));
        }
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(cache, className, null);
        classes.put(className, schema);
        return schema;
    }

    public void remove(String className) {
        RealmObjectSchema schema = classes.remove(className);
        if (schema == null) {
            throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        }
        if (schema.modelClass != null) {
            cache.deleteAll(schema.modelClass);
        }
    }
}
