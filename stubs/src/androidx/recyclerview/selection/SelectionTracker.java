/*
 * Stand-in for androidx.recyclerview:recyclerview-selection, which is not served: a small
 * working tracker. A long press on an item selects it; while anything is selected, a tap on an
 * item toggles it (and is not passed on to the item as a click). Observers hear of every change,
 * changed rows are rebound, and the selection can be saved in and restored from a Bundle.
 */
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Only long press and tap are handled here; the real tracker also extends a selection by dragging
 * after a long press and supports mouse band selection.
 */
public class SelectionTracker<K> {

    private static final String STATE_PREFIX = "androidx.recyclerview.selection:";

    private final String selectionId;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final StorageStrategy<K> storage;
    private final SelectionPredicate<K> predicate;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();
    /** True once a long press or tap of the current gesture was used for selection. */
    private boolean gestureConsumed;

    SelectionTracker(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
            ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage,
            SelectionPredicate<K> predicate) {
        this.selectionId = selectionId;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.storage = storage;
        this.predicate = predicate;

        final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        K key = keyUnder(e);
                        if (key != null) {
                            gestureConsumed = true;
                            SelectionTracker.this.recyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            if (!isSelected(key) && setItemSelected(key, true)) {
                                notifySelectionChanged();
                            }
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (!hasSelection()) {
                            return false;
                        }
                        K key = keyUnder(e);
                        if (key == null) {
                            return false;
                        }
                        gestureConsumed = true;
                        if (setItemSelected(key, !isSelected(key))) {
                            notifySelectionChanged();
                        }
                        return true;
                    }
                });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    gestureConsumed = false;
                }
                detector.onTouchEvent(e);
                // Once taken, the rest of the gesture comes to onTouchEvent and the item gets a
                // cancel instead of a click.
                return gestureConsumed;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                for (int i = observers.size() - 1; i >= 0; i--) {
                    observers.get(i).onSelectionRefresh();
                }
            }
        });
    }

    private K keyUnder(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
        return details == null ? null : details.getSelectionKey();
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return selection.size() > 0;
    }

    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return selection.keys.contains(key);
    }

    /** Deselects everything; returns false when nothing was selected. */
    public boolean clearSelection() {
        if (!hasSelection()) {
            return false;
        }
        List<K> keys = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : keys) {
            onItemChanged(key, false);
        }
        notifySelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putBundle(STATE_PREFIX + selectionId, storage.asBundle(selection));
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null) {
            return;
        }
        Bundle saved = state.getBundle(STATE_PREFIX + selectionId);
        if (saved == null) {
            return;
        }
        for (K key : storage.asSelection(saved)) {
            setItemSelected(key, true);
        }
        for (int i = observers.size() - 1; i >= 0; i--) {
            observers.get(i).onSelectionRestored();
        }
    }

    /**
     * Private in this stub, whereas the real tracker offers select and deselect as public methods.
     */
    private boolean setItemSelected(K key, boolean selected) {
        if (!predicate.canSetStateForKey(key, selected)) {
            return false;
        }
        boolean changed = selected ? selection.keys.add(key) : selection.keys.remove(key);
        if (changed) {
            onItemChanged(key, selected);
        }
        return changed;
    }

    private void onItemChanged(K key, boolean selected) {
        int position = keyProvider.getPosition(key);
        if (position != RecyclerView.NO_POSITION) {
            recyclerView.getAdapter().notifyItemChanged(position);
        }
        for (int i = observers.size() - 1; i >= 0; i--) {
            observers.get(i).onItemStateChanged(key, selected);
        }
    }

    private void notifySelectionChanged() {
        for (int i = observers.size() - 1; i >= 0; i--) {
            observers.get(i).onSelectionChanged();
        }
    }

    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        /**
         * The only option of this stub Builder; the real one also takes listeners such as
         * withOnItemActivatedListener.
         */
        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        /** The RecyclerView must already have its adapter. */
        public SelectionTracker<K> build() {
            return new SelectionTracker<>(selectionId, recyclerView, keyProvider, detailsLookup,
                    storage, predicate);
        }
    }

    /** Hooks called on selection changes; override the ones of interest. */
    public abstract static class SelectionObserver<K> {

        public void onItemStateChanged(K key, boolean selected) {
        }

        /** The adapter's data set changed; the selection itself is kept. */
        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    public abstract static class SelectionPredicate<K> {

        /**
         * The predicate in this stub asks only canSetStateForKey; the real one also declares
         * canSetStateAtPosition and canSelectMultiple.
         */
        public abstract boolean canSetStateForKey(K key, boolean nextState);
    }
}
