package com.vaadin.copilot;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that tells its elements apart by identity, not by {@code equals}.
 *
 * @param <E>
 *            the element type
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

    private final IdentityHashMap<E, Boolean> map = new IdentityHashMap<>();

    @Override
    public boolean add(E e) {
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
