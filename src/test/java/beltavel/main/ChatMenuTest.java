/*
 * Robolectric tests of the chat screen between two server accounts built by ChatPair. One test
 * checks that the chat tutorial shows on the first opening only. The other checks that each header
 * or menu action reaches the server: the friend's profile, toolbar colour, wallpaper, clearing the
 * chat and blocking. Each test creates the `pair` field before opening the chat, because `open`
 * logs in as "me" and taps the friend's contact row. tearDown stops the app's services and then
 * closes the peer device.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import beltavel.main.chat.ChatActivity;
import beltavel.main.profile.ProfileDetailActivity;

/** The chat's header and menu: the friend's profile, colour, wallpaper, clearing the chat, blocking. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class ChatMenuTest {
    /**
     * Assigned first in each test; stays null if ChatPair's constructor throws, which the null
     * check in tearDown allows for.
     */
    private ChatPair pair;

    @After
    public void tearDown() {
        AppHost.stopServices();
        if (pair != null) pair.close();
    }

    @Test
    public void tutorialWalksItsTargetsOnce() throws Exception {
        pair = new ChatPair();
        ChatActivity chat = pair.open();
        // Running the queued main-looper tasks lets the tutorial appear and its preference be
        // written.
        shadowOf(Looper.getMainLooper()).idle();
        // Read before any target is tapped, so the flag is set as soon as the tutorial is shown,
        // not when it ends.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(chat).getBoolean("isDoneTutoChat", false));
        // Three taps on next_target step through every target; idling two seconds afterwards lets
        // the tutorial close, so its view is gone.
        for (int i = 0; i < 3; i++) chat.getWindow().getDecorView().findViewById(R.id.next_target).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(chat.getWindow().getDecorView().findViewById(R.id.next_target));
        // Back press, then reopening from the contact row: with the flag already set, the tutorial
        // view must not appear again.
        pair.leave();
        ChatActivity again = pair.reopen();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getWindow().getDecorView().findViewById(R.id.next_target));
    }

    @Test
    public void menuActionsReachTheServer() throws Exception {
        pair = new ChatPair();
        // Sent before the chat opens, so "hello" arrives with the history page rather than as a
        // live message.
        pair.friendSends(1, "hello");
        ChatActivity chat = pair.open();
        RecyclerView rv = chat.findViewById(R.id.rv);
        AppHost.waitUntil("history", () -> ChatPair.row(rv, "hello") != null);

        // Tapping the header starts ProfileDetailActivity, whose "data" extra is JSON holding the
        // friend's username.
        chat.findViewById(R.id.head).performClick();
        Intent profile = AppHost.waitForStart(ProfileDetailActivity.class);
        assertEquals(pair.friend, new JSONObject(profile.getStringExtra("data")).getString("username"));

        shadowOf(chat).clickMenuItem(R.id.change_color);
        // The colour dialog holds swatches in a GridLayout; the test picks the one at index 2 and
        // expects R.color.color3 as the toolbar colour.
        ChatPair.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(2).performClick();
        ChatPair.confirm();
        // After the colour change the test reads the activity from the controller again rather
        // than reusing `chat`.
        ChatActivity recolored = pair.chat.get();
        assertEquals(ContextCompat.getColor(chat, R.color.color3),
                ((ColorDrawable) recolored.findViewById(R.id.toolbar).getBackground()).getColor());

        // Granted up front so the wallpaper action goes on to the picker instead of asking for
        // permissions.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(recolored).clickMenuItem(R.id.wallpaper);
        AppHost.waitUntil("chooser", () -> shadowOf(recolored).peekNextStartedActivityForResult() != null);
        // A 60x90 solid blue PNG, returned to the pending picker as a RESULT_OK file Uri.
        File picture = new File(chat.getCacheDir(), "wall.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(recolored).receiveResult(shadowOf(recolored).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The app stores its own copy of the picked picture and records a path ending in .jpg
        // under pathWallpaper.
        AppHost.waitUntil("wallpaper", () -> PreferenceManager.getDefaultSharedPreferences(chat).getString("pathWallpaper", "").endsWith(".jpg"));
        int pixel = ((BitmapDrawable) recolored.getWindow().getDecorView().getBackground()).getBitmap().getPixel(5, 5);
        // The thresholds allow for JPEG loss: pixel (5, 5) must stay close to pure blue.
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 15); // the picked picture, as a JPEG

        shadowOf(recolored).clickMenuItem(R.id.clear_chat);
        ChatPair.confirm();
        // Clearing affects only my side: my first history page is empty while the friend's still
        // holds the one message.
        AppHost.waitUntil("cleared", () -> pair.history(pair.me, 1).isEmpty());
        assertEquals(1, pair.history(pair.friend, 1).size());
        assertEquals(1, ((RecyclerView) recolored.findViewById(R.id.rv)).getAdapter().getItemCount());

        shadowOf(recolored).clickMenuItem(R.id.block_contact);
        // Blocking closes the chat at once, and the server then lists no contacts for the friend.
        ChatPair.confirm();
        assertTrue(recolored.isFinishing());
        AppHost.waitUntil("blocked", () -> ((List<?>) pair.call("getContacts", "username", pair.friend).get("data")).isEmpty());
    }
}
