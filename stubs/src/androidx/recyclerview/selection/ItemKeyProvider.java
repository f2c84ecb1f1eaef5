/*
 * Stand-in for androidx.recyclerview:recyclerview-selection, which is not served: maps adapter
 * positions to selection keys and back.
 */
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {

    /** Every key can be mapped to its position at any time through getPosition. */
    public static final int SCOPE_MAPPED = 0;

    protected ItemKeyProvider(int scope) {
        if (scope != SCOPE_MAPPED) {
            throw new IllegalArgumentException("Only SCOPE_MAPPED is supported");
        }
    }

    /** The key of the item at this adapter position, or null when it has none. */
    public abstract K getKey(int position);

    /** The adapter position of the item with this key, or RecyclerView.NO_POSITION. */
    public abstract int getPosition(K key);
}
