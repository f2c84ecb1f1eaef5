/*
 * Queues each request on one shared single-thread executor, so requests run in the order they were
 * submitted and never in parallel. On the worker thread, resize decodes, rotates, scales and
 * writes the image, and returns true only when the bitmap was compressed to the destination. Any
 * exception or out-of-memory error also counts as a failure. The outcome becomes a code and a path
 * that are posted to a main-looper handler, so listeners can touch views directly.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import imageoptions.ToggleOption;
import imagerequests.ImageProcessRequest;
import imagerequests.ImageResizeRequest;

/**
 * Runs ImageProcessRequests one after another on a background thread. The source image is decoded
 * (upright, following its EXIF orientation), resized as its ImageResizeRequest says, written to the
 * destination path in the requested format, media-scanned if asked, and the listener is called on
 * the main thread with RESIZE_SUCCESS and the output path, or RESIZE_FAILED and null.
 */
public class ImageTaskRunner {

    public static final int RESIZE_SUCCESS = 1;
    public static final int RESIZE_FAILED = -1;

    private static final int QUALITY = 90;

    /**
     * One thread for every request means only one request's bitmaps are in memory at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(final ImageProcessRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    success = resize(request.sourcePath, request.destPath, request.resizeRequest);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    success = false;
                }
                // The scan needs the context from ImageProcessorInit.init; without it the file is
                // still written but not scanned.
                if (success && request.resizeRequest.option == ToggleOption.TRUE && ImageProcessorInit.appContext != null) {
                    MediaScannerConnection.scanFile(ImageProcessorInit.appContext, new String[]{request.destPath}, null, null);
                }
                final int code = success ? RESIZE_SUCCESS : RESIZE_FAILED;
                final String outputPath = success ? request.destPath : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.listener != null) {
                            request.listener.onResult(code, outputPath);
                        }
                    }
                });
            }
        });
    }

    private static boolean resize(String sourcePath, String destPath, ImageResizeRequest resize) throws IOException {
        // A zero or negative target size fails before the source file is read.
        if (resize.width <= 0 || resize.height <= 0) {
            return false;
        }
        int rotation = readRotation(sourcePath);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reading only the bounds gives the pixel size without allocating the image; an unreadable
        // file leaves outWidth and outHeight non-positive.
        BitmapFactory.decodeFile(sourcePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        // Decoded pixels are in stored orientation while the target is upright, so for 90 or 270
        // degrees the sides are swapped to compare like with like.
        int sourceWidth = rotation % 180 == 0 ? bounds.outWidth : bounds.outHeight;
        int sourceHeight = rotation % 180 == 0 ? bounds.outHeight : bounds.outWidth;

        // Decode at the smallest power-of-two reduction that still covers the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For example, with a 4000x3000 source and a 1000x750 target, halving to 2000x1500 and
        // then to 1000x750 still covers the target, but 500x375 would not, so inSampleSize ends at
        // 4.
        while (sourceWidth / (options.inSampleSize * 2) >= resize.width
                && sourceHeight / (options.inSampleSize * 2) >= resize.height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            return false;
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same object, which must not be recycled while it is
            // still in use.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }

        int targetWidth = resize.width;
        int targetHeight = resize.height;
        if (resize.keepAspect) {
            // The smaller ratio makes the image fit inside the box: 1200x900 into 800x800 gives
            // min(0.667, 0.889), which is 800x600.
            float scale = Math.min((float) resize.width / bitmap.getWidth(), (float) resize.height / bitmap.getHeight());
            // Math.max keeps a very thin image from rounding a side down to 0 pixels.
            targetWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
            targetHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        // When the size already matches, createScaledBitmap may return the source bitmap itself,
        // so it is recycled only if a new one was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }

        FileOutputStream out = new FileOutputStream(destPath);
        try {
            // If compress returns false, that result is passed up as a failure; finally closes the
            // stream and frees the bitmap even when compress throws.
            return scaled.compress(resize.format, QUALITY, out);
        } finally {
            out.close();
            scaled.recycle();
        }
    }

    private static int readRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored and transposed orientations fall to the default case and are treated as
            // upright.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable EXIF block counts as no rotation, so the image is still processed.
            return 0;
        }
    }
}
