/*
 * Checks media a friend sends into a chat. A ChatPair uploads a green JPEG, a random-byte clip and
 * a random-byte audio file as the friend and sends them, and the chat is opened as the other user.
 * The test waits for the picture and the audio's seek bar, then opens the viewer from the picture,
 * saves the image, swipes to the video and saves it too. Native graphics mode makes decoded
 * bitmaps hold real pixel colours for the green checks.
 */
package beltavel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.util.AppUtils;
import beltavel.main.alerts.AlertReproduceVideo;
import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.ChatMediaViewer;

/**
 * The friend's picture, video and audio, loaded from storage into the chat; the viewer opened from
 * the picture, swiped to the video, saving both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class MediaViewerTest {
    /**
     * Kept in a field so tearDown can close the pair even when the test fails halfway.
     */
    private ChatPair pair;

    @After
    public void tearDown() {
        AppHost.stopServices();
        // Null when the test failed before the pair was built.
        if (pair != null) pair.close();
    }

    /**
     * True only when the view shows a bitmap that looks green. A null view or a drawable that is
     * not a bitmap gives false, so the helper can be polled before an image has loaded.
     */
    static boolean green(ImageView v) {
        Drawable d = v == null ? null : v.getDrawable();
        return d instanceof BitmapDrawable && green(((BitmapDrawable) d).getBitmap());
    }

    static boolean green(Bitmap b) {
        // Samples one pixel at (5, 5) with tolerances, because JPEG compression shifts pure green
        // slightly; a pixel with red 3 and green 252 passes, and one with red 30 fails.
        return Color.green(b.getPixel(5, 5)) > 230 && Color.red(b.getPixel(5, 5)) < 25;
    }

    @Test
    public void friendsMediaShowAndSave() throws Exception {
        ChatPair.freshStorageClient();
        pair = new ChatPair();
        File dir = AppHost.app().getCacheDir();
        File picture = new File(dir, "green.jpg");
        // A 300 by 200 solid green picture at JPEG quality 95, so it is still recognised as green
        // after upload, download and decoding.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // 150,000 random bytes written as clip.mp4; later only its bytes are compared with the
        // saved copy, so no real video content is needed.
        File video = ChatPair.randomFile(dir, "clip.mp4", 150_000);
        String image = pair.friendUploads("image", picture), clip = pair.friendUploads("video", video),
                audio = pair.friendUploads("audio", ChatPair.randomFile(dir, "a.mp3", 20_000));
        // The device's media player plays what storage serves.
        for (String key : new String[]{audio, clip})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Uri.parse(AppUtils.buildS3Url("files/" + key))),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The picture is sent first and the clip second, matching the viewer's order checked
        // below: page 0 holds the image and page 1 the video.
        pair.friendSends(4, image);
        pair.friendSends(2, clip);
        pair.friendSends(3, audio);
        ChatActivity chat = pair.open();
        // The media and notification permissions are granted after the chat opens and before any
        // save action below.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
        RecyclerView rv = chat.findViewById(R.id.rv);
        // The picture row and the audio row load asynchronously, so both are polled; the audio
        // counts as ready once its row contains a SeekBar.
        AppHost.waitUntil("picture from storage", () -> green(rv.findViewById(R.id.imageMsg)));
        AppHost.waitUntil("audio from storage", () -> ChatPair.find(rv, SeekBar.class) != null);

        rv.findViewById(R.id.imageMsg).performClick();
        // The viewer is built from the intent the image click started; its two pages leave out the
        // audio message.
        ChatMediaViewer viewer = Robolectric.buildActivity(ChatMediaViewer.class, AppHost.waitForStart(ChatMediaViewer.class)).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        AppHost.waitUntil("viewer picture", () -> green(ChatPair.find(pager, ImageView.class)));
        shadowOf(viewer).clickMenuItem(R.id.save_image);
        AppHost.waitUntil("image saved", () -> viewer.getString(R.string.savedImage).equals(ShadowToast.getTextOfLatestToast()));
        // The save must write exactly one file into a subfolder of the public Pictures directory,
        // and that file must still decode green.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TalkFi Images").listFiles();
        assertEquals(1, saved.length);
        assertTrue(green(BitmapFactory.decodeFile(saved[0].getPath())));

        // Drags leftward at mid height from 80% of the width by 60% of the width; on a
        // 1000-pixel-wide pager that runs from x 800 to x 200, enough to move to page 1.
        ChatPair.drag(pager, pager.getWidth() * 0.8f, pager.getHeight() / 2f, -pager.getWidth() * 0.6f);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(ChatPair.find(pager, VideoView.class).isShown());
        shadowOf(viewer).clickMenuItem(R.id.save_video);
        // Saving the video ends in AlertReproduceVideo, whose url extra is the local path of the
        // copy. Its bytes must equal the uploaded clip, and the path must lie in the videos
        // folder.
        Intent offer = AppHost.waitForStart(AlertReproduceVideo.class);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(offer.getStringExtra("url")).toPath()));
        assertTrue(offer.getStringExtra("url").contains("TalkFi Videos"));
        // The download's progress notification is gone once the copy is written.
        for (Notification shown : shadowOf((NotificationManager) viewer.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            assertNotEquals("low priority", shown.getChannelId());
    }
}
