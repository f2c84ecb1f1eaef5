/*
 * Shows a placeholder bubble for a removed chat message. The text and background depend on whether
 * the user sent the message. Sent bubbles align right and received ones align left, with mirrored
 * tail margins. A shared touch listener on the message and date text mirrors the press state onto
 * the bubble view and forwards a click to the message text.
 */
package app.chat.media;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.ChatMessage;

public class RemovedMessageItem extends ChatMessage {

    public void bindRemovedMessage(final ChatActivity activity, TextView dateTextView, EmojiTextView messageTextView, TextView chatMessageStatusTextView, LinearLayout messageLayoutLinearLayout, View chatBubbleView, final LinearLayout chatLayoutBody, LinearLayout baseLayout, LinearLayout chatLayoutTail) {
        dateTextView.setText(this.createdDate);

        LinearLayout.LayoutParams chatLayoutParams;
        RelativeLayout.LayoutParams baseLayoutParams;
        LinearLayout.LayoutParams marginLayoutParams;

        // Sent messages show youRemovedMsg and use the user's chat background from AppUtils;
        // received ones show removedMsg and get a theme-based background below.
        if (sent) {
            messageTextView.setText(activity.getString(R.string.youRemovedMsg));
            chatLayoutBody.setBackgroundResource(AppUtils.getChatBackgroundDrawable(activity));
            chatLayoutParams = (LinearLayout.LayoutParams) chatLayoutBody.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            chatLayoutBody.setLayoutParams(chatLayoutParams);
            baseLayoutParams = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
            // Clearing ALIGN_PARENT_LEFT before adding ALIGN_PARENT_RIGHT stops both rules from
            // holding when the layout was last aligned the other way, and the received branch does
            // the reverse.
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            baseLayout.setLayoutParams(baseLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            messageTextView.setLayoutParams(chatLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            dateTextView.setLayoutParams(chatLayoutParams);
            marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
            // Margins are left, top, right, bottom, and the received branch swaps the 20 and the
            // 40.
            marginLayoutParams.setMargins(20, 10, 40, 10);
        } else {
            messageTextView.setText(activity.getString(R.string.removedMsg));

            int themeMode = AppUtils.getThemeMode(activity);
            // Only the two night modes set a background, so any other value keeps the current one.
            switch (themeMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    chatLayoutBody.setBackgroundResource(R.drawable.layer_list_chat_out);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    chatLayoutBody.setBackgroundResource(R.drawable.layer_list_chat_out_dark_theme);
                    break;
            }

            chatLayoutParams = (LinearLayout.LayoutParams) chatLayoutBody.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            chatLayoutBody.setLayoutParams(chatLayoutParams);
            baseLayoutParams = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            baseLayout.setLayoutParams(baseLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            messageTextView.setLayoutParams(chatLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            dateTextView.setLayoutParams(chatLayoutParams);
            marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
            marginLayoutParams.setMargins(40, 10, 20, 10);
        }
        // Both branches only edit the margin object, so it is applied once here.
        chatLayoutTail.setLayoutParams(marginLayoutParams);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press on either text view highlights the bubble view on ACTION_DOWN and clears
                // it on ACTION_UP or ACTION_CANCEL; other actions leave the pressed state
                // unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    chatBubbleView.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    chatBubbleView.setPressed(false);
                }
                // performClick runs for every touch event, not just the final up, and returning
                // false lets the view go on with its own touch handling.
                messageTextView.performClick();
                return false;
            }
        };
        messageTextView.setOnTouchListener(touchListener);
        dateTextView.setOnTouchListener(touchListener);
    }
}
