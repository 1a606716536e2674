/**
 * A growable list of objects.
 */
public final class Timers {
    public int count;
    private Object[] items = new Object[8];

    public final void add(Object item) {
        // Starts with room for 8 and doubles when full, so the ninth add grows it to 16.
        if (count == items.length) {
            Object[] grown = new Object[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = item;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            // Slots are nulled so the list stops referring to old objects; the array keeps its
            // size.
            items[i] = null;
        }
        count = 0;
    }

    public final int indexOf(Object item) {
        // Compares by identity, not equals; gives -1 when absent.
        for (int i = 0; i < count; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public final Object get(int index) {
        return items[index];
    }

    public final void copyInto(Object[] target) {
        // target must hold at least count elements; only the first count are written.
        System.arraycopy(items, 0, target, 0, count);
    }
}
