/*
 * Robolectric test of a text chat between the app's user and a contact, checked against the server
 * through ChatPair. It covers history paging, the friend's last seen, a reply quote made by
 * swiping a row, an emoji message, a keyboard sticker and blank input. It then covers the friend's
 * quoted reply, the read mark set on leaving, and a draft restored on reopening. `last` and
 * `unread` read the server state that the checks compare against. tearDown stops the app's
 * services before closing the peer device.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import beltavel.main.chat.ChatActivity;

/**
 * Text chat between the app's user and a contact, opened from the contacts list: history pages,
 * the friend's last seen, text with emoji, a swiped reply quote, a keyboard sticker, empty input,
 * the writing signal, the friend's quoted reply, and on leaving the read mark and the draft kept.
 * (The friend's writing and recording signals in the open chat: PushMessagesTest.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class ChatTextTest {
    /**
     * Built per test; null-checked in tearDown in case construction failed.
     */
    private ChatPair pair;

    @After
    public void tearDown() {
        AppHost.stopServices();
        if (pair != null) pair.close();
    }

    @Test
    public void textChatReachesBothSides() throws Exception {
        pair = new ChatPair();
        for (int i = 1; i <= 25; i++) pair.friendSends(1, "m" + i);
        ChatActivity chat = pair.open();
        RecyclerView rv = chat.findViewById(R.id.rv);
        AppHost.waitUntil("first page", () -> ChatPair.row(rv, "m25") != null);
        // 25 messages give 21 rows on the first page and 26 after the older page loads, five more
        // (m1 to m5).
        assertEquals(21, rv.getAdapter().getItemCount());
        assertEquals("Online", ((TextView) chat.findViewById(R.id.isWriting)).getText().toString()); // the friend's last seen
        // Scrolling to the top asks for the older page.
        rv.scrollToPosition(0);
        AppHost.waitUntil("older page", () -> rv.getAdapter().getItemCount() == 26);
        rv.scrollToPosition(1);
        AppHost.waitUntil("oldest", () -> ChatPair.row(rv, "m1") != null);

        rv.scrollToPosition(25);
        AppHost.waitUntil("newest", () -> ChatPair.row(rv, "m25") != null);
        View m25 = ChatPair.row(rv, "m25");
        // Dragging the newest row 250 px to the right starts a reply, and the quote bar shows m25.
        ChatPair.drag(rv, m25.getX() + 5, m25.getY() + m25.getHeight() / 2f, 250);
        TextView quote = chat.findViewById(R.id.TVreplyTo);
        assertTrue(quote.isShown());
        assertEquals("m25", quote.getText().toString());

        EditText input = chat.findViewById(R.id.emojicon_edit_text);
        // Blank input is submitted once; the later counts show that it sent nothing.
        input.setText("   ");
        chat.findViewById(R.id.submit_btn).performClick();
        input.setText("hi \uD83D\uDE00");
        chat.findViewById(R.id.submit_btn).performClick();
        // The sent text is type 1 with the quote written in front as "::m25::\n\n"; the quote bar
        // then hides.
        AppHost.waitUntil("text", () -> "1 ::m25::\n\nhi \uD83D\uDE00".equals(last()));
        assertFalse(quote.isShown());

        EditorInfo info = new EditorInfo();
        // Simulates a keyboard committing a GIF; the app sends it as type 5 with the content Uri
        // as its content.
        InputConnectionCompat.commitContent(input.onCreateInputConnection(info), info,
                new InputContentInfoCompat(Uri.parse("content://keyboard.example/cat.gif"),
                        new ClipDescription("gif", new String[]{"image/gif"}), null), 0, null);
        AppHost.waitUntil("sticker", () -> "5 content://keyboard.example/cat.gif".equals(last()));
        // The blank input sent nothing: 25 + text + sticker, 20 a page.
        assertEquals(7, pair.history(pair.friend, 2).size());
        // One row more than the 27 messages, matching 21 rows for the first 20.
        assertEquals(28, rv.getAdapter().getItemCount());
        // Typing made the app push "is writing" to the friend's token.
        assertTrue(pair.friendPushes().toString().contains("is writing"));

        pair.friendSends(1, "::hi \uD83D\uDE00::\n\nunread"); // the friend's quoted reply
        AppHost.waitUntil("live message", () -> ChatPair.row(rv, "unread") != null);
        // The row shows the quoted text in replyTo, without the :: markers.
        assertEquals("hi \uD83D\uDE00", ((TextView) ChatPair.row(rv, "unread").findViewById(R.id.replyTo)).getText().toString());
        // My contact row on the server marks the friend's new message as unread.
        assertTrue(unread());
        input.setText("draft");
        // Leaving the chat sets the read mark on the server.
        pair.leave();
        AppHost.waitUntil("read on leaving", () -> !unread());
        // Drains the friend's pushes so the final check only sees those sent after the reopening.
        pair.friendPushes();
        ChatActivity again = pair.reopen();
        assertEquals("draft", ((EditText) again.findViewById(R.id.emojicon_edit_text)).getText().toString());
        // With the draft restored, the submit button is visible.
        assertEquals(View.VISIBLE, again.findViewById(R.id.submit_btn).getVisibility());
        pair.friendSends(1, "later");
        pair.leave();
        AppHost.waitUntil("read again", () -> !unread());
        // Restoring a draft into the input must not send a writing signal.
        assertFalse(pair.friendPushes().toString().contains("is writing")); // a restored draft is not typing
    }

    /** The newest message the friend gets: "type content". */
    private String last() {
        List<Map<String, Object>> page = pair.history(pair.friend, 1);
        Map<String, Object> m = page.get(page.size() - 1);
        return m.get("type_message") + " " + m.get("content");
    }

    private boolean unread() {
        // Me has one contact, the friend, so entry 0 is that chat's row.
        return (Boolean) ((Map<?, ?>) ((List<?>) pair.call("getContacts", "username", pair.me).get("data")).get(0)).get("is_new_message");
    }
}
