package selection;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import contactlist.ContactsFragment;

/**
 * Finds the contact row under a touch. The progress row and empty space give null, so they
 * cannot be selected.
 */
public class ContactSelectionHelper extends ItemDetailsLookup<String> {

    private final RecyclerView recyclerView;

    public ContactSelectionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<String> getItemDetails(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof ContactsFragment.ContactsAdapter.ContactViewHolder) {
                return ((ContactsFragment.ContactsAdapter.ContactViewHolder) holder).getItemKey();
            }
        }
        return null;
    }
}
