/*
 * Plays an audio chat message and lays out its bubble for a sent or received message. bind creates
 * a fresh media controller for the given anchor. Unless the player has already finished preparing,
 * bind also replaces the player and starts asynchronous preparation. onPrepared then attaches the
 * controller and marks the item prepared, so later binds only reattach it. The controller drives
 * playback through the MediaPlayerControl methods, which forward straight to the player, so bind
 * must run before any playback call because the player field starts out null.
 */
package app.chat.media;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.ChatMessage;

public class AudioChatItem extends ChatMessage implements MediaPlayer.OnPreparedListener, ChatMediaController.MediaPlayerControl {
    public String filePath;

    File file = null;
    private ChatMediaController controller;
    private MediaPlayer mediaPlayer = null;
    private boolean prepared = false;
    private Activity activity;
    private int unusedCounter = 0;
    private boolean started = false;
    FrameLayout anchorLayout;

   @Override
   public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        /**
         * Releases the current player if one exists, and any exception from release is only
         * printed.
         */
        public void release() {
            if (mediaPlayer != null)
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        /**
         * Buffering progress is not tracked, so the controller always sees zero.
         */
        @Override
        public int getBufferPercentage() {
            return 0;
        }

        /**
         * Forwards to the player, so a call made before bind has created one throws a
         * NullPointerException.
         */
        @Override
        public int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        @Override
        public boolean isFullScreen() {
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Runs once the asynchronous prepare started in prepareSource completes. It uses
            // whichever controller and anchor the latest bind set, and setting prepared afterwards
            // lets later binds attach directly without preparing again.
            attachController();
            prepared = true;
        }

        @Override
        public void pause() {
            mediaPlayer.pause();
        }

        @Override
        public boolean isControllerEnabled() {
            return true;
        }

        @Override
        public void seekTo(int pos) {
            mediaPlayer.seekTo(pos);
        }

        @Override
        public void start() {
            mediaPlayer.start();
        }

        /**
         * Gives the controller this item as its playback target and the anchor frame to attach to,
         * then shows it; the call comes from onPrepared, or straight from bind once prepared.
         */
        private void attachController() {
            controller.setMediaPlayer(this);
            controller.setAnchorView(anchorLayout);
            controller.showControls();
        }

        private void prepareSource() {
            String dataSource;
            if (AppUtils.isExistingFile(filePath))
                dataSource = "file://" + filePath;
            else {
                dataSource = AppUtils.buildS3Url(filePath);
            }
            try {
                mediaPlayer.setDataSource(activity, Uri.parse(dataSource));
                mediaPlayer.setOnPreparedListener(AudioChatItem.this);
                // prepareAsync returns at once and completion arrives in onPrepared. If
                // setDataSource throws an IOException, the error is only printed, so onPrepared
                // never fires and the controller is never attached.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        public void bind(Activity activity, FrameLayout anchorLayout, TextView dateTextView, LinearLayout chatLayoutBody, LinearLayout baseLayout, LinearLayout chatLayoutTail) {
            this.anchorLayout = anchorLayout;
            this.activity = activity;
            controller = new ChatMediaController(activity);
            if (prepared)
                attachController();
            else {
                // A player still preparing from an earlier bind is released first.
                release();
                mediaPlayer = new MediaPlayer();
                prepareSource();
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
                // Clearing the left-alignment rule before adding right alignment stops both rules
                // from holding when these views were last laid out for the other direction.
                baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                baseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                baseLayout.setLayoutParams(baseLayoutParams);
                chatLayoutParams = (LinearLayout.LayoutParams) anchorLayout.getLayoutParams();
                chatLayoutParams.gravity = Gravity.RIGHT;
                anchorLayout.setLayoutParams(chatLayoutParams);
                chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
                chatLayoutParams.gravity = Gravity.RIGHT;
                dateTextView.setLayoutParams(chatLayoutParams);
                marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
                // Margins are left, top, right, bottom: sent bubbles get the larger 30 on the
                // right, and the received branch mirrors it as 30 on the left.
                marginLayoutParams.setMargins(11, 10, 30, 10);
            } else {
                int themeMode = AppUtils.getThemeMode(activity);
                // Only the two night modes pick a background, so any other value from getThemeMode
                // leaves the bubble's current background.
                switch (themeMode) {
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
                chatLayoutParams = (LinearLayout.LayoutParams) anchorLayout.getLayoutParams();
                chatLayoutParams.gravity = Gravity.LEFT;
                anchorLayout.setLayoutParams(chatLayoutParams);
                chatLayoutParams = (LinearLayout.LayoutParams) dateTextView.getLayoutParams();
                chatLayoutParams.gravity = Gravity.LEFT;
                dateTextView.setLayoutParams(chatLayoutParams);
                marginLayoutParams = (LinearLayout.LayoutParams) chatLayoutTail.getLayoutParams();
                marginLayoutParams.setMargins(30, 10, 11, 10);
            }
            // Both branches only changed the margin object, and this applies it to the tail view.
            chatLayoutTail.setLayoutParams(marginLayoutParams);

            dateTextView.setText(createdDate);

        }

    @Override
    public void onControlsHidden() {

    }
}
