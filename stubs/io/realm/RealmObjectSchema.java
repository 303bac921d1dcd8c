/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One class of a Realm during a migration: the fields the migration adds or removes, with their
 * attributes, and transform over the stored objects of the class. Every change returns this.
 */
public class RealmObjectSchema {
    /**
     * Changes one object of the class during a migration.
     */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmCache cache;
    private final String className;
    final Class<?> modelClass;
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();
    private final Map<Object, Map<String, Object>> extraValues = new IdentityHashMap<>();

    RealmObjectSchema(RealmCache cache, String className, Class<?> modelClass) {
        this.cache = cache;
        this.className = className;
        this.modelClass = modelClass;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<Object> description = new ArrayList<>();
        description.add(fieldType);
        description.addAll(Arrays.asList(attributes));
        return add(fieldName, description);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, new ArrayList<>(Arrays.asList(RealmModel.class, objectSchema == null ? null : objectSchema.className)));
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, new ArrayList<>(Arrays.asList(RealmList.class, objectSchema == null ? null : objectSchema.className)));
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return add(fieldName, new ArrayList<>(Arrays.asList(RealmList.class, primitiveType)));
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        for (Map<String, Object> values : extraValues.values()) {
            values.remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        describe(fieldName).add(FieldAttribute.INDEXED);
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        List<Object> description = describe(fieldName);
        if (nullable) {
            description.remove(FieldAttribute.REQUIRED);
        } else if (!description.contains(FieldAttribute.REQUIRED)) {
            description.add(FieldAttribute.REQUIRED);
        }
        return this;
    }

    /**
     * Runs the function on every stored object of the class.
     */
    public RealmObjectSchema transform(Function function) {
        if (modelClass != null) {
            for (RealmModel object : cache.table(modelClass)) {
                Map<String, Object> values = extraValues.computeIfAbsent(object, o -> new LinkedHashMap<>());
                function.apply(new DynamicRealmObject(object, values));
            }
        }
        return this;
    }

    private RealmObjectSchema add(String fieldName, List<Object> description) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, description);
        return this;
    }

    private List<Object> describe(String fieldName) {
        return fields.computeIfAbsent(fieldName, name -> new ArrayList<>());
    }
}
