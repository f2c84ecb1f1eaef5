package registry;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiProvider;

/**
 * Installs the emoji set that the emoji views and the emoji popup draw with. It must run before
 * any emoji view is created.
 */
public final class ProviderRegistry {

    private ProviderRegistry() {
    }

    public static void install(EmojiProvider provider) {
        EmojiManager.install(provider);
    }
}
