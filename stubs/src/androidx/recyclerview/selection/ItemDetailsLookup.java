/*
 * Stand-in for androidx.recyclerview:recyclerview-selection, which is not served: tells the
 * tracker which item, if any, lies under a touch.
 */
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {

    /** Details of the item under the event, or null when the event is not over a selectable item. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
