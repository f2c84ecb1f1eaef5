// Stand-in for co.lujun:androidtagview, which is not served: one tag of a TagContainerLayout, its
// text followed by a cross that removes it (through the container's listener).
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The real TagView is one View that draws its own text and a cross shown only when enabled; here
 * two TextViews with fixed colours are used, and the cross is always there.
 */
public class TagView extends LinearLayout {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        /**
         * This stub never calls onSelectedTagDrag.
         */
        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    private final String text;
    private OnTagClickListener listener;

    public TagView(Context context, String text) {
        super(context);
        this.text = text;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(8), dp(4), dp(4), dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(14));
        background.setColor(0xFFB2DFDB);
        setBackground(background);

        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(0xFF004D40);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(label);

        TextView cross = new TextView(context);
        cross.setText("\u2715");
        cross.setTextColor(0xFF004D40);
        cross.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cross.setPadding(dp(6), 0, dp(4), 0);
        addView(cross);

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTagClick(getPosition(), TagView.this.text);
            }
        });
        label.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onTagLongClick(getPosition(), TagView.this.text);
                return listener != null;
            }
        });
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTagCrossClick(getPosition());
            }
        });
    }

    public String getText() {
        return text;
    }

    void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    private int getPosition() {
        ViewGroup parent = (ViewGroup) getParent();
        return parent == null ? -1 : parent.indexOfChild(this);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
