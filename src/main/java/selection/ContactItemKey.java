package selection;

import androidx.recyclerview.selection.ItemDetailsLookup;

/**
 * Details of one selectable row: its adapter position and its selection key (a contact's
 * person2__id in the contacts list, a message's utcTimestamp in the chat).
 */
public class ContactItemKey extends ItemDetailsLookup.ItemDetails<String> {

    private final int position;
    private final String key;

    public ContactItemKey(int position, String key) {
        this.position = position;
        this.key = key;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String getSelectionKey() {
        return key;
    }
}
