package media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records one voice message at a time into a new AAC (.m4a) file. start asks for RECORD_AUDIO when
 * it is missing and records nothing then; any failure leaves recorded false instead of throwing.
 * After stop, recorded tells whether filePath holds a finished recording.
 */
public class AudioRecorder {

    /**
     * Request code of the RECORD_AUDIO request; the caller's permission callback ignores it, and
     * the next hold records once the permission is granted.
     */
    public static final int REQUEST_RECORD_AUDIO = 5;

    public boolean recorded = false;
    public String filePath;

    private final Context context;
    private MediaRecorder mediaRecorder;

    public AudioRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start(Context context) {
        recorded = false;
        releaseRecorder();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            }
            return;
        }
        File dir = this.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = this.context.getFilesDir();
        }
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        filePath = new File(dir, "audio_" + timeStamp + ".m4a").getAbsolutePath();
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }
    }

    /**
     * Ends the recording. MediaRecorder.stop throws a RuntimeException when nothing usable was
     * recorded (for example a hold that was too short); the unusable file is then deleted and the
     * exception is passed on after the recorder is released, with recorded still false.
     */
    public void stop(Context context) {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            new File(filePath).delete();
            throw e;
        } finally {
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
