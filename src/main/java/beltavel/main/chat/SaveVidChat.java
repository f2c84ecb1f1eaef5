/*
 * Downloads the video named by the urlVideo extra, or copies it when the extra is a local file
 * path, into a folder under the shared Pictures directory on a background thread. onCreate
 * prepares the notification builder and manager first, then starts the download and finishes at
 * once, and the thread keeps using those fields and the application context afterwards. Progress
 * is shown in a notification that is updated on the UI thread and removed once 99 is reported, at
 * the end or on failure. The saved file is then sent to the media scanner.
 */
package beltavel.main.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import beltavel.main.R;

public class SaveVidChat extends Activity
{

    /**
     * A single builder serves every update from the thread, so the title, text and icon set in
     * onCreate go into each notify call.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    Context context;


    // values[0] is the progress, values[1] the notification id
    private void updateProgress(final Integer ...values)
    {
        // The worker thread hands each update to the main thread through runOnUiThread.
        runOnUiThread(new Runnable(){

            @Override
            public void run()
            {
                // Shows a determinate bar out of 100; for example, values[0] of 40 shows 40%.
                notificationBuilder.setProgress(100, values[0], false);
                notificationManager.notify(values[1], notificationBuilder.build());

                // The loop passes the previous step's value, so 100 is never reported; the end of
                // the download (or a failure) reports 99, which removes the notification.
                if(values[0] == 99)
                {
                    notificationManager.cancel(values[1]);
                }
            }

        });
    }


    private void downloadVideo()
    {
        Toast.makeText(context, context.getString(R.string.dowloading), Toast.LENGTH_LONG)
             .show();
        Log.e("sss", "llegoooooooo 0");
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // The millisecond clock, cut to an int, gives the id used for every update and for
                // the final cancel of this download.
                Integer idNotification = (int) System.currentTimeMillis();
                try
                {
                    String vidUrl = getIntent().getStringExtra("urlVideo");
                    URL url = new File(vidUrl).isFile() ? new URL("file://"+vidUrl) : new URL(vidUrl);

                    URLConnection urlConnection = url.openConnection();
                    // This is -1 when the length is unknown or does not fit in an int. The
                    // computed progress is then negative, and no progress is shown.
                    int totalSize = urlConnection.getContentLength();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
                    urlConnection.setReadTimeout(8000);
                    urlConnection.setConnectTimeout(30000);

                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedInputStream bufferedStream = new BufferedInputStream(inputStream, 5*1024);

                    String picturesDir = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES).toString();
                    File file = new File(picturesDir+"/TalkFi Videos");
                    file.mkdirs();

                    // File names are precise to the second, and the extension comes from the URL.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String date = simpleDateFormat.format(new Date());

                    File vidFile = new File(file, date + "." + extension);
                    FileOutputStream fileOutputStream = new FileOutputStream(vidFile);

                    // Reads in 5 KB chunks, the same size as the stream's buffer.
                    byte[] data = new byte[5*1024];
                    int bytesRead = 0;
                    int totalDownloaded = 0;
                    int lastProgress = 0;
                    Log.e("sss", "llegoooooooo 1");
                    while((bytesRead = bufferedStream.read(data)) != -1)
                    {
                        totalDownloaded += bytesRead;
                        // Float division and then truncation: 250,000 of 1,000,000 bytes gives 25.
                        int progress = (int)(((float)totalDownloaded/(float)totalSize)*100);

                        // Reports only when the percentage changes; for example, a chunk that
                        // moves it from 24 to 25 reports 24.
                        if(lastProgress != progress && totalSize > 0)
                        {
                            updateProgress(lastProgress, idNotification);
                        }
                        fileOutputStream.write(data, 0, bytesRead);
                        lastProgress = progress;
                    }
                    // This is sent before the streams close, and the UI thread then cancels the
                    // notification.
                    updateProgress(99, idNotification);

                    Log.e("sss", "llegoooooooo 2");

                    fileOutputStream.flush();
                    fileOutputStream.close();
                    bufferedStream.close();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(vidFile);
                    intent.setData(uri);
                    context.sendBroadcast(intent);
                }
                catch (MalformedURLException | FileNotFoundException ex)
                {
                    ex.printStackTrace();
                    // Failures also report 99, so the notification does not stay on screen.
                    updateProgress(99, idNotification);
                }
                catch(IOException io)
                {
                    io.printStackTrace();
                    updateProgress(99, idNotification);
                }
            }
        };

        thread.start();
    }


    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setResult(RESULT_OK, new Intent());
        context = getApplicationContext();
        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The builder is created with the channel id "low priority", and the same title, text and
        // icon are used for every update.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "low priority");
        notificationBuilder.setContentTitle(context.getString(R.string.videoDownload))
                .setContentText(context.getString(R.string.dowloading))
                .setSmallIcon(R.drawable.icon_noti);

        downloadVideo();
        // Finishes without waiting for the download; the thread keeps running after the activity
        // ends.
        finish();
    }

}
