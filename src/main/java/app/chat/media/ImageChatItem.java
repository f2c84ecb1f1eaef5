/*
 * Binds an image chat message. It aligns the bubble, image and date to the right for sent messages
 * or to the left for received ones, and it chooses background and crop options. It then loads the
 * image with Glide and opens a full-screen viewer on tap. A deleted item instead gets a neutral
 * bubble, a hidden date, a fixed square image size and no viewer.
 */
package app.chat.media;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.util.AppUtils;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import beltavel.main.R;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.chat.ChatMessage;

public class ImageChatItem extends ChatMessage {
    /**
     * Passed whole to ChatMediaViewer as the "array" extra when the image is tapped.
     */
    public ArrayList mediaList = new ArrayList<>();
    /**
     * Read both while binding and again at click time, so a change made after bind still decides
     * whether the viewer opens.
     */
    public boolean isDeleted = false;
    private View emptyView = null;
    public String url;

    public void bindImage(ImageView imageView, Activity activity, TextView dateTextView, LinearLayout chatLayoutBody, LinearLayout baseLayout, LinearLayout chatLayoutTail) {

        // The placeholder shows while Glide loads; centerCrop is added below only for images that
        // are not deleted.
        BaseRequestOptions<?> requestOptions = new RequestOptions().placeholder(R.drawable.progress_animation);
        if (sent) {
            LinearLayout.LayoutParams chatLayoutParams = (LinearLayout.LayoutParams) chatLayoutBody.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            chatLayoutBody.setLayoutParams(chatLayoutParams);
            RelativeLayout.LayoutParams baseLayoutParams = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            baseLayout.setLayoutParams(baseLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            imageView.setLayoutParams(chatLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            dateTextView.setLayoutParams(chatLayoutParams);
            LinearLayout.LayoutParams marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
            // Margins are left, top, right, bottom, and received bubbles mirror these with 35 on
            // the left.
            marginLayoutParams.setMargins(16, 15, 35, 15);
            chatLayoutTail.setLayoutParams(marginLayoutParams);
            // The sent-bubble background is applied here only for live images, because deleted
            // ones receive their own background further down.
            if (!isDeleted) {
                requestOptions = requestOptions.centerCrop();
                chatLayoutBody.setBackgroundResource(AppUtils.getChatBackgroundDrawable(activity));
            }
        } else {
            LinearLayout.LayoutParams chatLayoutParams = (LinearLayout.LayoutParams) chatLayoutBody.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            chatLayoutBody.setLayoutParams(chatLayoutParams);
            RelativeLayout.LayoutParams baseLayoutParams = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            baseLayout.setLayoutParams(baseLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            imageView.setLayoutParams(chatLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            dateTextView.setLayoutParams(chatLayoutParams);
            LinearLayout.LayoutParams marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
            marginLayoutParams.setMargins(35, 15, 16, 15);
            chatLayoutTail.setLayoutParams(marginLayoutParams);
            if (!isDeleted) {
                requestOptions = requestOptions.centerCrop();
                int themeMode = AppUtils.getThemeMode(activity);
                // Only the two night modes set a background, so any other theme value keeps the
                // existing one.
                switch (themeMode) {
                    case Configuration.UI_MODE_NIGHT_NO:
                        chatLayoutBody.setBackgroundResource(R.drawable.layer_list_chat_out);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        chatLayoutBody.setBackgroundResource(R.drawable.layer_list_chat_out_dark_theme);
                        break;
                }
            }
        }

        // Runs after the direction branches, so its background replaces theirs. The size converts
        // 125 dp to pixels for the current screen, for example 250 px at a density of 2.0, and it
        // is used for both width and height.
        if (isDeleted) {
            chatLayoutBody.setBackgroundResource(R.drawable.selector_item_bubble_chat);
            dateTextView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            final int newSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, activity.getResources().getDisplayMetrics());
            params.height = params.width = newSize;
            imageView.setLayoutParams(params);
        }

        // if local file, then ignore prefix
        String loadUrl = url;
        // Deleted items and existing local files use url unchanged, and anything else goes through
        // AppUtils.buildS3Url.
        if(!AppUtils.isExistingFile(url) && !isDeleted)
            loadUrl = AppUtils.buildS3Url(url);

        // The load is skipped when AppUtils reports that the activity is no longer alive.
        if (AppUtils.isContextAlive(activity))
        com.bumptech.glide.Glide.with(activity).load(loadUrl).
                apply(requestOptions).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The viewer receives the raw url, not the prefixed loadUrl, together with
                        // mediaList.
                        if (!isDeleted) {
                            Intent chatImageIntent = new Intent(activity, ChatMediaViewer.class);
                            chatImageIntent.putExtra("url", url);
                            chatImageIntent.putExtra("array", mediaList);
                            activity.startActivity(chatImageIntent);
                        }
                    }
                };
                // The viewer is only started through AppUtils.checkPermissionsAndRun, which is
                // handed the runnable.
                AppUtils.checkPermissionsAndRun(activity, runnable, false);
            }
        });

        dateTextView.setText(this.createdDate);

    }

}
