package beltavel.main.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.AppUtils;

import beltavel.main.R;

/**
 * Activity with no UI that saves the image named by the "urlImg" extra into Pictures/TalkFi Images
 * and finishes at once.
 */
public class SaveImgChat extends Activity
{

    private void saveImage()
    {
        final String url = getIntent().getStringExtra("urlImg");
        // The application context is used because this activity finishes before the task ends, and
        // the toast and broadcast must not depend on it.
        final Context context = getApplicationContext();

        AsyncTask task = new AsyncTask()
        {

            @Override
            protected Object doInBackground(Object ..._par)
            {
                try
                {
                    Bitmap bitmap = AppUtils.decodeBitmapFromUrl(500, 384, url);
                    String state = Environment.getExternalStoragePublicDirectory(
                                   Environment.DIRECTORY_PICTURES).toString();
                    File file = new File(state+"/TalkFi Images");
                    file.mkdirs();

                    SimpleDateFormat simpleDateFormat =
                            new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String date = simpleDateFormat.format(new Date());
                    // The extension is taken from the URL, but the bytes are always JPEG at
                    // quality 90. Names only go down to the second, so two saves in the same
                    // second get the same file name.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);

                    File imgFile = new File(file, date + "." + extension);
                    FileOutputStream fileOutputStream = new FileOutputStream(imgFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // Tells the media scanner about the new file so gallery apps can list it.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(imgFile);
                    intent.setData(uri);
                    context.sendBroadcast(intent);
                }
                catch(Exception e)
                {
                    // Errors are only logged. onPostExecute still runs, so the saved toast shows
                    // whether or not a file was written.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj)
            {
                Toast.makeText(context, context.getString(R.string.savedImage), Toast.LENGTH_LONG)
                     .show();
            }

        };

        task.execute();
    }


    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // RESULT_OK is set before the save has even started.
        setResult(RESULT_OK, new Intent());

        saveImage();
        finish();
    }

}
