/*
 * Forwards every call of the EmojiAndroidProvider interface unchanged to one GoogleEmojiProvider,
 * so the categories, their icons and each emoji's drawable all come from that single delegate.
 */
package provider;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.vanniktech.emoji.Emoji;
import com.vanniktech.emoji.EmojiAndroidProvider;
import com.vanniktech.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

/**
 * The app's emoji set: the Google emoji images.
 */
public class DefaultProvider implements EmojiAndroidProvider {
    /**
     * Created with the provider and used by all four methods; release passes straight on to it, so
     * freeing images here frees the delegate's.
     */
    private final GoogleEmojiProvider googleProvider = new GoogleEmojiProvider();

    @Override
    public EmojiCategory[] getCategories() {
        return googleProvider.getCategories();
    }

    @Override
    public int getIcon(EmojiCategory category) {
        return googleProvider.getIcon(category);
    }

    @Override
    public Drawable getDrawable(Emoji emoji, Context context) {
        return googleProvider.getDrawable(emoji, context);
    }

    @Override
    public void release() {
        googleProvider.release();
    }
}
