/*
 * Robolectric tests that have a ChatPair push chat events from the friend to the logged-in user,
 * and check where each event appears. In an open chat, events show in the status line and the
 * message list. Otherwise they show as a notification posted under the friend's id, together with
 * the launcher badge and the chats list's new-message marker. Each test stores its ChatPair in the
 * field so that tearDown can close it after AppHost's services stop. The helpers read page 1 of
 * the friend's history from the server to get the newest entry's timestamp or content.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import beltavel.main.chat.ChatActivity;
import contactlist.ContactsFragment;

/** Message pushes from a contact (PeerDevice) to the app's user: the open chat, the notification and its actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayServicesHost.class, JobHost.class}, qualifiers = "w411dp-h891dp-xxhdpi")
public class PushMessagesTest {
    // Set by each test and closed in tearDown; it stays null if the ChatPair constructor throws.
    private ChatPair pair;

    @After
    public void tearDown() {
        AppHost.stopServices();
        // Closed only when the test got as far as creating a pair, and only after AppHost's
        // services have stopped.
        if (pair != null) pair.close();
    }

    @Test
    public void openChatShowsTypingRecordingMessageAndRemovalAtOnce() throws Exception {
        pair = new ChatPair();
        ChatActivity chat = pair.open();
        TextView status = chat.findViewById(R.id.isWriting);
        RecyclerView rv = chat.findViewById(R.id.rv);
        // The user's own id as text; the friend's events name it as idFriend.
        String me = String.valueOf(pair.myId);
        // call takes its arguments as alternating keys and values; the event is sent as the
        // friend, addressed to the user's id.
        pair.call("send_is_writing", "username", pair.friend, "idFriend", me);
        AppHost.waitUntil("typing", () -> status.isShown() && status.getText().toString().equals(chat.getString(R.string.isWriting)));
        pair.call("send_is_recording", "username", pair.friend, "idFriend", me);
        // Recording replaces the typing text in the same status view.
        AppHost.waitUntil("recording", () -> status.getText().toString().equals(chat.getString(R.string.isRecording)));
        pair.friendSends(1, "live hello");
        AppHost.waitUntil("message", () -> TabsHost.row(rv, "live hello") != null);
        // Once the message row is shown, the status line is gone.
        assertEquals(View.GONE, status.getVisibility());
        // While the chat is open, the message posts no notification.
        assertNull(notification(pair.friendId));
        // Removes the message for everyone by the stamp of the newest history entry, which is
        // "live hello" because it was just sent.
        pair.call("remove_msgs", "username", pair.friend, "idChat", pair.chatId, "isForEveryone", true,
                "timeStampList", Collections.singletonList(lastStamp()));
        AppHost.waitUntil("removal", () -> TabsHost.row(rv, "live hello") == null);
    }

    @Test
    public void closedChatNotifiesGroupedWithBadgeAndItsReplyAndMarkAsReadWork() throws Exception {
        pair = new ChatPair();
        // Installed before login so that LauncherHost.badge can be read later.
        LauncherHost.install();
        pair.tabs = AppHost.logIn(pair.me, "pw1");
        // Tab 1 holds ContactsFragment; the friend's row must be listed before the marker can be
        // checked.
        TabsHost.select(pair.tabs, 1);
        TabsHost.waitShown(pair.tabs, ContactsFragment.class, pair.friend);
        assertFalse(unreadShown());
        pair.friendSends(1, "one");
        pair.friendSends(1, "two");
        // Both messages are merged into the notification's one messaging-style message, joined by
        // a newline.
        AppHost.waitUntil("grouped", () -> "one\ntwo".equals(text(pair.friendId)));
        AppHost.waitUntil("chats list reloaded", this::unreadShown);
        Notification n = notification(pair.friendId);
        assertEquals("2 new messages from " + pair.friend,
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getUser().getName());
        // Two messages from one friend give a badge of 1.
        assertEquals(1, LauncherHost.badge);

        // Builds the reply as the system would: the typed text goes under "key_chat_reply" into a
        // fill-in intent through action 0's remote inputs, then the action's PendingIntent is sent
        // with that intent.
        Bundle typed = new Bundle();
        typed.putString("key_chat_reply", "back at you");
        Intent fill = new Intent();
        NotificationCompat.Action reply = NotificationCompat.getAction(n, 0);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, typed);
        reply.actionIntent.send(AppHost.app(), 0, fill);
        // The reply goes out through queued work, so JobHost.runWork is retried until it reports
        // that something ran.
        AppHost.waitUntil("reply job", () -> ok(() -> JobHost.runWork() > 0));
        AppHost.waitUntil("reply at sender", () -> ok(() -> "back at you".equals(last("content"))));
        // A sent reply clears the notification, the badge and the marker in the chats list.
        assertNull(notification(pair.friendId));
        assertEquals(0, LauncherHost.badge);
        assertFalse(unreadShown());

        pair.friendSends(1, "three");
        AppHost.waitUntil("third", () -> "three".equals(text(pair.friendId)));
        // The server's flag for the friend's chat is set again by the third message.
        assertEquals(true, unread());
        // Action 1 is mark-as-read; it is sent with no fill-in.
        NotificationCompat.getAction(notification(pair.friendId), 1).actionIntent.send();
        AppHost.waitUntil("mark job", () -> ok(() -> JobHost.runWork() > 0));
        AppHost.waitUntil("read at server", () -> ok(() -> !unread()));
        assertNull(notification(pair.friendId));
        assertEquals(0, LauncherHost.badge);
    }

    @Test
    public void removedMessagesAreRewrittenInTheNotification() throws Exception {
        pair = new ChatPair();
        pair.tabs = AppHost.logIn(pair.me, "pw1");
        // The quoted prefix and blank line do not reach the notification, which shows only
        // "first".
        pair.friendSends(1, "::quoted::\n\nfirst");
        // Kept before "second" is sent, because lastStamp then moves to the newer entry.
        String first = lastStamp();
        pair.friendSends(1, "second");
        AppHost.waitUntil("both", () -> "first\nsecond".equals(text(pair.friendId)));
        String removed = AppHost.app().getString(R.string.removedMsg);
        remove(lastStamp());
        // Only the removed line is rewritten to the removedMsg text; "first" keeps its place.
        AppHost.waitUntil("second removed", () -> ("first\n" + removed).equals(text(pair.friendId)));
        remove(first);
        AppHost.waitUntil("first removed", () -> (removed + "\n" + removed).equals(text(pair.friendId)));
    }

    @Test
    public void silencedContactsGetNoNotificationButStillCount() throws Exception {
        pair = new ChatPair();
        LauncherHost.install();
        pair.tabs = AppHost.logIn(pair.me, "pw1");
        String silence = AppHost.app().getString(R.string.noNotiContacts);
        // The preference key is the value of the noNotiContacts string resource.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean(silence, true).apply();
        pair.friendSends(1, "quiet");
        // The wait is on the badge, because a silenced message still raises it to 1.
        AppHost.waitUntil("counted", () -> LauncherHost.badge == 1);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean(silence, false).apply();
        pair.friendSends(1, "loud");
        // The first message text being "loud" shows that the silenced "quiet" did not enter the
        // notification.
        AppHost.waitUntil("only the loud one", () -> "loud".equals(text(pair.friendId)));
    }

    private void remove(String stamp) throws Exception {
        pair.call("remove_msgs", "username", pair.friend, "idChat", pair.chatId, "isForEveryone", true,
                "timeStampList", Collections.singletonList(stamp));
    }

    private String lastStamp() throws Exception {
        return last("info_date_str");
    }

    private String last(String key) throws Exception {
        List<Map<String, Object>> page = pair.history(pair.friend, 1);
        // Casts the key's value in the last entry of page 1 to String; an empty page makes get(-1)
        // throw.
        return (String) page.get(page.size() - 1).get(key);
    }

    /** The chats list marks the friend's chat as having new messages. */
    private boolean unreadShown() {
        // row is null while the friend is not listed, which counts as not shown.
        View row = TabsHost.row(TabsHost.page(pair.tabs, ContactsFragment.class), pair.friend);
        return row != null && row.findViewById(R.id.newMsg).isShown();
    }

    private boolean unread() throws Exception {
        // Reads is_new_message from the first contact returned by getContacts, which assumes the
        // friend is the user's only contact.
        return (Boolean) ((Map<?, ?>) ((List<?>) pair.call("getContacts", "username", pair.me).get("data")).get(0)).get("is_new_message");
    }

    static Notification notification(int id) {
        // Reads Robolectric's shadow NotificationManager by id and gives null when nothing is
        // posted under it. Shared with PushNotificationsTest.
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The notification's text: its conversation's one message, or its content text. */
    static String text(int id) {
        Notification n = notification(id);
        if (n == null) return null;
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        // Messaging-style notifications give their first message; others give EXTRA_TEXT.
        // String.valueOf turns a missing text into "null".
        return String.valueOf(style != null ? style.getMessages().get(0).getText() : n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static boolean ok(Callable<Boolean> check) {
        try {
            // Any exception from the check is rethrown as AssertionError, so calls that throw
            // checked exceptions can sit in waitUntil lambdas.
            return check.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
