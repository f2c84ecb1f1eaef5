package app.chat.media;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.chat.ChatMessage;

/**
 * Chat item for a video: a preview frame with a play mark; a tap opens the media viewer.
 */
public class VideoMessage extends ChatMessage {
    /**
     * A local path for a video just sent from this device, otherwise a storage key
     * ("files/videoMessages/...").
     */
    public String url;
    /**
     * The chat's image and video list, passed whole to the viewer under the "array" extra.
     */
    public ArrayList mediaPaths = new ArrayList<>();

    public void bind(FrameLayout videoContainer, final ChatActivity activity, TextView dateTextView, LinearLayout chatLayoutBody, LinearLayout baseLayout, LinearLayout chatLayoutTail) {
        ImageView preview;
        // The container belongs to a recycled holder: its preview and play mark are made once.
        if (videoContainer.getChildCount() == 0) {
            videoContainer.setBackgroundColor(Color.BLACK);
            preview = new ImageView(activity);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            videoContainer.addView(preview, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ImageView playMark = new ImageView(activity);
            playMark.setImageResource(android.R.drawable.ic_media_play);
            videoContainer.addView(playMark, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            preview = (ImageView) videoContainer.getChildAt(0);
        }

        LinearLayout.LayoutParams chatLayoutParams;
        RelativeLayout.LayoutParams baseLayoutParams;
        LinearLayout.LayoutParams marginLayoutParams;

        if (sent) {
            chatLayoutBody.setBackgroundResource(AppUtils.getChatBackgroundDrawable(activity));
            chatLayoutParams = (LinearLayout.LayoutParams) chatLayoutBody.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            chatLayoutBody.setLayoutParams(chatLayoutParams);
            baseLayoutParams = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            baseLayout.setLayoutParams(baseLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            videoContainer.setLayoutParams(chatLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.RIGHT;
            dateTextView.setLayoutParams(chatLayoutParams);
            marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
            marginLayoutParams.setMargins(16, 15, 35, 15);
        } else {
            switch (AppUtils.getThemeMode(activity)) {
                case Configuration.UI_MODE_NIGHT_NO:
                    chatLayoutBody.setBackgroundResource(R.drawable.layer_list_chat_out);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    chatLayoutBody.setBackgroundResource(R.drawable.layer_list_chat_out_dark_theme);
                    break;
            }
            chatLayoutParams = (LinearLayout.LayoutParams) chatLayoutBody.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            chatLayoutBody.setLayoutParams(chatLayoutParams);
            baseLayoutParams = (RelativeLayout.LayoutParams) baseLayout.getLayoutParams();
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            baseLayout.setLayoutParams(baseLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            videoContainer.setLayoutParams(chatLayoutParams);
            chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
            chatLayoutParams.gravity = Gravity.LEFT;
            dateTextView.setLayoutParams(chatLayoutParams);
            marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
            marginLayoutParams.setMargins(35, 15, 16, 15);
        }
        chatLayoutTail.setLayoutParams(marginLayoutParams);

        // A local file loads as it is; a storage key becomes its download URL.
        String loadUrl = AppUtils.isExistingFile(url) ? url : AppUtils.buildS3Url(url);
        if (AppUtils.isContextAlive(activity))
            Glide.with(activity).load(loadUrl).apply(new RequestOptions().centerCrop()).into(preview);

        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.checkPermissionsAndRun(activity, new Runnable() {
                    @Override
                    public void run() {
                        Intent viewerIntent = new Intent(activity, ChatMediaViewer.class);
                        viewerIntent.putExtra("url", url);
                        viewerIntent.putExtra("array", mediaPaths);
                        activity.startActivity(viewerIntent);
                    }
                }, false);
            }
        });

        dateTextView.setText(this.createdDate);
    }
}
