/*
 * Builds and shows a colour-picking dialog from chained setters. setColorsArray fills colors,
 * setSelectedColor looks a colour up in that array, and show turns each colour into a round swatch
 * view in a GridLayout inside an AlertDialog. The colors, swatches and selectedPosition fields are
 * shared by show, the swatch click handlers and the button listeners, so a tap changes
 * selectedPosition and redraws every swatch. setSelectedColor searches only the colours already
 * loaded, so it must be called after setColorsArray; called before it, it finds nothing and no
 * swatch is marked.
 */
package colorpicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog that shows a grid of colour swatches taken from an array resource. Tapping a swatch
 * marks it; OK reports its position in the array and its colour, Cancel (or backing out when the
 * dialog is cancelable) reports a cancel.
 */
public class ColorPickerDialog {

    public interface ColorSelectListener {
        void onColorSelected(int position, int color);

        void onCancelled();
    }

    private static final int SWATCH_DP = 48;
    private static final int MARGIN_DP = 8;
    private static final int SELECTED_STROKE_DP = 4;

    private final Activity activity;
    private String title;
    private boolean cancelable = true;
    private int[] colors = new int[0];
    private ColorSelectListener listener;
    /**
     * Index into colors of the marked swatch, or -1 for none; the OK button turns -1 into a
     * cancel.
     */
    private int selectedPosition = -1;
    private int columns = 5;
    /**
     * One view per colour, in the same order as colors. It is created by show and is null before
     * that, so updateSwatches can only run once show has filled it.
     */
    private View[] swatches;

    public ColorPickerDialog(Activity activity) {
        this.activity = activity;
    }

    public ColorPickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ColorPickerDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Reads the colours of an array resource (colour values or references to colour resources).
     */
    public ColorPickerDialog setColorsArray(int arrayRes) {
        TypedArray array = activity.getResources().obtainTypedArray(arrayRes);
        colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            // A missing or non-colour entry falls back to black, and recycle afterwards gives the
            // TypedArray back to the resources.
            colors[i] = array.getColor(i, Color.BLACK);
        }
        array.recycle();
        return this;
    }

    public ColorPickerDialog setListener(ColorSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Marks the first swatch with this colour; a colour that is not in the array marks nothing.
     */
    public ColorPickerDialog setSelectedColor(int color) {
        selectedPosition = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                selectedPosition = i;
                break;
            }
        }
        return this;
    }

    public ColorPickerDialog setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are kept in dp and converted to pixels here; on a screen with density 2.0, a 48 dp
        // swatch becomes 96 px and the 8 dp margin becomes 16 px.
        int swatchSize = Math.round(SWATCH_DP * density);
        int margin = Math.round(MARGIN_DP * density);

        GridLayout grid = new GridLayout(activity);
        // A column count below 1, such as 0 passed to setColumns, is raised to 1 so the grid still
        // has a column.
        grid.setColumnCount(Math.max(1, columns));
        swatches = new View[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // The index is copied into a final local so that each click listener keeps its own
            // position rather than the loop variable.
            final int position = i;
            View swatch = new View(activity);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    updateSwatches(density);
                }
            });
            swatches[i] = swatch;
            grid.addView(swatch);
        }
        // Draws the first state, outlining the swatch chosen by setSelectedColor if there is one.
        updateSwatches(density);

        FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The grid wraps its content and is centred, so a grid narrower than the dialog sits in
        // the middle.
        gridParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        container.addView(grid, gridParams);
        container.setPadding(margin, margin, margin, margin);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(container)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener == null) {
                            return;
                        }
                        // OK with nothing tapped or preset reports a cancel instead of a colour.
                        if (selectedPosition >= 0) {
                            listener.onColorSelected(selectedPosition, colors[selectedPosition]);
                        } else {
                            listener.onCancelled();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a tap outside the dialog only reaches this listener when cancelable
                    // is true; it gives the same callback as the Cancel button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    private void updateSwatches(float density) {
        // Each swatch gets a fresh oval drawable on every call, so the outline leaves the
        // previously marked swatch when another one is tapped.
        for (int i = 0; i < swatches.length; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(colors[i]);
            if (i == selectedPosition) {
                circle.setStroke(Math.round(SELECTED_STROKE_DP * density), Color.DKGRAY);
            }
            swatches[i].setBackground(circle);
        }
    }
}
