package ui;

import beltavel.main.R;

/**
 * Layout resources bound by the view-binding classes.
 */
public final class Layouts {

    public static final int seekBarItem = R.layout.seek_bar_item;

    private Layouts() {
    }
}
