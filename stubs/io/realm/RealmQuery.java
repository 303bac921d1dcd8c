/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A query over the stored objects of one class. Each condition narrows this query and returns it;
 * a field is named by its declared name ("a.b" follows a link). Sorting and the limit apply when
 * the query runs, the limit after the sort.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, String.class, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value, Boolean.class, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return condition(fieldName, value, Long.class, false);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        realm.checkIfValid();
        final Field[] path = path(fieldName);
        Comparator<Object> byField = Comparator.comparing(o -> comparable(read(path, o)),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? byField.reversed() : byField;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        realm.checkIfValid();
        if (limit < 1) {
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        }
        this.limit = limit;
        return this;
    }

    /**
     * Hands RealmResults a copy of the matches made at this call, so the results never follow
     * later writes, unlike Realm, whose RealmResults are live and update themselves.
     */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(realm, run());
    }

    public E findFirst() {
        realm.checkIfValid();
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    private List<E> run() {
        List<E> found = new ArrayList<>();
        for (RealmModel object : realm.cache.table(clazz)) {
            boolean match = true;
            for (Predicate<Object> condition : conditions) {
                if (!condition.test(object)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                found.add((E) object);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        if (limit > 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, (int) limit));
        }
        return found;
    }

    private RealmQuery<E> condition(String fieldName, Object value, Class<?> kind, boolean equal) {
        realm.checkIfValid();
        final Field[] path = path(fieldName);
        Class<?> type = boxed(path[path.length - 1].getType());
        boolean fits = kind == Long.class ? isInteger(type) : type == kind;
        if (!fits) {
            throw new IllegalArgumentException(String.format(java.util.Locale.US,
                    "Invalid query: field '%s' in class '%s' is of invalid type '%s'.",
                    fieldName, clazz.getSimpleName(), type.getSimpleName()));
        }
        final Object wanted = value instanceof Number ? (Object) ((Number) value).longValue() : value;
        conditions.add(o -> {
            Object stored = read(path, o);
            if (stored instanceof Number) {
                stored = ((Number) stored).longValue();
            }
            return Objects.equals(stored, wanted) == equal;
        });
        return this;
    }

    private Field[] path(String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> owner = clazz;
        for (int i = 0; i < names.length; i++) {
            path[i] = owner == null ? null : RealmCache.field(owner, names[i]);
            if (path[i] == null) {
                throw new IllegalArgumentException(String.format(java.util.Locale.US,
                        "Invalid query: field '%s' not found in class '%s'.", fieldName, clazz.getSimpleName()));
            }
            owner = RealmModel.class.isAssignableFrom(path[i].getType()) ? path[i].getType() : null;
        }
        return path;
    }

    private static Object read(Field[] path, Object object) {
        Object value = object;
        for (Field field : path) {
            if (value == null) {
                return null;
            }
            value = RealmCache.get(field, value);
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable<Object> comparable(Object value) {
        if (value == null || value instanceof Comparable) {
            return (Comparable) value;
        }
        return (Comparable) String.valueOf(value);
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        return type;
    }

    private static boolean isInteger(Class<?> type) {
        return type == Integer.class || type == Long.class || type == Short.class || type == Byte.class;
    }
}
