// Stand-in for the support library's ArraySet: a Set kept in insertion order.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class ArraySet<E> extends AbstractSet<E> {
    private final LinkedHashSet<E> items = new LinkedHashSet<>();

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
