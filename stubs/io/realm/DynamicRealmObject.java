/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * One stored object seen by field name during a migration. A field the model class declares is
 * read and written on the object; any other field lives with the migration.
 */
public class DynamicRealmObject {
    private final Object object;
    private final Map<String, Object> extraValues;

    DynamicRealmObject(Object object, Map<String, Object> extraValues) {
        this.object = object;
        this.extraValues = extraValues;
    }

    public String getString(String fieldName) {
        Object value = get(fieldName);
        return value == null ? null : value.toString();
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public boolean isNull(String fieldName) {
        return get(fieldName) == null;
    }

    private Object get(String fieldName) {
        Field field = RealmCache.field(object.getClass(), fieldName);
        return field != null ? RealmCache.get(field, object) : extraValues.get(fieldName);
    }

    private void set(String fieldName, Object value) {
        Field field = RealmCache.field(object.getClass(), fieldName);
        if (field != null) {
            RealmCache.set(field, object, value);
        } else {
            extraValues.put(fieldName, value);
        }
    }
}
