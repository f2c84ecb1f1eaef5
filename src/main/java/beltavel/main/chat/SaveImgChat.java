/*
 * Saves the image named by the urlImg extra as a JPEG in a folder under the shared Pictures
 * directory, on a background task. onCreate sets a RESULT_OK result, starts the task and finishes
 * at once, so the task outlives the activity and uses only the application context. On success the
 * file is passed to the media scanner and a toast confirms the save.
 */
package beltavel.main.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.AppUtils;

import beltavel.main.R;

public class SaveImgChat extends Activity
{

    private void saveImage()
    {
        final String url = getIntent().getStringExtra("urlImg");
        // The application context is captured before the task starts, because the activity
        // finishes right after execute.
        final Context context = getApplicationContext();

        AsyncTask task = new AsyncTask()
        {

            @Override
            protected Object doInBackground(Object ...params)
            {
                try
                {
                    Bitmap bitmap = AppUtils.decodeBitmapFromUrl(500, 384, url);
                    String picturesDir = Environment.getExternalStoragePublicDirectory(
                                   Environment.DIRECTORY_PICTURES).toString();
                    File file = new File(picturesDir+"/TalkFi Images");
                    // mkdirs returns false when the folder already exists, and its result is
                    // ignored here; if the folder is still missing, the FileOutputStream below
                    // throws and the task ends with null.
                    file.mkdirs();

                    SimpleDateFormat simpleDateFormat =
                            new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
                    String date = simpleDateFormat.format(new Date());
                    // The bytes are always JPEG at quality 90, so the name ends in .jpg. Names
                    // go down to the millisecond, so two saves in the same second keep both
                    // files.
                    File imgFile = new File(file, date + ".jpg");
                    FileOutputStream fileOutputStream = new FileOutputStream(imgFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // Broadcasts a media-scan request so the new file is added to the system media
                    // store.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(imgFile);
                    intent.setData(uri);
                    context.sendBroadcast(intent);
                    // onPostExecute treats a non-null result as success.
                    return imgFile;
                }
                catch(Exception e)
                {
                    // Errors are only logged, and no saved toast follows.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj)
            {
                if (obj != null)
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
        // The result is set before the task runs, so it is OK whether or not the save later
        // succeeds.
        setResult(RESULT_OK, new Intent());

        saveImage();
        finish();
    }

}
