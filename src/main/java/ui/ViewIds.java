package ui;

import beltavel.main.R;

/**
 * View ids looked up by the view-binding classes.
 */
public final class ViewIds {

    public static final int editText = R.id.editText;

    public static final int textView = R.id.textView;

    public static final int seekBar = R.id.seekBar;

    private ViewIds() {
    }
}
