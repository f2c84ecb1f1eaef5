package app.util;

/**
 * Names of the SharedPreferences files the app keeps besides the default preferences. Several
 * names are aliases for the same file.
 */
public final class PreferenceKeys {

    /** Chat drafts per idChat, "text:::::reply:::::bool"; ":::::" is an empty draft. */
    public static final String CHAT_DRAFTS = "chatDrafts";
    public static final String CHAT_MESSAGES = CHAT_DRAFTS;

    /** Preview of the last message per idChat. */
    public static final String CHAT_PREVIEWS = "lastMessages";
    public static final String LAST_MESSAGES = CHAT_PREVIEWS;
    public static final String lastMessagePrefsName = CHAT_PREVIEWS;
    public static final String chatPreferencesName = CHAT_PREVIEWS;

    /** UTC timestamp of the newest message per idChat. */
    public static final String CHAT_TIMESTAMPS = "lastMessagesTime";
    public static final String lastMessageTimePrefsName = CHAT_TIMESTAMPS;

    private PreferenceKeys() {
    }
}
