/*
 * Robolectric tests of selecting messages in the chat and of the like/dislike rules, driven
 * through ChatPair. The first test selects rows by long press and tap, copies them and deletes
 * them for me or for everyone. It then checks the server history of both users, and that links in
 * a young chat lead to a dislike of the app's own user. The second test fills the chat past the
 * message threshold, raises my score with likes from new contacts, and then likes and dislikes the
 * friend. tearDown stops the app's services before closing the peer device.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.ChatAdapter;

/** Selecting chat messages (copy, delete for me, delete for everyone) and the like/dislike rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class ChatSelectionVotesTest {
    /**
     * Null until the test builds it; tearDown closes it only when set.
     */
    private ChatPair pair;

    @After
    public void tearDown() {
        AppHost.stopServices();
        if (pair != null) pair.close();
    }

    /**
     * Types into the chat input and taps submit without waiting; callers poll the server history
     * for the result.
     */
    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.emojicon_edit_text)).setText(text);
        chat.findViewById(R.id.submit_btn).performClick();
    }

    /**
     * Joins content and was_removed of each message on the user's first page, e.g. "f1false true
     * ..." where a message removed for everyone has empty content and adds only "true".
     */
    private String contents(String user) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> m : pair.history(user, 1)) b.append(m.get("content")).append(m.get("was_removed")).append(' ');
        return b.toString().trim();
    }

    @Test
    public void selectedMessagesAreCopiedAndDeleted() throws Exception {
        pair = new ChatPair();
        pair.friendSends(1, "f1");
        pair.friendSends(1, "f2");
        ChatActivity chat = pair.open();
        RecyclerView rv = chat.findViewById(R.id.rv);
        AppHost.waitUntil("history", () -> ChatPair.row(rv, "f2") != null);
        send(chat, "a1");
        // "::f1::\n\na2" is a2 quoting f1; the list row shows "a2", which is how row(rv, "a2")
        // finds it.
        send(chat, "::f1::\n\na2");
        // Four messages are on the server: f1, f2, a1, a2.
        AppHost.waitUntil("sent", () -> pair.history(pair.friend, 1).size() == 4);

        // The long press starts selection mode and the tap adds a second row, so the counter reads
        // 2.
        ChatPair.press(true, ChatPair.row(rv, "f1"));
        ChatPair.press(false, ChatPair.row(rv, "a2"));
        assertEquals("2", ((TextView) chat.findViewById(R.id.counterSelections)).getText().toString());
        chat.findViewById(R.id.copy_message).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copied message is "author: text" on its own line; my own messages have an empty
        // author and the quote prefix is dropped.
        assertEquals(pair.friend + ": f1\n: a2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also ends selection mode.
        assertFalse(((ChatAdapter) rv.getAdapter()).selectionTracker.hasSelection());

        ChatPair.press(true, ChatPair.row(rv, "f2"));
        chat.findViewById(R.id.delete_messages).performClick();
        ChatPair.confirm(); // only "for me" is offered for a friend's message
        ChatPair.press(true, ChatPair.row(rv, "a1"));
        chat.findViewById(R.id.delete_messages).performClick();
        ChatPair.confirm(); // for everyone
        // Trace for me: f1 kept, f2 gone (deleted for me), a1 "true" with empty content, a2 kept;
        // the friend still sees f2.
        AppHost.waitUntil("deleted", () -> contents(pair.me).equals("f1false true ::f1::\n\na2false"));
        assertEquals("f1false f2false true ::f1::\n\na2false", contents(pair.friend));
        // The list keeps four rows, and a1 shows as the youRemovedMsg text.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertTrue(ChatPair.row(rv, chat.getString(R.string.youRemovedMsg)) != null);

        // Liking needs 700 messages in the chat.
        chat.findViewById(R.id.btnLike).performClick();
        // The refusal is an Alert activity; ChatPair.alert drains started activities until one
        // carries this message.
        ChatPair.alert(chat.getString(R.string.youCantLike2));
        // Links in a new chat are strikes; the fifth makes the app give its own user a dislike.
        for (int i = 1; i <= 5; i++) send(chat, "see site" + i + ".example");
        // Seen by the friend, my profile counts one dislike, and the friend did not cast it, so
        // "-".
        AppHost.waitUntil("self dislike", () -> pair.profile(pair.me, pair.friend).equals("0/1 -"));
        // The friend's counts are untouched by the strikes.
        assertEquals("0/0 -", pair.profile(pair.friend, pair.me));
    }

    @Test
    public void trustedUserLikesAndDislikes() throws Exception {
        pair = new ChatPair();
        // 700 friend messages meet the liking threshold, so only the score rule can block
        // disliking below.
        for (int i = 1; i <= 700; i++) pair.friendSends(1, "m" + i);
        ChatActivity chat = pair.open();
        AppHost.waitUntil("history", () -> ChatPair.row(chat.findViewById(R.id.rv), "m700") != null);
        // Disliking needs likes - dislikes >= 2.
        chat.findViewById(R.id.btnDislike).performClick();
        ChatPair.alert(chat.getString(R.string.youCantDislike2));
        // Two new contacts like me; the app learns of it through pushes and stores likesUser,
        // making likes - dislikes = 2.
        pair.likedBy(2);
        AppHost.waitUntil("likes pushed", () -> PreferenceManager.getDefaultSharedPreferences(chat).getInt("likesUser", 0) == 2);

        // Liking needs a confirm; withdrawing it with a second tap does not.
        chat.findViewById(R.id.btnLike).performClick();
        ChatPair.confirm();
        AppHost.waitUntil("like", () -> pair.profile(pair.friend, pair.me).equals("1/0 liked"));
        chat.findViewById(R.id.btnLike).performClick(); // a second tap withdraws it
        AppHost.waitUntil("like withdrawn", () -> pair.profile(pair.friend, pair.me).equals("0/0 -"));
        // Same pattern for dislikes: confirm to cast, a plain second tap to withdraw.
        chat.findViewById(R.id.btnDislike).performClick();
        ChatPair.confirm();
        AppHost.waitUntil("dislike", () -> pair.profile(pair.friend, pair.me).equals("0/1 disliked"));
        chat.findViewById(R.id.btnDislike).performClick();
        AppHost.waitUntil("dislike withdrawn", () -> pair.profile(pair.friend, pair.me).equals("0/0 -"));
    }
}
