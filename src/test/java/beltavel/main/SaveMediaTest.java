/*
 * Robolectric tests that drive media activities directly. SaveVidChat is given a local file path,
 * and its result is seen through the media scanner broadcast it sends. ChatActivity's wallpaper
 * menu starts a chooser whose first offered intent is run as DefaultWallpaper, and that activity's
 * result is fed back to the chat. scanned finds the saved file by its folder in the recorded
 * broadcasts.
 */
package beltavel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.util.AppUtils;
import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.DefaultWallpaper;
import beltavel.main.chat.SaveVidChat;

/**
 * Saving media: a chat video into the pictures folder, and the default wallpaper picked from the
 * chat's chooser. (SaveImgChat is run from a storage url by StorageTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SaveMediaTest {

    private static File scanned(String folder) {
        // Returns the first scan request whose path contains the folder as a whole path segment,
        // or null when none has been sent yet.
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                    && intent.getData().getPath().contains("/" + folder + "/"))
                return new File(intent.getData().getPath());
        return null;
    }

    @Test
    public void localVideoIsCopiedToPicturesAndScanned() throws Exception {
        // 300 KiB of bytes from seed 1, so each run writes the same clip to the cache dir.
        byte[] clip = new byte[300 * 1024];
        new Random(1).nextBytes(clip);
        File source = new File(AppHost.app().getCacheDir(), "clip.mp4");
        Files.write(source.toPath(), clip);

        Robolectric.buildActivity(SaveVidChat.class,
                new Intent(AppHost.app(), SaveVidChat.class).putExtra("urlVideo", source.getPath())).setup();
        // The scan broadcast under "TalkFi Videos" marks the end of the copy.
        AppHost.waitUntil("media scan", () -> scanned("TalkFi Videos") != null);
        File saved = scanned("TalkFi Videos");
        assertTrue(saved.getName().endsWith(".mp4"));
        // The saved file must match the source byte for byte.
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
        // The progress notification is gone once the copy is done.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager)
                AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void defaultWallpaperChoiceReachesTheChat() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.POST_NOTIFICATIONS);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // An old wallpaper path is stored so that its removal can be checked.
        prefs.edit().putString("pathWallpaper", "/sdcard/Pictures/old.jpg").apply();
        Intent open = new Intent(AppHost.app(), ChatActivity.class).putExtra("idChat", "7")
                .putExtra("id_friend", 7).putExtra("usernameFriend", "ana").putExtra("picture", "").putExtra("gender", "female")
                .putExtra("nameFriend", AppUtils.encodeBase64("Ana"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();

        shadowOf(chat).clickMenuItem(R.id.wallpaper);
        shadowOf(Looper.getMainLooper()).idle();
        // The wallpaper item starts a chooser for a result; its first initial intent is the one
        // run as DefaultWallpaper.
        ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        Intent offered = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Activity pick = Robolectric.buildActivity(DefaultWallpaper.class, offered).setup().get();
        // DefaultWallpaper sets its result and finishes at once.
        assertTrue(pick.isFinishing());
        // Feeds that result back to the chat as the chooser's answer; choosing the default removes
        // the stored path.
        shadowOf(chat).receiveResult(chooser.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertFalse(prefs.contains("pathWallpaper"));
    }
}
