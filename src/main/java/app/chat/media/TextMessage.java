package app.chat.media;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.ChatMessage;

/**
 * Chat item holding a text message. A reply starts with the quoted text as "::quote::\n\n"; the
 * quote is shown in the reply box above the message.
 */
public class TextMessage extends ChatMessage {

    private static final Pattern QUOTE = Pattern.compile("^::(.+(?:\\n*.)*)::\\n\\n");

    public String text;

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sent messages sit on the right with the user's bubble; received ones on the left.
     */
    public void bind(ChatActivity activity, TextView dateTextView, final EmojiTextView messageTextView, EmojiTextView replyToTextView, LinearLayout replyToLayout, final View chatBubbleView, LinearLayout chatLayoutBody, LinearLayout baseLayout, LinearLayout chatLayoutTail) {
        Matcher quote = QUOTE.matcher(text);
        if (quote.find()) {
            replyToLayout.setVisibility(View.VISIBLE);
            replyToTextView.setText(quote.group(1));
            messageTextView.setText(text.substring(quote.end()));
        } else {
            // Holders are recycled, so the reply box is hidden explicitly.
            replyToLayout.setVisibility(View.GONE);
            replyToTextView.setText("");
            messageTextView.setText(text);
        }

        dateTextView.setText(this.createdDate);

        LinearLayout.LayoutParams chatLayoutParams;
        RelativeLayout.LayoutParams baseLayoutParams;
        LinearLayout.LayoutParams marginLayoutParams;

        if (sent) {
            chatLayoutBody.setBackgroundResource(AppUtils.getChatBackgroundDrawable(activity));
            chatLayoutParams = (LinearLayout.LayoutParams) chatLayoutBody.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            chatLayoutBody.setLayoutParams(chatLayoutParams);
            baseLayoutParams = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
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
            marginLayoutParams.setMargins(20, 10, 40, 10);
        } else {
            switch (AppUtils.getThemeMode(activity)) {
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
        chatLayoutTail.setLayoutParams(marginLayoutParams);

        // Touching the text or the date presses the whole bubble, as on the removed-message row.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    chatBubbleView.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    chatBubbleView.setPressed(false);
                }
                return false;
            }
        };
        messageTextView.setOnTouchListener(touchListener);
        dateTextView.setOnTouchListener(touchListener);
    }
}
