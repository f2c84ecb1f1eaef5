/*
 * Wraps an inflated seek-bar row layout and holds typed references to its edit text, label and
 * seek bar, so callers skip repeated view lookups. inflate adds the layout's views into the given
 * parent and then binds against that parent; bind works on any view that already holds the three
 * children.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import beltavel.main.R;
import androidx.viewbinding.ViewBindings;

public final class SeekBarItemBinding {
  public final EditText editText;

  public final TextView textView;

  public final SeekBar seekBar;

  private final View rootView;

  private SeekBarItemBinding(View rootView, EditText editText, TextView textView,
      SeekBar seekBar) {
    this.rootView = rootView;
    this.editText = editText;
    this.textView = textView;
    this.seekBar = seekBar;
  }

  /**
   * Looks the children up in a fixed order, and id keeps the last ID tried. When a lookup returns
   * null, the break leaves the block and the exception names that first missing view.
   */
  public static SeekBarItemBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.editText;
      EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      return new SeekBarItemBinding(rootView, editText, textView, seekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static SeekBarItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The views are attached to parent instead of being returned as a new root, so parent itself
    // is what gets bound.
    inflater.inflate(R.layout.seek_bar_item, parent);
    return bind(parent);
  }
}
