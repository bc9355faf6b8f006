// Stand-in for Minecraft 1.21.1's NonNullList: a fixed-size list with a default element.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(int size, E fill) {
        items = new Object[size];
        Arrays.fill(items, fill);
    }

    /**
     * This stub accepts a null fill; the real withSize rejects a null default.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) { return new NonNullList<>(size, fill); }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int i) { return (E) items[i]; }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int i, E e) {
        E old = (E) items[i];
        items[i] = java.util.Objects.requireNonNull(e);
        return old;
    }

    @Override
    public int size() { return items.length; }
}
