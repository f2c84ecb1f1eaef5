package app.selection;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import beltavel.main.chat.ChatAdapter;

/**
 * Finds the chat message row under a touch. The header row and empty space give null, so they
 * cannot be selected.
 */
public class MessageDetailsLookup extends ItemDetailsLookup<String> {

    private final RecyclerView recyclerView;

    public MessageDetailsLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<String> getItemDetails(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof ChatAdapter.ChatViewHolder) {
                return ((ChatAdapter.ChatViewHolder) holder).getItemDetails();
            }
        }
        return null;
    }
}
