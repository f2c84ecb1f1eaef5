package app.chat.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Control bar for a video played in place (the profile video): play/pause, seek bar, elapsed and
 * total time, and a button that opens the full-screen viewer.
 */
public class MediaControlView extends LinearLayout {

    public interface Callbacks {
        void pause();
        boolean isMuted();
        void seekTo(int pos);
        void start();
        void openVideoViewer();
        int getCurrentPosition();
        int getDuration();
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        boolean isFullScreen();
    }

    private static final int SEEK_MAX = 1000;
    private static final long UPDATE_INTERVAL_MS = 500;

    private final Callbacks callbacks;
    private final ImageButton playButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final ImageButton fullScreenButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean dragging = false;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == VISIBLE && isAttachedToWindow()) {
                updateProgress();
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    public MediaControlView(Context context, Callbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setVisibility(GONE);

        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MediaControlView.this.callbacks.isPlaying()) {
                    if (MediaControlView.this.callbacks.canPause()) {
                        MediaControlView.this.callbacks.pause();
                    }
                } else {
                    MediaControlView.this.callbacks.start();
                }
                updateProgress();
            }
        });
        addView(playButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setMax(SEEK_MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    Callbacks player = MediaControlView.this.callbacks;
                    int target = (int) ((long) player.getDuration() * progress / SEEK_MAX);
                    int current = player.getCurrentPosition();
                    if ((target < current && player.canSeekBackward())
                            || (target > current && player.canSeekForward())) {
                        player.seekTo(target);
                    }
                    timeText.setText(formatTime(target) + " / " + formatTime(player.getDuration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                updateProgress();
            }
        });
        addView(seekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        timeText = new TextView(context);
        timeText.setPadding(8, 0, 8, 0);
        addView(timeText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        fullScreenButton = new ImageButton(context);
        fullScreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControlView.this.callbacks.openVideoViewer();
            }
        });
        addView(fullScreenButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the bar and keeps it in step with the player while it is on screen. */
    public void showControls() {
        setVisibility(VISIBLE);
        // Already full screen: there is nothing to open.
        fullScreenButton.setVisibility(callbacks.isFullScreen() ? GONE : VISIBLE);
        seekBar.setEnabled(callbacks.canSeekBackward() || callbacks.canSeekForward());
        updateProgress();
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }

    private void updateProgress() {
        int duration = callbacks.getDuration();
        int position = callbacks.getCurrentPosition();
        playButton.setImageResource(callbacks.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        if (!dragging) {
            seekBar.setProgress(duration > 0 ? (int) ((long) position * SEEK_MAX / duration) : 0);
            timeText.setText(formatTime(position) + " / " + formatTime(duration));
        }
        seekBar.setSecondaryProgress(callbacks.getBufferPercentage() * SEEK_MAX / 100);
    }

    private static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
