/*
 * End-to-end media test. ChatPair sets up the user's ChatActivity and the friend; the user sends a
 * picture, a video, an audio file and a voice message. Each is checked by downloading it from
 * storage under the key named in the friend's history. The pictures permission is refused first to
 * show the picker stays shut. After each test the services are stopped and the pair is closed.
 */
package beltavel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import beltavel.main.chat.ChatActivity;
import media.AudioRecorder;

/**
 * The app's user sends a picture, a video and an audio file from the pickers and records a voice
 * message; each is uploaded to storage, and the friend gets it from there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class ChatMediaTest {
    /**
     * Kept in a field so tearDown can close it even when the test fails partway.
     */
    private ChatPair pair;

    @After
    public void tearDown() {
        AppHost.stopServices();
        // Still null when the test failed before the pair was created.
        if (pair != null) pair.close();
    }

    /** Picks the file in the picker the menu item opens. */
    private static void pick(ChatActivity chat, int menuItem, File file) {
        shadowOf(chat).clickMenuItem(menuItem);
        // The menu item starts a picker for a result. The test waits until that request is queued,
        // then answers it with RESULT_OK and the file's Uri, as the system picker would.
        AppHost.waitUntil("picker", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The friend's n-th message, of the given type: its content, downloaded from storage. */
    private byte[] received(int n, int type) throws Exception {
        // n counts from 1 and each send adds one message, so a history of size n means the n-th
        // send has arrived.
        AppHost.waitUntil("message " + n, () -> pair.history(pair.friend, 1).size() == n);
        Map<String, Object> m = pair.history(pair.friend, 1).get(n - 1);
        assertEquals(type, m.get("type_message"));
        // The content is the key below files/, and the download uses the full key with that first
        // segment (the bucket) put back.
        return ChatPair.download("files/" + m.get("content"));
    }

    @Test
    public void mediaReachTheFriendThroughStorage() throws Exception {
        ChatPair.freshStorageClient();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // the device plays its own files
        pair = new ChatPair();
        ChatActivity chat = pair.open();
        pair.likedBy(2); // pictures and videos need likes - dislikes >= 2
        // The likes reach the app asynchronously, so the test waits until the likesUser preference
        // reads 2 before picking.
        AppHost.waitUntil("trusted", () -> android.preference.PreferenceManager.getDefaultSharedPreferences(chat).getInt("likesUser", 0) == 2);
        // The user refuses the pictures permission and allows the rest: the picker stays shut.
        shadowOf(chat).clickMenuItem(R.id.send_picture);
        ChatPair.confirm();
        while (shadowOf(chat).getNextStartedActivityForResult() != null) ; // the media notice, the system's permission dialog
        // Only the first requested permission is denied; the other entries stay 0, which is
        // PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        int[] answer = new int[asked.requestedPermissions.length];
        answer[0] = PackageManager.PERMISSION_DENIED;
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answer);
        // After the refusal no picker may have been started.
        assertNull(shadowOf(chat).peekNextStartedActivityForResult());
        // Granted up front so the later picks and the recording go ahead without permission
        // prompts.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);

        File picture = new File(chat.getCacheDir(), "photo.jpg");
        // A 1200x900 image is larger than 800 on both sides, so the size check below shows the app
        // scaled it down. A solid colour survives resizing and recompression, so a pixel still
        // reads red.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        pick(chat, R.id.send_picture, picture);
        // Pictures arrive with type_message 4, videos with 2, and audio files and voice messages
        // with 3.
        byte[] image = received(1, 4);
        Bitmap got = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertTrue(got.getWidth() <= 800 && got.getHeight() <= 800); // resized before the upload
        assertTrue(Color.red(got.getPixel(10, 10)) > 230);

        // Random bytes are used because videos and audio are uploaded as they are, so the
        // downloaded bytes must equal the file's.
        File video = ChatPair.randomFile(chat.getCacheDir(), "clip.mp4", 200_000);
        pick(chat, R.id.send_video, video);
        assertArrayEquals(Files.readAllBytes(video.toPath()), received(2, 2));

        File song = ChatPair.randomFile(chat.getCacheDir(), "song.mp3", 50_000);
        pick(chat, R.id.send_audio, song);
        assertArrayEquals(Files.readAllBytes(song.toPath()), received(3, 3));

        // Voice message: hold the record button, the microphone fills the recorder's file, release.
        ViewGroup holder = chat.findViewById(R.id.input_holder);
        View record = chat.findViewById(R.id.start_record);
        Rect r = new Rect();
        record.getDrawingRect(r);
        holder.offsetDescendantRectToMyCoords(record, r);
        // The event is dispatched from input_holder, so the button's rect was mapped into its
        // coordinates. The looper then runs for 2 s while the button is held.
        long t = SystemClock.uptimeMillis();
        holder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The recorder lives in a private field, so its output path is read by reflection.
        Field field = ChatActivity.class.getDeclaredField("audioRecorder");
        field.setAccessible(true);
        String recording = ((AudioRecorder) field.get(chat)).filePath;
        // The test plays the microphone: it writes 30,000 random bytes at the recorder's path and
        // keeps them for the comparison.
        byte[] voice = Files.readAllBytes(ChatPair.randomFile(new File(recording).getParentFile(), new File(recording).getName(), 30_000).toPath());
        // Makes reading the recording's duration through MediaMetadataRetriever return 2000 ms.
        ShadowMediaMetadataRetriever.addMetadata(recording, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Lifting at the same point with the same down time ends the gesture begun above.
        holder.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        assertArrayEquals(voice, received(4, 3));
        // The friend's pushes also carry the "is recording" notice sent while the button was held.
        assertTrue(pair.friendPushes().toString().contains("is recording"));
    }
}
