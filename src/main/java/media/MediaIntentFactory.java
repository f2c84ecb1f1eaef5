package media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import beltavel.main.R;

/**
 * Builds the chooser for sending media. The title string also names the kind: R.string.sendVideo
 * picks a video, R.string.sendAudio an audio file and anything else (R.string.sendPicture) an image.
 * Picks come from the MediaStore, so the result's data URI has a file path column. Images and videos
 * can also be taken with the camera; the capture goes to a new file whose path is kept in
 * capturedImagePath / capturedVideoPath, because a camera result carries no data.
 */
public class MediaIntentFactory {

    /** Authority of the FileProvider that hands the camera its output file. */
    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    public String capturedImagePath;
    public String capturedVideoPath;

    private final PackageManager packageManager;
    private final Context context;

    public MediaIntentFactory(PackageManager packageManager, Context context) {
        this.packageManager = packageManager;
        this.context = context;
    }

    public Intent createPickerIntent(int titleRes) {
        Intent pickIntent;
        Intent captureIntent = null;
        if (titleRes == R.string.sendVideo) {
            pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
            File videoFile = createCaptureFile(Environment.DIRECTORY_MOVIES, ".mp4");
            if (videoFile != null) {
                captureIntent = createCaptureIntent(MediaStore.ACTION_VIDEO_CAPTURE, videoFile);
                if (captureIntent != null) {
                    capturedVideoPath = videoFile.getAbsolutePath();
                }
            }
        } else if (titleRes == R.string.sendAudio) {
            pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*");
        } else {
            pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            File imageFile = createCaptureFile(Environment.DIRECTORY_PICTURES, ".jpg");
            if (imageFile != null) {
                captureIntent = createCaptureIntent(MediaStore.ACTION_IMAGE_CAPTURE, imageFile);
                if (captureIntent != null) {
                    capturedImagePath = imageFile.getAbsolutePath();
                }
            }
        }
        Intent chooser = Intent.createChooser(pickIntent, context.getString(titleRes));
        if (captureIntent != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        }
        return chooser;
    }

    private File createCaptureFile(String type, String extension) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            return File.createTempFile(timeStamp, extension, dir);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null when no camera app handles the action. Each camera app gets write access to the
     * output file's content URI.
     */
    private Intent createCaptureIntent(String action, File outputFile) {
        Intent captureIntent = new Intent(action);
        List<ResolveInfo> cameras = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (cameras.isEmpty()) {
            outputFile.delete();
            return null;
        }
        Uri outputUri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, outputFile);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (ResolveInfo camera : cameras) {
            context.grantUriPermission(camera.activityInfo.packageName, outputUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return captureIntent;
    }
}
