package beltavel.main;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.util.AppUtils;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatActivity;
import media.S3FileTransfer;
import beltavel.main.main.PrincipalTabs;

/**
 * Two new accounts made contacts through sendRequest + update_list_requests: "me", the app's user,
 * and "friend", whose device is a PeerDevice.
 */
final class ChatPair implements AutoCloseable {
    final PeerDevice peer;
    final String me, friend;
    final int myId, friendId;
    final String chatId;
    PrincipalTabs tabs;
    ActivityController<ChatActivity> chat;

    ChatPair() throws Exception {
        peer = new PeerDevice("chat" + System.nanoTime());
        me = peer.signUp("m");
        friend = peer.signUp("f");
        call("sendRequest", "from_username", friend, "to_username", me);
        call("update_list_requests", "from_username", me, "to_username", friend, "accepted", true);
        Map<?, ?> row = (Map<?, ?>) ((List<?>) call("getContacts", "username", friend).get("data")).get(0);
        myId = (Integer) row.get("person2__id");
        chatId = String.valueOf(row.get("friend_chat"));
        Map<?, ?> mine = (Map<?, ?>) ((List<?>) call("getContacts", "username", me).get("data")).get(0);
        friendId = (Integer) mine.get("person2__id");
        call("refreshToken", "username", friend, "refreshedToken", "tok-" + friend);
    }

    /** The pushes queued for the friend's device since the last look, as "message" -> args JSON. */
    List<String> friendPushes() throws Exception {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:5380/pushes?token=tok-" + friend).openStream()) {
            org.json.JSONArray a = new org.json.JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString("message") + " " + a.getJSONObject(i).getString("args"));
            return l;
        }
    }

    /** Sends a command from the friend's device and returns its response map. */
    @SuppressWarnings("unchecked")
    Map<String, Object> call(String command, Object... keyValues) {
        try {
            Map<String, Object> params = new java.util.HashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) params.put((String) keyValues[i], keyValues[i + 1]);
            return (Map<String, Object>) peer.call(command, params).get("response");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** n new contacts of mine like me (the app hears of it through "update votes" pushes). */
    void likedBy(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            String u = peer.signUp("v");
            call("sendRequest", "from_username", u, "to_username", me);
            call("update_list_requests", "from_username", me, "to_username", u, "accepted", true);
            call("update_vote", "from_username", u, "to_username", me, "is_positive_vote", "true");
        }
    }

    /** A profile as the other user sees it: "numLikes/numDislikes liked|disliked|-" of who by whom. */
    String profile(String of, String by) {
        Map<String, Object> p = call("get_info_profile", "from_username", by, "to_username", of);
        return p.get("numLikes") + "/" + p.get("numDislikes") + " " + (Boolean.TRUE.equals(p.get("liked")) ? "liked"
                : Boolean.TRUE.equals(p.get("disliked")) ? "disliked" : "-");
    }

    /** The friend sends a message of the given type (1 text_msg, else url_file). */
    void friendSends(int type, String content) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'0000'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        call("send_msg", "username", friend, "idFriend", String.valueOf(myId), "type_message", type,
                "timestamp", utc.format(new Date()) + System.nanoTime() % 10, type == 1 ? "text_msg" : "url_file", content);
    }

    /** The friend's device uploads a file as the app does (S3FileTransfer); returns its url_file. */
    String friendUploads(String kind, File file) throws Exception {
        String name = java.net.URLEncoder.encode(friend + System.nanoTime() + file.getName().substring(file.getName().lastIndexOf('.')), "UTF-8");
        final com.amazonaws.mobileconnectors.s3.transferutility.TransferState[] state = {null};
        S3FileTransfer.upload(AppHost.app(), "files/" + kind + "Messages/" + name, file, new com.amazonaws.mobileconnectors.s3.transferutility.TransferListener() {
            public void onStateChanged(int id, com.amazonaws.mobileconnectors.s3.transferutility.TransferState s) {
                state[0] = s;
            }

            public void onProgressChanged(int id, long current, long total) {
            }

            public void onError(int id, Exception e) {
                throw new AssertionError(e);
            }
        });
        AppHost.waitUntil("upload", () -> state[0] == com.amazonaws.mobileconnectors.s3.transferutility.TransferState.COMPLETED);
        return kind + "Messages/" + name;
    }

    /** The history page as a user gets it, each message's Base64 content decoded into "content". */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> history(String user, int page) {
        Map<String, Object> r = call("get_messages_chat", "idChat", chatId, "username", user,
                "idFriend", String.valueOf(user.equals(me) ? friendId : myId), "page", page, "fullMsgs", false);
        List<Map<String, Object>> data = (List<Map<String, Object>>) r.get("data");
        for (Map<String, Object> m : data) {
            String b64 = (String) m.get((Integer) m.get("type_message") == 1 ? "text_msg" : "url_file");
            m.put("content", new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8));
        }
        return data;
    }

    /** Logs the app in as me and opens the chat with the friend from the contacts list. */
    ChatActivity open() {
        tabs = AppHost.logIn(me, "pw1");
        return reopen();
    }

    /** Opens the chat again from the contacts list of the open tabs. */
    ChatActivity reopen() {
        View decor = tabs.getWindow().getDecorView();
        AppHost.waitUntil("contact row", () -> row(decor, friend) != null);
        row(decor, friend).performClick();
        chat = Robolectric.buildActivity(ChatActivity.class, AppHost.waitForStart(ChatActivity.class)).setup();
        return chat.get();
    }

    /** Presses back in the chat; the host ends the activity the app finished. */
    void leave() {
        chat.get().onBackPressed();
        if (chat.get().isFinishing()) chat.pause().stop().destroy();
    }

    /** Lets the clock run for ms, drawing the view's window each frame as the screen would. */
    static void frames(View view, int ms) {
        view = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < ms; i += 16) {
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** A new file of random bytes. */
    static File randomFile(File dir, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new java.util.Random().nextBytes(bytes);
        File file = new File(dir, name);
        java.nio.file.Files.write(file.toPath(), bytes);
        return file;
    }

    /** What storage serves for a key, read from AppUtils.buildS3Url as any device would. */
    static byte[] download(String key) throws Exception {
        try (java.io.InputStream in = new java.net.URL(AppUtils.buildS3Url(key)).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Drops the storage client an earlier test built with its own context (static state). */
    static void freshStorageClient() throws Exception {
        java.lang.reflect.Field field = S3FileTransfer.class.getDeclaredField("transferUtility");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The list row under root showing exactly this text, or null. */
    static View row(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (!((android.widget.TextView) v).getText().toString().equals(text) || !v.isShown()) continue;
            while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            if (v.getParent() instanceof RecyclerView) return v;
        }
        return null;
    }

    /** A tap, or a long press, on a list row through the list's touch handling. */
    static void press(boolean longPress, View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to show an Alert with this message. */
    static void alert(String message) {
        AppHost.waitUntil("alert " + message, () -> {
            for (android.content.Intent i; (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(Alert.class.getName()) && message.equals(i.getStringExtra("message"))) return true;
            return false;
        });
    }

    /** Answers yes in the dialog on screen. */
    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A finger dragged dx across the view from (x, y), the window drawn each frame as the screen would. */
    static void drag(View view, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
            frames(view, 16);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + dx, y, 0));
        frames(view, 1000);
    }

    @Override
    public void close() {
        peer.close();
    }
}
