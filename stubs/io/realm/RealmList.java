/*
 * Stand-in for Realm (io.realm), because Realm needs Android native libraries and a bytecode
 * transform. Written from the calls of this project; the data lives in memory for the process.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list type of model fields: models or plain values (strings, numbers).
 */
public class RealmList<E> extends AbstractList<E> {
    private final List<E> items;

    public RealmList() {
        items = new ArrayList<>();
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("The objects argument cannot be null");
        }
        items = new ArrayList<>(Arrays.asList(objects));
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, object);
    }

    @Override
    public void add(int location, E object) {
        items.add(location, object);
        modCount++;
    }

    @Override
    public E remove(int location) {
        E removed = items.remove(location);
        modCount++;
        return removed;
    }

    @Override
    public void clear() {
        items.clear();
        modCount++;
    }
}
