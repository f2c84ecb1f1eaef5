package app.util;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns every match of the added patterns in a TextView's text into a coloured, clickable span.
 * A click passes the whole match, as found in the text, to the pattern's listener.
 */
public class MentionLinkifier {

    public interface OnMentionClickListener {
        void onMentionClick(String mention);
    }

    private static class MentionLink {
        Pattern pattern;
        int color;
        OnMentionClickListener listener;

        MentionLink(Pattern pattern, int color, OnMentionClickListener listener) {
            this.pattern = pattern;
            this.color = color;
            this.listener = listener;
        }
    }

    private final List<MentionLink> links = new ArrayList<>();

    public MentionLinkifier() {
    }

    public MentionLinkifier addMentionLinks(Pattern pattern, int color, OnMentionClickListener listener) {
        links.add(new MentionLink(pattern, color, listener));
        return this;
    }

    /**
     * Applies the links to the text the view holds now and makes the view's links clickable.
     */
    public void into(TextView textView) {
        SpannableString text = SpannableString.valueOf(textView.getText());
        for (final MentionLink link : links) {
            Matcher matcher = link.pattern.matcher(text);
            while (matcher.find()) {
                final String mention = matcher.group();
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        link.listener.onMentionClick(mention);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(link.color);
                    }
                }, matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
