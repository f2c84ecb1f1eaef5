/*
 * Uploads a small red JPEG through S3FileTransfer, then opens SaveImgChat twice with urls built by
 * AppUtils.buildS3Url. The first url points at a key never uploaded and must produce no toast; the
 * second points at the upload and must save one non-empty file under Pictures whose size and
 * centre colour match the source. The static transfer utility is cleared before every test so it
 * is rebuilt with the current application.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import app.util.AppUtils;
import beltavel.main.chat.SaveImgChat;
import media.S3FileTransfer;

/**
 * Media storage against the S3 stand-in (stubs/storage/start.sh must be running): a chat image
 * uploaded by S3FileTransfer is read back from AppUtils.buildS3Url by SaveImgChat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class StorageTest {

    @Before
    public void setUp() throws Exception {
        // The transfer utility is kept in a static field, built with an earlier test's context.
        Field field = S3FileTransfer.class.getDeclaredField("transferUtility");
        // The field is private; setAccessible lets the test null it so the next upload builds a
        // fresh one.
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() {
        AppHost.stopServices();
    }

    @Test
    public void uploadedImageIsSavedBackFromItsUrl() throws Exception {
        Application app = AppHost.app();
        // 40 by 30 pixels; the same size is checked after the round trip.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy even at quality 95, so the read-back pixel is checked against ranges
            // rather than exact red.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A random UUID gives every run its own key, so a file from an earlier run cannot answer.
        String key = "files/imageMessages/" + UUID.randomUUID() + ".jpg";
        // One-element arrays because the anonymous listener can only write to effectively final
        // locals.
        final TransferState[] state = new TransferState[1];
        final Exception[] error = new Exception[1];
        S3FileTransfer.upload(app, key, file, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState newState) {
                state[0] = newState;
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                error[0] = ex;
            }
        });
        // Stops on an error as well as on COMPLETED, so a failed upload is reported by the
        // assertNull below instead of only by a timeout.
        AppHost.waitUntil("upload", () -> error[0] != null || state[0] == TransferState.COMPLETED);
        assertNull(error[0]);

        // A url that serves nothing saves no picture, and no saved toast says otherwise.
        Robolectric.buildActivity(SaveImgChat.class,
                new Intent(app, SaveImgChat.class).putExtra("urlImg", AppUtils.buildS3Url(key + ".gone"))).setup();
        CountDownLatch failed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown only runs after
        // every task queued there earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(failed::countDown);
        failed.await();
        // Then runs what those tasks posted to the main thread, so a toast they would show is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        Intent intent = new Intent(app, SaveImgChat.class).putExtra("urlImg", AppUtils.buildS3Url(key));
        Robolectric.buildActivity(SaveImgChat.class, intent).setup();
        AppHost.waitUntil("saved toast", () -> ShadowToast.getTextOfLatestToast() != null);

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "TalkFi Images").listFiles(f -> f.length() > 0);
        assertEquals(1, saved.length);
        Bitmap readBack;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            readBack = BitmapFactory.decodeStream(in);
        }
        assertEquals(40, readBack.getWidth());
        assertEquals(30, readBack.getHeight());
        // The centre pixel, (20, 15) of a 40 by 30 image.
        int pixel = readBack.getPixel(20, 15);
        assertTrue(Color.red(pixel) > 230 && Color.green(pixel) < 25 && Color.blue(pixel) < 25);
    }
}
