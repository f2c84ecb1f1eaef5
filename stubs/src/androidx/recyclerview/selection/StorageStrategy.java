/*
 * Stand-in for androidx.recyclerview:recyclerview-selection, which is not served: writes a
 * selection into a Bundle and reads it back, for saving state across recreation.
 */
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;

public abstract class StorageStrategy<K> {

    abstract Bundle asBundle(Selection<K> selection);

    abstract Selection<K> asSelection(Bundle state);

    /**
     * Only string keys can be stored in this stub; the real StorageStrategy also offers long and
     * Parcelable storage.
     */
    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            private static final String KEYS = "keys";

            @Override
            Bundle asBundle(Selection<String> selection) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(KEYS, new ArrayList<>(selection.keys));
                return bundle;
            }

            @Override
            Selection<String> asSelection(Bundle state) {
                Selection<String> selection = new Selection<>();
                ArrayList<String> keys = state.getStringArrayList(KEYS);
                if (keys != null) {
                    selection.keys.addAll(keys);
                }
                return selection;
            }
        };
    }
}
