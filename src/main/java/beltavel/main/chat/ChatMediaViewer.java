/*
 * Shows chat media in a swipeable pager with one page per entry of mediaItems: images in a
 * zoomable view loaded by Glide, videos in a VideoView with a MediaController. The entries come
 * from the "array" extra, the "url" extra picks the first page, and a local "getMediaItem"
 * broadcast can append more at any time. MediaPagerAdapter keeps currentPosition and mediaType in
 * step with the page on screen, and mediaType decides which save item the menu shows. Both save
 * actions run after a permission check and copy the current item into the public Pictures
 * directory on a background thread. They report back through the UI thread.
 */
package beltavel.main.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import app.util.AppUtils;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import beltavel.main.R;
import beltavel.main.alerts.AlertReproduceVideo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import zoom.ZoomImageView;

public class ChatMediaViewer extends AppCompatActivity {

  /**
   * Index into mediaItems of the page on screen. onCreate sets it from the "url" extra and
   * setPrimaryItem sets it after that. Both save methods and the video prepare listener read it.
   */
  private int currentPosition = 0;
  private MediaPagerAdapter pagerAdapter;
  /**
   * Holds local paths or values for AppUtils.buildS3Url. The adapter's page count is this list's
   * size.
   */
  private ArrayList mediaItems = new ArrayList();
  /**
   * Until this is set, setPrimaryItem leaves mediaType unchanged and does not refresh the menu.
   */
  private Menu optionsMenu;
  private String mediaType = "";
  private Toolbar toolbar;
  /**
   * Each "getMediaItem" broadcast appends its "item" string as a new last page. The receiver is
   * registered only after pagerAdapter is built in onCreate, so the adapter is not null here.
   */
  private BroadcastReceiver itemReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      mediaItems.add(intent.getStringExtra("item"));
      pagerAdapter.notifyDataSetChanged();
    }
  };

  // values[0] is the progress, values[1] the notification id
  private void updateNotification(final NotificationCompat.Builder builder, final NotificationManager notificationManager, final Integer[] values) {
    // The download thread calls this, so the notification is built and posted on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The bar has a maximum of 100 and is determinate, so values {42, id} show 42 percent on
        // notification id.
        builder.setProgress(100, values[0], false);
        notificationManager.notify(values[1], builder.build());

        // The caller passes the previous percentage, so 100 never arrives here; the end of the
        // download reports 99, which cancels the notification right after it is posted.
        if (values[0] == 99)
          notificationManager.cancel(values[1]);
      }
    });
  }

  /**
   * Saves the current page as a JPEG in a subfolder of the public Pictures directory and has the
   * media scanner index it.
   */
  private void saveImage() {
    final Context context = getApplicationContext();

    // The source is resolved on the calling thread before the worker starts, so paging away during
    // the save does not change which item is written. An entry that is an existing file is used as
    // a path; anything else becomes a URL through buildS3Url.
    final String mediaUrl = AppUtils.isExistingFile((String) mediaItems.get(currentPosition)) ? (String) mediaItems.get(currentPosition) : AppUtils.buildS3Url((String) mediaItems.get(currentPosition));

    new Thread() {
      public void run() {
        try {
          Bitmap bmp = AppUtils.isExistingFile(mediaUrl) ? AppUtils.decodeScaledFile(584, 700, mediaUrl) : AppUtils.decodeBitmapFromUrl(584, 700, mediaUrl);
          String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
          File myDir = new File(root + "/TalkFi Images");
          // The result of mkdirs is not checked; if the folder is still missing, the
          // FileOutputStream below throws.
          myDir.mkdirs();
          // Names come from the current time to the millisecond, so two saves in the same second
          // keep both files.
          String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpg";

          File file = new File(myDir, fileName);
          FileOutputStream out = new FileOutputStream(file);
          // Quality 90 of 100. The copy is written as JPEG whatever the source format.
          bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
          out.flush();
          out.close();

          // The scan broadcast makes the new file visible to gallery apps.
          Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          Uri contentUri = Uri.fromFile(file);
          intent.setData(contentUri);
          context.sendBroadcast(intent);

          showImageSaved();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Copies the current video into a folder under public Pictures, reading a remote URL or a local
   * file, and shows its progress in a notification. Afterwards it offers to play the saved file.
   */
  private void saveVideo() {
    final Context context = getApplicationContext();
    final String mediaUrl = AppUtils.isExistingFile((String) mediaItems.get(currentPosition)) ? (String) mediaItems.get(currentPosition) : AppUtils.buildS3Url((String) mediaItems.get(currentPosition));
    final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The second argument is the id of the notification channel that the progress notification is
    // posted to.
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "low priority");
    builder.setContentTitle(context.getString(R.string.videoDownload))
      .setContentText(context.getString(R.string.dowloading))
      .setSmallIcon(R.drawable.icon_noti);

    Toast.makeText(context, context.getString(R.string.dowloading), Toast.LENGTH_LONG).show();

    new Thread() {
      public void run() {
        try {
          URL url;

          if (new File(mediaUrl).isFile())
            url = new URL("file://" + mediaUrl);
          else
            url = new URL(mediaUrl);

          URLConnection connection = url.openConnection();
          // This is -1 when the length is unknown, and the update check in the loop skips
          // notifications in that case.
          int contentLength = connection.getContentLength();

          // The extension comes from the URL text, so a URL ending in .mp4 gives "mp4" and a saved
          // name ending ".mp4". A URL with no extension gives a name ending in a bare dot.
          String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
          // Both values are milliseconds: 8 seconds allowed between reads and 30 seconds to
          // connect.
          connection.setReadTimeout(8000);
          connection.setConnectTimeout(30000);
          InputStream input = connection.getInputStream();
          BufferedInputStream buffer = new BufferedInputStream(input, 1024 * 5);

          String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
          File myDir = new File(root + "/TalkFi Videos");
          myDir.mkdirs();
          // Names use the time to the second. A second save within the same second gets the same
          // name, and the FileOutputStream overwrites the first file.
          String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "." + extension;
          File file = new File(myDir, fileName);

          FileOutputStream out = new FileOutputStream(file);
          byte[] data = new byte[1024 * 5];
          long total = 0;
          int count;
          // The clock in milliseconds, cut to an int, serves as the notification id, so separate
          // downloads normally get separate notifications.
          int notificationId = (int) System.currentTimeMillis();
          int currentProgress = 0;
          while ((count = buffer.read(data)) != -1) {
            total += count;

            // For example, 1000 of 4000 bytes gives (1000 / 4000.0) * 100 = 25. The float division
            // keeps the result from staying 0 until the end.
            int progress = (int) ((total / (float) contentLength) * 100);

            // An update is sent only when the percentage changes, at most one per percent, and it
            // carries the previous value. Without a known length there is no percentage to show.
            if (currentProgress != progress && contentLength > 0)
              updateNotification(builder, notificationManager, new Integer[]{currentProgress, notificationId});

            // This is updated even when no notification was sent, so the next check compares
            // against the latest percentage.
            currentProgress = progress;

            out.write(data, 0, count);
          }
          // The 99 value posts a final update, which updateNotification then cancels at once.
          updateNotification(builder, notificationManager, new Integer[]{99, notificationId});

          out.flush();
          out.close();
          buffer.close();

          Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          Uri contentUri = Uri.fromFile(file);
          intent.setData(contentUri);
          context.sendBroadcast(intent);

          // Hands the saved path to AlertReproduceVideo on the UI thread.
          openSavedVideo(file);
        } catch (MalformedURLException | FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Toasts must be shown on the UI thread, and saveImage calls this from its worker thread.
   */
  private void showImageSaved() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(ChatMediaViewer.this, getString(R.string.savedImage), Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Starts AlertReproduceVideo with the saved file's path as its "url" extra. Its yes button
   * reopens this viewer on that single file.
   */
  private void openSavedVideo(final File file) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          Intent intent = new Intent(ChatMediaViewer.this, AlertReproduceVideo.class);
          intent.putExtra("url", file.getPath());
          startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.image_viewer_chat);

    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);

    // Without extras the list stays empty and the pager has no pages.
    if (getIntent().getExtras() != null) {
      mediaItems.addAll(getIntent().getStringArrayListExtra("array"));
      // indexOf returns -1 when the "url" extra is not in the list.
      currentPosition = mediaItems.indexOf(getIntent().getExtras().getString("url"));
    }

    pagerAdapter = new MediaPagerAdapter(this);

    final ViewPager pager = findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);

    LocalBroadcastManager.getInstance(this).registerReceiver(itemReceiver, new IntentFilter("getMediaItem"));

    pager.setCurrentItem(currentPosition);
  }

  @Override
  protected void onDestroy() {
    // Unregistering before super.onDestroy keeps later broadcasts from appending to a destroyed
    // activity's list.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(itemReceiver);
    super.onDestroy();
  }

  /**
   * checkPermissionsAndRun leaves the save action in AppUtils.pendingAction when it has to ask
   * first; it runs here once every requested permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An empty result array, which Android delivers when the request is interrupted, counts as
    // denied.
    boolean granted = grantResults.length > 0;
    for (int result : grantResults)
      granted &= result == PackageManager.PERMISSION_GRANTED;
    if (granted && AppUtils.pendingAction != null)
      AppUtils.pendingAction.run();
    // Cleared after every result, so an old action cannot run after a later, unrelated permission
    // request.
    AppUtils.pendingAction = null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_chat_viewer, menu);
    optionsMenu = menu;
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Both save items pass their action to checkPermissionsAndRun rather than calling the save
    // methods directly.
    if (itemId == R.id.save_image) {
      AppUtils.checkPermissionsAndRun(this, new Runnable() {
        @Override
        public void run() {
          saveImage();
        }
      }, false);
      return true;
    } else if (itemId == R.id.save_video) {
      AppUtils.checkPermissionsAndRun(this, new Runnable() {
        @Override
        public void run() {
          saveVideo();
        }
      }, false);
      return true;
    } else if (itemId == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Exactly one save item is visible: image saving for "image", video saving for anything else,
    // including the empty starting value.
    if (menu != null) {
      if (mediaType.equals("image")) {
        menu.findItem(R.id.save_image).setVisible(true);
        menu.findItem(R.id.save_video).setVisible(false);
      } else {
        menu.findItem(R.id.save_image).setVisible(false);
        menu.findItem(R.id.save_video).setVisible(true);
      }
    }
    return true;
  }

  /**
   * Builds one page per mediaItems entry. For each video page it tracks the MediaController and
   * the VideoView by position.
   */
  public class MediaPagerAdapter extends PagerAdapter {
    /**
     * Only video pages have entries here, keyed by Integer position. setPrimaryItem walks this map
     * to hide and pause every other video.
     */
    private Map controllers = new HashMap();
    private Context context;
    /**
     * setPrimaryItem looks players up with the keys of controllers, so each controller key needs a
     * VideoView under the same key.
     */
    private Map videoViews = new HashMap();

    private MediaPagerAdapter(Context context) {
      this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);

      // Only video pages are LinearLayouts with a controller. The int position is boxed to the
      // same Integer key that put used.
      if (object instanceof LinearLayout)
        controllers.remove(position);
    }

    @Override
    public int getCount() {
      // Reads the live list, so pages appended by the receiver appear after notifyDataSetChanged.
      return ChatMediaViewer.this.mediaItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      // The type is checked on the raw item string. Local paths load as they are, and anything
      // else goes through buildS3Url.
      if (String.valueOf(AppUtils.getMimeTypeFromUrl((String) mediaItems.get(position))).contains("image")) {
        ZoomImageView imageView = new ZoomImageView(context, null);
        imageView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Image pages have no controller, so a tap toggles only the toolbar.
            if (toolbar.getVisibility() == View.VISIBLE)
              toolbar.setVisibility(View.GONE);
            else
              toolbar.setVisibility(View.VISIBLE);
          }
        });
        imageView.setBackgroundColor(getResources().getColor(R.color.black));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        String image = AppUtils.isExistingFile((String) mediaItems.get(position)) ? (String) mediaItems.get(position) : AppUtils.buildS3Url((String) mediaItems.get(position));

        Glide.with(context)
          .load(image)
          .into(imageView);

        container.addView(imageView);
        return imageView;
      } else {
        LinearLayout videoContainer = new LinearLayout(context);
        videoContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        videoContainer.setBackgroundColor(Color.BLACK);
        // Touches are left to the container so it can toggle the controller
        final VideoView videoView = new VideoView(context) {
          @Override
          public boolean onTouchEvent(MotionEvent event) {
            // Returning false passes the touch on to videoContainer, whose click listener toggles
            // the controller.
            performClick();
            return false;
          }

          @Override
          public boolean performClick() {
            super.performClick();
            return false;
          }
        };

        videoView.setVideoURI(Uri.parse(AppUtils.isExistingFile((String) mediaItems.get(position)) ? (String) mediaItems.get(position) : AppUtils.buildS3Url((String) mediaItems.get(position))));
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(layoutParams);

        // The toolbar is shown and hidden together with the controller
        final MediaController mediaController = new MediaController(context) {
          @Override
          public void show() {
            toolbar.setVisibility(VISIBLE);
            super.show();
          }

          @Override
          public void show(int timeout) {
            toolbar.setVisibility(VISIBLE);
            super.show(timeout);
          }

          @Override
          public void hide() {
            toolbar.setVisibility(GONE);
            super.hide();
          }
        };
        // Toolbar visibility stands in for the controller's state, because the overridden show and
        // hide keep the two in step.
        videoContainer.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (toolbar.getVisibility() == View.VISIBLE)
              mediaController.hide();
            else
              mediaController.show();
          }
        });

        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);

        videoView.setMediaController(mediaController);
        videoContainer.addView(videoView);
        // Registered by position so that setPrimaryItem can reach this page's controller and
        // player later.
        controllers.put(position, mediaController);
        videoViews.put(position, videoView);
        container.addView(videoContainer);

        // The video starts paused; playback begins only from the prepared listener below.
        videoView.pause();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            // ViewPager builds neighbouring pages ahead of time and they prepare too, but only the
            // page on screen starts playing.
            if (currentPosition == position)
              videoView.start();
          }
        });

        return videoContainer;
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      // currentPosition follows swipes here, and the save actions and the prepared listener depend
      // on it.
      currentPosition = position;

      // Pause every video except the one on the current page
      for (Object o : controllers.entrySet()) {
        Map.Entry entry = (Map.Entry) o;

        // Casting the boxed key to int unboxes it. Other pages are hidden and paused, and show(0)
        // keeps the current controller visible with no timeout.
        if ((int) entry.getKey() != position) {
          ((MediaController) entry.getValue()).hide();
          ((VideoView) videoViews.get(entry.getKey())).pause();
        } else {
          ((MediaController) entry.getValue()).show(0);
        }
      }

      // mediaType is recomputed from the item's MIME type, and invalidateOptionsMenu has
      // onPrepareOptionsMenu swap the save items.
      if (optionsMenu != null) {

        Log.e("dssf", String.valueOf(AppUtils.getMimeTypeFromUrl((String) mediaItems.get(position))));

        if (String.valueOf(AppUtils.getMimeTypeFromUrl((String) mediaItems.get(position))).contains("image"))
          mediaType = "image";
        else
          mediaType = "video";

        invalidateOptionsMenu();
      }

      super.setPrimaryItem(container, position, object);
    }
  }
}
