/*
 * Runs the chat screen for one conversation with one friend: it shows pages of messages, sends
 * text, stickers, images, videos and voice notes, and keeps the chat list's preview, last-seen
 * timestamp and draft for this chat in SharedPreferences keyed by idChat. Message pages, new
 * messages, removals, replies and the friend's typing or recording status arrive as local
 * broadcasts that onCreate registers and onDestroy unregisters. Outgoing media is first added to
 * the list, then uploaded to S3, and only when the upload completes is the server told about the
 * message through ApiClient. Like and dislike votes depend on reputation counts and message
 * totals. A set of counters in the user preferences scores spam-like sending and triggers an
 * automatic dislike. The Handler's message codes 1 to 4 carry no payload and act only as running
 * timers.
 */
package beltavel.main.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dewarder.holdinglibrary.HoldingButtonLayout;
import com.dewarder.holdinglibrary.HoldingButtonLayoutListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vanniktech.emoji.EmojiTextView;

import androidx.recyclerview.selection.Selection;

import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTheming;

import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;

import com.vanniktech.emoji.recent.RecentEmojiManager;
import com.vanniktech.emoji.search.SearchEmojiManager;
import com.vanniktech.emoji.variant.VariantEmojiManager;

import app.chat.media.AudioChatItem;
import app.chat.media.ImageChatItem;
import app.chat.media.TextMessage;
import app.chat.media.VideoMessage;

import app.util.AppUtils;
import app.util.PreferenceKeys;

import app.xmpp.ApiClient;

import config.AdsConfig;

import com.takusemba.spotlight.OnSpotlightListener;
import com.takusemba.spotlight.Spotlight;
import com.takusemba.spotlight.Target;

import com.takusemba.spotlight.shape.Circle;

import colorpicker.ColorPickerDialog;

import imaging.ImageProcessorInit;
import imaging.ImageTaskRunner;

import imagerequests.ImageProcessRequest;
import imagerequests.ImageResizeRequest;

import imageoptions.MediaType;
import imageoptions.ResizeMode;
import imageoptions.ToggleOption;

import media.AudioRecorder;
import media.MediaIntentFactory;
import media.S3FileTransfer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertProblemProfilePic;
import beltavel.main.common.CustomEditText;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.service.FcmListenerService;

/**
 * The activity is its own HoldingButtonLayoutListener, so the hold-to-record button drives
 * recording through onBeforeExpand, onExpand, onOffsetChanged, onBeforeCollapse and onCollapse.
 */
public class ChatActivity extends AppCompatActivity implements HoldingButtonLayoutListener {


    private Toolbar toolbar;
    private ActionBar actionBar;

    /**
     * boxEmojiInputText is faded out while a voice note records and faded back in afterwards.
     * editTextLayout's background is swapped between rounded shapes when a reply quote is shown or
     * cleared.
     */
    private LinearLayout boxEmojiInputText,editTextLayout;


    //---------- Datos del amigo
    private String idFriend;

    /**
     * Filled from the lastSeenFriend field of each message-page broadcast and shown as relative
     * time in the isWriting label.
     */
    private String last_seen_friend;

    private String usernameFriend;
    private String pictureFriend;
    private String nameFriend;
    /**
     * Static, so every ChatActivity instance shares one value. The receivers compare incoming chat
     * ids with it, and it is the key for this chat in the preview, timestamp and draft preference
     * files.
     */
    public static String idChat ="";


    //---- Reputacion del amigo -----
    private int reputationFriend;
    private String genderFriend;


    //---- Preferencias del cliente
    private SharedPreferences preferences_state_chats;
    /**
     * Default preferences holding the user's name, likesUser and dislikesUser, genderUser, the
     * persisted counterBadBehaviour strike count, lastMsgSent, the chat theme and wallpaper, and
     * one-time flags. onResume reloads the reference.
     */
    private SharedPreferences preferences_user;

    //---- Mapeo de variables desde la interfaz --------
    private CustomEditText emojiconEditText;
    private ImageView recordButton;
    /**
     * Public, and used to scroll after adapter changes and to hold the swipe-to-reply helper.
     */
    public RecyclerView rv;
    private LinearLayoutManager layoutManager;
    private FrameLayout replyToLayout;
    private TextView owner_reply_to;
    private EmojiTextView TVreplyTo;
    private AppCompatTextView clear_replyTo;
    private HoldingButtonLayout holdingButtonLayout;
    private View slideToCancelView;
    private TextView time;
    /**
     * Owns the message list and paging fields, and the selection tracker that the delete, copy and
     * selection-bar code reads.
     */
    private ChatAdapter adapter;
    private AppCompatTextView emoji_btn;
    /**
     * Created in setupEmojiPopup. The edit text's click, back press and onPause all dismiss it
     * when it is showing.
     */
    private EmojiPopup emojiPopup;

    /**
     * Set in readIntentExtras. Used when themeChat is unset (-1) or outside 0 to 7, and as the
     * starting colour in the picker.
     */
    private int colorDefaultSB;
    private ImageView submitButton;
    /**
     * While TRUE, afterTextChanged empties the input, so nothing can be typed during a recording.
     */
    private Boolean isRecording=Boolean.FALSE;

    /**
     * Set by every addMessage and cleared by clearChat. It is passed in the chats-update
     * broadcasts from onPause, onResume and blockContact.
     */
    private boolean chatChanged=false;
    /**
     * Has no callback, so the empty messages posted to it do nothing when they fire. Code 1 limits
     * typing status, 2 mutes sounds after an incoming message, 3 limits recording status and 4
     * times the burst window, each checked with hasMessages.
     */
    private Handler handler = new Handler();
    private RelativeLayout rootView;
    /**
     * Shown while the last row is not visible. Its GONE state is read as "at the bottom" by the
     * layout listener and by showReplyQuote, which then scroll down.
     */
    private FloatingActionButton mGoToBottomButton;

    //---- Animaciones durante la grabación de los audios ----
    private ViewPropertyAnimator slideAnimation;
    /**
     * The three animators are kept so that cancelAnimators can stop a running expand animation
     * before a collapse starts, and the reverse.
     */
    private ViewPropertyAnimator lockAnimation;
    private ViewPropertyAnimator timeAnimation;
    private int animationDuration;
    /**
     * Set in onExpand. formatElapsedTime reads it on every tick of the recording timer.
     */
    private long recordStartTime;

    /**
     * Builds the picker intents. When a result comes back with a null intent, its
     * capturedImagePath or capturedVideoPath is used instead.
     */
    private MediaIntentFactory mediaIntentFactory;
    private final int REQUEST_CAMERA = 1;
    private final int REQUEST_GALLERY_IMAGE = 2;
    private final int REQUEST_GALLERY_VIDEO = 3;
    private final int REQUEST_GALLERY_AUDIO = 4;

    /**
     * These codes match the server's type_message values, with 5 for stickers, and they double as
     * RecyclerView view types: the recycled pool for TYPE_AUDIO is capped at 0 and the swipe
     * callback moves only type 1.
     */
    private final int TYPE_TEXT = 1;
    private final int TYPE_VIDEO = 2;
    private final int TYPE_AUDIO = 3;
    private final int TYPE_IMAGE = 4;

    private final String KEY_ID_FRIEND = "idFriend";
    private final String KEY_LAST_SEEN_FRIEND = "lastSeenFriend";
    private final String KEY_USERNAME_FRIEND = "usernameFriend";
    private final String KEY_PICTURE_FRIEND = "pictureFriend";
    private final String KEY_NAME_FRIEND = "nameFriend";
    private final String KEY_ID_CHAT = "idChat";
    private final String KEY_WAS_DISLIKED = "wasDisliked";
    private final String KEY_WAS_LIKED = "wasLiked";

    /**
     * Multiplies the slide offset into alpha in onOffsetChanged: at offset 0.2 alpha is 1 − 0.5 =
     * 0.5, and at 0.4 the hint is fully transparent.
     */
    private final float offsetToCancel = 2.5f;
    /**
     * Static. onPause sets it false and onResume sets it true, and playNotificationSound plays
     * nothing while it is false.
     */
    public static boolean isVisible = true;

    //---------- Nueva UI de chat ----------------

    private boolean replyFromOwner=false;

    /**
     * Matches an optional scheme or www/ftp prefix followed by a word and at least one
     * dot-separated word, so a bare host name with no scheme also counts.
     */
    private Pattern linkPattern = Pattern.compile("\\b((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?\\b");
    /**
     * Whole-word, case-insensitive matching against a fixed list of words about outside contact
     * apps, money and sex. It has one capturing group, which wordAllowed iterates.
     */
    private Pattern badwordsPattern = Pattern.compile("\\b(whatsapp|sex|sexo|numero|number|whatsap|onlyfans|facebook|google chat|telegram|skype|snapchat|instagram|tiktok|paypal|cashapp|sugar|gmail|military|bizum|wester union|yahoo|relationship|videocall|money|videollamada|nequi|hot|kik|shein|temu|signal|zangi|wasap|dinero|youtube|contenido|insta|twitter|cryptocurrency|trader|follar|folle|coger)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Both values come from each message page. totalGlobalMsgs also grows by one in addMessage and
     * drives the vote rules and the fraud thresholds.
     */
    public int totalMsgs=0;
    private int totalGlobalMsgs=0;
    private String userId;
    /**
     * Milliseconds between refreshes of the recording time label.
     */
    private final long updateTime = 50;
    private AudioRecorder audioRecorder;

    /**
     * An in-memory burst count, separate from the persisted preference of the same name.
     * incrementBadCounter turns a full burst into one persisted strike.
     */
    private int counterBadBehaviour = 0;
    /**
     * Milliseconds that a status label stays visible, and the minimum gap between typing or
     * recording status requests.
     */
    private int typingTimer = 7000;

    /**
     * canLike requires at least this many messages in the chat.
     */
    private int minMessagesForLike = 700;
    private int minMessagesToDoDislike = 150;

    //---- Menores de edad o mujeres pueden dislikear a hombres que tengan 10-20 Mensajes ----
    private int minMessagesWomenTolerance1 = 10;
    private int minMessagesWomenTolerance2 = 20;
    /**
     * Message total a non-female user needs before canDislike can pass.
     */
    private int men_min_messages = 700;
    /**
     * Stays false until the first page loads. That page scrolls near the last-seen message, and
     * later pages only keep the view steady.
     */
    private boolean initialScrollDone=false;
    /**
     * One list shared by reference with every image and video item, so each item sees all media of
     * the chat. Older pages are inserted at the front and new media is appended.
     */
    private ArrayList<String> mediaPaths = new ArrayList<>();
    /**
     * The pending tick of the recording timer, kept so that cancelTimer can remove it.
     */
    private Runnable timeTicker;
    /**
     * Per-chat last timestamp: addMessage writes the newest message's timestamp, the first page
     * load writes the last loaded one, and it is compared to find the last-seen message and
     * removed messages.
     */
    private SharedPreferences ChatsSP;
    // Global static variable
    public static ChatActivity currentInstance;
    /**
     * Null until an ad loads or after a load fails. showInterstitial skips it while null.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Boxed flags read from the extras. They decide whether a tap on like or dislike casts a vote
     * or withdraws one, and which button is tinted light blue.
     */
    private Boolean likeDone,dislikeDone;

    private SharedPreferences chatsDraftsSP;
    /**
     * The restored draft text. The text watcher skips the typing status when the text equals it,
     * so restoring a draft does not announce typing.
     */
    private String draft = "";

    /**
     * Attached to both dialog buttons, so "no" reaches here with a non-positive value and does
     * nothing. "Yes" tints like light blue, restores dislike to white only when disliking is
     * allowed and not on cooldown, records the vote and may offer the recommendation dialog.
     */
    DialogInterface.OnClickListener likeDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ImageButton btnLike = findViewById(R.id.btnLike);
                ImageButton btnDislike = findViewById(R.id.btnDislike);
                btnLike.setColorFilter(ContextCompat.getColor(ChatActivity.this, R.color.lightBlue), PorterDuff.Mode.MULTIPLY);
                if (canDislike() && AppUtils.isDislikeExpired(ChatActivity.this)) {
                    btnDislike.setColorFilter(ContextCompat.getColor(ChatActivity.this, R.color.white), PorterDuff.Mode.MULTIPLY);
                }
                String username = preferences_user.getString("usernameUser", "");
                AppUtils.sendVote("true", username, ChatActivity.this, usernameFriend);
                likeDone = Boolean.TRUE;
                dislikeDone = Boolean.FALSE;
                showRecommendDialog();
            }
        }
    };

    /**
     * On "yes" it tints dislike, restores like to white when liking is allowed, sends a false vote
     * and starts a dislike cooldown stored in prefExpirationDislike.
     */
    DialogInterface.OnClickListener dislikeDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String username = preferences_user.getString("usernameUser", "");
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ImageButton btnLike = findViewById(R.id.btnLike);
                ((ImageButton) findViewById(R.id.btnDislike)).setColorFilter(ContextCompat.getColor(ChatActivity.this, R.color.lightBlue), PorterDuff.Mode.MULTIPLY);
                if (canLike()) {
                    btnLike.setColorFilter(ContextCompat.getColor(ChatActivity.this, R.color.white), PorterDuff.Mode.MULTIPLY);
                }
                AppUtils.sendVote("false", username, ChatActivity.this, usernameFriend);
                dislikeDone = Boolean.TRUE;
                likeDone = Boolean.FALSE;

                // El dislike expira en 3 días
                Date expiration = new Date();
                // 3 days × 24 h × 3,600 s × 1,000 ms = 259,200,000 ms from now.
                expiration.setTime(expiration.getTime() + 259200000L);
                SharedPreferences.Editor editor = getSharedPreferences("prefExpirationDislike", MODE_PRIVATE).edit();
                editor.putLong("prefExpirationDislike", expiration.getTime());
                editor.apply();
            }
        }
    };

    DialogInterface.OnClickListener blockDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                blockContact();
            }
        }
    };

    DialogInterface.OnClickListener clearChatDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                clearChat();
            }
        }
    };

    /**
     * Adds a sent sticker locally and then posts it to the server with type 5, reusing the new
     * item's own timestamp so both copies carry the same key.
     */
    private BroadcastReceiver stickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ImageChatItem sticker = new ImageChatItem();
            sticker.sent = true;
            sticker.url = intent.getStringExtra("url");
            sticker.isDeleted = true;
            // addMessage runs first, so the preview and timestamp for this chat are already stored
            // before the request goes out.
            addMessage(sticker);
            // Tipo 5: sticker
            sendChatMessage(sticker.url, 5, sticker.utcTimestamp);
        }
    };

    /**
     * Handles one page of history. It hides the progress row, refreshes the friend's last-seen
     * label, and for the current chat updates the adapter's paging fields and prepends the
     * messages.
     */
    private BroadcastReceiver messageListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.hideProgress();
            String data = intent.getStringExtra("list");
            // This sentinel payload stops the handler after the progress row is hidden, so no JSON
            // parsing is tried.
            if (data.equals("not_longer_friends")) {
                return;
            }
            try {
                String chatId = new JSONObject(data).getString("id_chat");
                last_seen_friend = new JSONObject(data).getString("lastSeenFriend");
                final TextView isWriting = findViewById(R.id.isWriting);
                if (isWriting != null) {
                    // The label is shared with the typing status, so the last-seen time does not
                    // replace a "writing" text that is still shown. In every case the label hides
                    // after typingTimer.
                    if (!isWriting.getText().toString().equals(getResources().getString(R.string.isWriting))) {
                        isWriting.setText(AppUtils.formatRelativeTime(last_seen_friend, ChatActivity.this));
                    }
                    isWriting.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isWriting.setVisibility(View.GONE);
                        }
                    }, typingTimer);
                }
                // Only a page for the chat on screen changes the list. Pages for another chat just
                // update the label.
                if (chatId.equals(idChat)) {
                    JSONObject json = new JSONObject(data);
                    adapter.loadStep = json.getInt("totalPages");
                    adapter.itemHeight = json.getInt("sizePage");
                    totalMsgs = json.getInt("totalMsgs");
                    totalGlobalMsgs = json.getInt("totalGlobalMsgs");
                    // Rounds up the page count: with 45 total messages and a sizePage of 20 this
                    // gives ceil(2.25) = 3.
                    adapter.totalMessages = (int) Math.ceil((double) totalGlobalMsgs / adapter.itemHeight);
                    loadMessages(json.getJSONArray("data"));
                    // Page 1 is the first load, and the vote buttons are recoloured once
                    // totalGlobalMsgs is known.
                    if (adapter.page == 1) {
                        updateLikeButtons();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * For each new message it hides the typing label, may play a sound, then adds the message if
     * it belongs to this chat.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("newMsg");
                JSONObject msg = new JSONObject(data);
                View isWriting = findViewById(R.id.isWriting);
                if (isWriting != null) {
                    isWriting.setVisibility(View.GONE);
                }
                playNotificationSound(msg);
                showIncomingMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Marks each removed message as removed instead of deleting it. If the removed key equals the
     * stored last timestamp, the chat preview is replaced with the removed-message text.
     */
    private BroadcastReceiver removedMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            String lastTimestamp = ChatsSP.getString(idChat, "");
            List removedIds = AppUtils.splitQuotedList(data);
            for (int i = 0; i < removedIds.size(); i++) {
                String removedId = (String) removedIds.get(i);
                // findPositionById returns one more than the index into adapter.messages, so 1 is
                // subtracted. Results below 1 end up negative and are skipped.
                int position = adapter.findPositionById(removedId) - 1;
                if (position > -1) {
                    ((ChatMessage) adapter.messages.get(position)).removed = true;
                    if (lastTimestamp.equals(removedId)) {
                        SharedPreferences.Editor editor = preferences_state_chats.edit();
                        editor.putString(idChat, getString(R.string.removedMsg));
                        editor.apply();
                    }
                }
            }
            // One full refresh after the loop covers all marked rows.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Adds the reply text locally with the broadcast's timestamp. sendCurrent false skips
     * sendChatMessage, so this path sends no server request.
     */
    private BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendMessage(intent.getStringExtra("replyMsg"), false, intent.getStringExtra("timestamp"));
        }
    };

    /**
     * Shows the "writing" text for typingTimer milliseconds. A later broadcast schedules another
     * hide, and each hide only sets GONE.
     */
    private BroadcastReceiver writingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("newMsg");
            final TextView isWriting = findViewById(R.id.isWriting);
            if (isWriting != null) {
                isWriting.setText(getString(R.string.isWriting));
                isWriting.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isWriting.setVisibility(View.GONE);
                    }
                }, typingTimer);
            }
        }
    };

    /**
     * Same as the writing receiver, but with the recording text.
     */
    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final TextView isWriting = findViewById(R.id.isWriting);
            if (isWriting != null) {
                isWriting.setText(getString(R.string.isRecording));
                isWriting.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isWriting.setVisibility(View.GONE);
                    }
                }, typingTimer);
            }
        }
    };

    /**
     * Recreating rebuilds the whole screen, and onCreate reads the preferences again.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_ad_chat), adRequest, new InterstitialAdLoadCallback()
        {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd)
            {
                mInterstitialAd = interstitialAd;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError ad) {
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Plays at most one alert per burst: showIncomingMessage queues handler code 2 for 10 s after
     * every incoming message, so messages arriving within 10 s of the last one stay silent.
     * Nothing plays while the screen is paused.
     */
    private void playNotificationSound(JSONObject msg) {
        if(!handler.hasMessages(2) && isVisible)
        {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            boolean isMute=false;
            // Contacts and other relationship types each have their own mute preference. If
            // relationship_type is missing, the exception is logged and isMute stays false.
            try {
                isMute = (msg.getString("relationship_type").equals("contact"))?
                        preferences_user.getBoolean(getString(R.string.silContacts),false):
                        preferences_user.getBoolean(getString(R.string.silFriends),false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // ----- Solo va a haber sonido si es que no esta el silencio activado
            if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT && !isMute) {
                if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                    else
                    {
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(600);
                    }
                }
                else if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                {
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // getRingtone gives null when the device has no notification sound to play.
                    if (r != null) r.play();
                }
            }
        }
    }

    /**
     * Stores both the palette index and the colour, then recreates the screen.
     * updateSendButtonColor and setSelectionBarColor map index 0–7 to their colour resources.
     */
    private void showColorPicker() {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this);
        colorPickerDialog.setTitle(getString(R.string.chooseColor));
        colorPickerDialog.setCancelable(true);
        colorPickerDialog.setColorsArray(R.array.color_chat_values);
        colorPickerDialog.setListener(new ColorPickerDialog.ColorSelectListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onColorSelected(int pos, int color) {
                        SharedPreferences.Editor editorTheme = preferences_user.edit();
                        editorTheme.putInt("themeChat", pos);
                        editorTheme.putInt("colorChat", color);
                        editorTheme.apply();
                        recreate();
                    }
                }).setSelectedColor(preferences_user.getInt("colorChat",colorDefaultSB))
                .setColumns(4)
                .show();
    }



    // Devuelve true si alguna palabra restringida del mensaje ya aparece en la conversación
    private boolean wordAllowed(String msg) {
        // The pattern has one group, so j takes 0 and 1 and both give the same matched word. The
        // word counts as already present when any text message in the adapter contains it,
        // ignoring case.
        Matcher matcher = badwordsPattern.matcher(msg);
        List textMessages = adapter.getTextMessages();

        while (matcher.find()) {
            for (int j = 0; j <= matcher.groupCount(); j++) {
                for (int i = 0; i < textMessages.size(); i++) {
                    if (((TextMessage) textMessages.get(i)).text.toLowerCase().contains(matcher.group(j).toLowerCase())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean containsLink(String msg){
        // Besides the URL pattern, any "@" or "/" in the text counts as a link.
        return linkPattern.matcher(msg).find() || msg.contains("@") || msg.contains("/");
    }

    private boolean socialOrMoneyRelated(String msg){
        if (badwordsPattern.matcher(msg).find()) {
            return true;
        }
        return false;
    }

    /**
     * Resizes the image to exactly reqWidth × reqHeight as JPEG into a new temp file, without
     * keeping the aspect ratio. The listener then passes the result code to uploadFile. Any
     * exception while building or starting the job shows the bad-file alert and uploads nothing.
     */
    private void compressAndUploadImage(String fileNameHash,File imageFile,String url,TransferListener transferListener,int reqWidth,int reqHeight){
        try {

            File outputFile = AppUtils.createTempImageFile( getApplicationContext() );

            ImageResizeRequest resizeRequest = new ImageResizeRequest.Builder()
                    .setResizeMode(ResizeMode.ResizeOnly)
                    .setSize(reqWidth, reqHeight)
                    .setKeepAspect(false)
                    .setFormat(Bitmap.CompressFormat.JPEG)
                    .setOption(ToggleOption.TRUE)
                    .build();

            ImageProcessRequest request = new ImageProcessRequest.Builder()
                    .setMediaType(MediaType.IMAGE)
                    .setResizeRequest(resizeRequest)
                    .setSourcePath(imageFile.getAbsolutePath())
                    .setDestPath(outputFile.getAbsolutePath())
                    .setListener((reqCode, outputPath) -> {

                        uploadFile(fileNameHash,url,outputFile,transferListener,imageFile,reqCode,outputPath);

                    })
                    .build();

            ImageTaskRunner.execute(request);

        } catch (Exception e) {
            Intent alertIntent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alertIntent.putExtra("title", getString(R.string.problem));
            alertIntent.putExtra("message", getString(
                    R.string.problemSelectedFile));
            startActivity(alertIntent);
        }
    }

    /**
     * A positive reqCode means the resize succeeded and the resized temp file is uploaded.
     * Otherwise the untouched source file goes up under the same key.
     */
    private void uploadFile(String fileNameHash, String url, File outputFile, TransferListener transferListener, File imageFile, Integer reqCode, String outputPath) {

        if (reqCode > 0) {
            S3FileTransfer.upload(getApplicationContext(), url + fileNameHash, outputFile, transferListener);
        } else {
            // Si la compresión falla se sube la imagen original
            S3FileTransfer.upload(getApplicationContext(), url + fileNameHash, imageFile, transferListener);

        }
    }

    /**
     * A null path selects the built-in wallpaper for the light or dark theme, and any other UI
     * mode leaves the background unchanged. Running out of memory while decoding is ignored, so
     * the old background stays.
     */
    private void setWallpaper(String wallpaperPath)
    {
        if(wallpaperPath != null) {

            try
            {
                Bitmap bitmap = BitmapFactory.decodeFile(wallpaperPath);
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }
            catch (OutOfMemoryError ignored){}
        }
        else
        {
            int themeMode = AppUtils.getThemeMode(this);
            switch (themeMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    getWindow().setBackgroundDrawableResource(R.drawable.wallpaper);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    getWindow().setBackgroundDrawableResource(R.drawable.wallpaperdarktheme);
                    break;
            }
        }
    }

    /**
     * Paths already inside the wallpapers folder are stored as they are. Any other image is first
     * resized to the screen's pixel size, and saveChatFile receives the result.
     */
    private void prepareWallpaper(String path) {
        if (path.contains("TalkFi wallpapers")) {
            saveWallpaperPath(path);
            return;
        }
        File outputFile = AppUtils.createTempImageFile(getApplicationContext());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ImageResizeRequest resizeRequest = new ImageResizeRequest.Builder()
                .setResizeMode(ResizeMode.ResizeOnly)
                .setSize(metrics.widthPixels, metrics.heightPixels)
                .setKeepAspect(false)
                .setFormat(Bitmap.CompressFormat.JPEG)
                .setOption(ToggleOption.TRUE)
                .build();

        ImageTaskRunner.execute(new ImageProcessRequest.Builder()
                .setMediaType(MediaType.IMAGE)
                .setResizeRequest(resizeRequest)
                .setSourcePath(path)
                .setDestPath(outputFile.getAbsolutePath())
                .setListener((reqCode, outputPath) -> saveChatFile(metrics, outputFile, path, reqCode, outputPath))
                .build());
    }

    /**
     * On a successful resize it decodes the output scaled to the screen, writes a JPEG at quality
     * 90 into the wallpapers folder under Pictures with the temp file's name, and asks the media
     * scanner to index it. The temp output path is what gets stored.
     */
    private void saveChatFile(DisplayMetrics metrics,File imageFile,String localPath,Integer successReq,String newPath){
        if( successReq > 0 )
        {
            try {
                Bitmap bitmap = AppUtils.decodeScaledFile(metrics.widthPixels, metrics.heightPixels, newPath);

                String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                File dir = new File(filepath + "/TalkFi wallpapers");
                dir.mkdirs();
                File file = new File(dir, imageFile.getName());
                FileOutputStream fOut = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
                fOut.close();

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After a successful resize the stored path is the resized temp file. After a failed
            // one it stays the original image.
            localPath = newPath;
        }
        saveWallpaperPath(localPath);
    }

    /**
     * Persists the path and applies it at once, and onCreate reapplies it on the next launch.
     */
    private void saveWallpaperPath(String path){
        SharedPreferences.Editor editorWallpaper = preferences_user.edit();
        editorWallpaper.putString("pathWallpaper",path );
        editorWallpaper.apply();
        setWallpaper(path);
    }

    public void clearSelection(){
        adapter.selectionTracker.clearSelection();
        // Rebuilding the options menu lets onPrepareOptionsMenu swap the selection bar back for
        // the normal action bar.
        invalidateOptionsMenu();
    }

    private void scrollToBottom(){
        // Posting waits until the RecyclerView has laid out any newly added rows, so the last
        // position exists.
        rv.post(new Runnable() {
            @Override
            public void run() {
                rv.scrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }


    /**
     * Starts the main tabs only when they are not marked active, and sets the flag first so
     * repeated calls do not start them twice. This screen always finishes.
     */
    private void goToPrincipal(){
        if(!PrincipalTabs.active) {
            PrincipalTabs.active = true;
            Intent intent = new Intent(this, PrincipalTabs.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        this.finish();
    }

    /**
     * A failure to start the picker shows the error text in the profile-picture alert instead of
     * crashing.
     */
    public void sendPicture(){
        try{
            startActivityForResult(mediaIntentFactory.createPickerIntent(R.string.sendPicture), REQUEST_GALLERY_IMAGE);
        }
        catch(Exception e){
            Intent intent = new Intent(this, AlertProblemProfilePic.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title", getString(R.string.problem));
            intent.putExtra("message", "error: " + e.getLocalizedMessage());
            startActivity(intent);
        }
    }

    public void sendAudio() {
        startActivityForResult(mediaIntentFactory.createPickerIntent(R.string.sendAudio), REQUEST_GALLERY_AUDIO);

    }

    public void sendVideo(){
        startActivityForResult(mediaIntentFactory.createPickerIntent(R.string.sendVideo), REQUEST_GALLERY_VIDEO);
    }


    /**
     * Picks the upload folder and notification text from the type, with any type other than video
     * or audio treated as an image. It builds a unique key, uploads, and only on completion sends
     * the chat message that points at the uploaded file.
     */
    private void sendMedia(String fileName,int messageType,String timeStamp){


        String titleNotification,messageNotification,url;
        if ( messageType == TYPE_VIDEO) {
            titleNotification = getString(R.string.video);
            messageNotification = getString(R.string.sendingVideo);
            url = "files/videoMessages/";
        }
        else if ( messageType == TYPE_AUDIO) {
            titleNotification = getString(R.string.audio);
            messageNotification = getString(R.string.sendingAudio);
            url = "files/audioMessages/";
        }
        else
        {
            titleNotification = getString(R.string.image);
            messageNotification = getString(R.string.sendingImage);
            url = "files/imageMessages/";
        }

        final NotificationManager mNotifyManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
        // The notification uses the channel id "high priority" and is updated with upload progress
        // under the transfer id.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( getApplicationContext(),"high priority" );
        mBuilder.setContentTitle( titleNotification ).setContentText(messageNotification ).setSmallIcon(R.drawable.icon_noti);
        File file;
        String extension="";
        String timeStampNew= new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());



        try {
            file = new File(fileName);
            // Takes the text from the last dot on. A path with no dot makes lastIndexOf return −1,
            // substring throws, and the bad-file alert is shown before anything uploads.
            extension = file.getPath().substring(file.getPath().lastIndexOf("."));
        }
        catch (Exception e){
            Intent alertIntent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alertIntent.putExtra("title", getString(R.string.problem));
            alertIntent.putExtra("message", getString(R.string.problemSelectedFile));
            startActivity(alertIntent);

            return;
        }

        // For userId u7 and a .jpg file the key is u7, the 15-character yyyyMMdd_HHmmss stamp,
        // then .jpg, URL-encoded so that any reserved characters in the user name survive.
        String fileNameHash = userId + timeStampNew + extension;
        try {
            fileNameHash= URLEncoder.encode(fileNameHash, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }




        // Used only in stopService calls when the transfer ends or fails.
        Intent intent = new Intent(getApplicationContext(), TransferService.class);
        final String encodedName = fileNameHash;
        TransferListener transferListener=new TransferListener() {
            @Override
            public void onError(int i, Exception e) {
                // The upload failed: its progress notification goes and the user is told.
                stopService(intent);
                mNotifyManager.cancel(i);
                Intent alert = new Intent(ChatActivity.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alert.putExtra("title", getString(R.string.problem));
                alert.putExtra("message", "error: " + e.getLocalizedMessage());
                startActivity(alert);
            }
            @Override
            public void onStateChanged(int id, TransferState transferState) {
                // The server path omits the leading files/ folder, which parseMessage adds back
                // when reading messages. A type other than video, audio or image gets an empty
                // folder.
                if(transferState== TransferState.COMPLETED){
                    String url = "";
                    if(messageType == TYPE_VIDEO) {
                        url="videoMessages/";

                    }
                    else if (messageType == TYPE_AUDIO){
                        url="audioMessages/";
                    }
                    else if (messageType == TYPE_IMAGE){
                        url="imageMessages/";
                    }

                    stopService(intent);
                    mNotifyManager.cancel(id);

                    // The local item's timestamp is reused so the server copy matches the item
                    // already shown.
                    sendChatMessage(url+encodedName,messageType,timeStamp);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                int percentDone=0;
                try{
                    // 512 of 2,048 bytes gives 25. A total of 0 throws ArithmeticException, which
                    // is caught, and the bar shows 0.
                    percentDone = (int)(bytesCurrent*100L/bytesTotal);
                }
                catch (Exception ignore){}
                mBuilder.setProgress(100,percentDone,false);
                mNotifyManager.notify(id,mBuilder.build());
            }
        };

        // Video and audio go up as they are. Both branches return, so only images reach the resize
        // step.
        if( messageType == TYPE_VIDEO )
        {
            S3FileTransfer.upload(getApplicationContext(),url + fileNameHash,file,transferListener);
            return;
        }
        else if ( messageType == TYPE_AUDIO ){

            S3FileTransfer.upload(getApplicationContext(),url + fileNameHash,file,transferListener);
            return;
        }



        // GIF files skip the resize, which would re-encode them as JPEG. Other images are resized
        // to 800 × 800.
        if(!extension.equals(".gif"))
            compressAndUploadImage(fileNameHash,file,url,transferListener,800,800);
        else
            S3FileTransfer.upload(getApplicationContext(),url + fileNameHash,file,transferListener);
    }


    /**
     * Called at most once per typingTimer, through handler code 1 in the text watcher.
     */
    private void sendWritingStatus(){

        Map<String,Object> params = new HashMap<>();
        params.put("idFriend",idFriend);
        params.put("idChat", idChat);


        params.put("username",userId);
        ApiClient.send(this,params, "send_is_writing");
    }

    private void sendChatMessage(String text, int typeMessage, String timeStampStr){
        Map<String,Object> params = new HashMap<>();
        params.put("username",userId);
        params.put("idFriend",idFriend);
        params.put("type_message",typeMessage);
        params.put("timestamp",timeStampStr);

        // Text messages carry their content under text_msg, and every other type carries the
        // uploaded path under url_file.
        params.put( (typeMessage ==  TYPE_TEXT) ? "text_msg":"url_file",text);
        ApiClient.send(this, params, "send_msg");
    }

    private void sendRecordingStatus(){

        Map<String,Object> params = new HashMap<>();
        params.put("idFriend",idFriend);
        params.put("idChat", idChat);
        params.put("username",userId);
        ApiClient.send(this,params, "send_is_recording");
    }

    private void broadcastMediaItem(String item) {
        Intent intent = new Intent("getMediaItem");
        intent.putExtra("item", item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends with a fresh local timestamp, since the null timestamp leaves the TextMessage's own
     * value.
     */
    private void sendMessage(final String msg, final boolean sendCurrent) {
        sendMessage(msg, sendCurrent, null);
    }

    /**
     * Scores the text against three spam rules, wraps it with any reply quote, adds it locally,
     * optionally posts it, resets the saved draft and may apply a penalty. The three rules never
     * count for the admin user.
     */
    private void sendMessage(final String msg, final boolean sendCurrent, String timestamp) {

        final SharedPreferences.Editor editorCounter = preferences_user.edit();

        // --------- Algoritmo de identificación de cuentas fraudulentas.
        // Caso 1. Cuentas que intentan compartir enlaces o contactos.
        if (containsLink(msg) && !userId.equals("admin") && totalGlobalMsgs < 10){
            editorCounter.putInt("counterBadBehaviour", preferences_user.getInt("counterBadBehaviour", 0) + 1);
            editorCounter.apply();
        }

        // Caso 2. Palabras restringidas en los primeros mensajes.
        if (socialOrMoneyRelated(msg) && !userId.equals("admin") && totalGlobalMsgs < 4 && !wordAllowed(msg)){
            editorCounter.putInt("counterBadBehaviour", preferences_user.getInt("counterBadBehaviour", 0) + 1);
            editorCounter.apply();
        }

        // Caso 3. Mensajes iguales (Pegajosas)
        final String lastMsgSent = preferences_user.getString("lastMsgSent", "");


        // Rule 3: a text longer than 33 characters that repeats the previous sent text exactly, in
        // the first 4 messages, adds a strike and shows the spam notice.
        if(msg.length() > 33 && !lastMsgSent.equals("") && msg.equals(lastMsgSent) && !userId.equals("admin") && totalGlobalMsgs < 4){
            editorCounter.putInt("counterBadBehaviour", preferences_user.getInt("counterBadBehaviour", 0) + 1);
            editorCounter.apply();

            showSpamAlert();
        }


        // Stored after the checks, so the next send is compared with this one.
        editorCounter.putString("lastMsgSent",msg);
        editorCounter.apply();

        String replyToResult = TVreplyTo.getText().toString();

        String newMsg;
        // The quote is wrapped as ::quote:: followed by a blank line. copyMessages strips this
        // prefix with a matching regular expression.
        if (!TextUtils.isEmpty(replyToResult))
            newMsg = "::" + replyToResult + "::\n\n" + msg;
        else
            newMsg = msg;



        // Clearing empties TVreplyTo, so the next message is sent without this quote.
        clearReplyQuote();




        TextMessage textMessage=new TextMessage();
        textMessage.setText(newMsg);


        if(timestamp!=null){
            textMessage.utcTimestamp=timestamp;
        }



        textMessage.sent=true;
        if(sendCurrent){


            sendChatMessage(newMsg,TYPE_TEXT,textMessage.utcTimestamp);
        }
        // addMessage also counts the message in the burst counter and updates the stored preview
        // and timestamp.
        addMessage(textMessage);
        SharedPreferences.Editor editorDrafts = chatsDraftsSP.edit();
        // ":::::" is the empty draft format, which onCreate's split turns into an empty array so
        // nothing is restored.
        editorDrafts.putString(idChat,":::::");
        draft="";
        editorDrafts.apply();

        punishIfNeeded();



    }

    /**
     * On the fifth strike (a count above 4) the count returns to 0 and one automatic dislike is
     * requested.
     */
    private void punishIfNeeded()
    {
        int myCounter =  preferences_user.getInt("counterBadBehaviour",0);
        SharedPreferences.Editor editorCounter = preferences_user.edit();
        if (myCounter > 4){
            editorCounter.putInt("counterBadBehaviour", 0);
            editorCounter.apply();
            sendGiveDislike();

        }
    }

    private void sendGiveDislike() {
        Map<String,Object> params = new HashMap<>();
        params.put("username", userId);
        ApiClient.send(this, params, "giveDislike");
    }

    /**
     * Every message shown, sent or received, passes through here. It feeds the burst counter,
     * stores the preview and the newest timestamp for this chat, counts the message toward the
     * vote rules and adds it to the bottom of the list.
     */
    private void addMessage(ChatMessage currentMessage){

        incrementBadCounter();

        String textToSave = messagePreview(currentMessage);
        SharedPreferences.Editor editorPreview = preferences_state_chats.edit();
        editorPreview.putString(idChat,textToSave);
        editorPreview.apply();
        SharedPreferences.Editor editorTime = ChatsSP.edit();
        editorTime.putString(idChat,currentMessage.utcTimestamp);
        editorTime.apply();
        chatChanged=true;
        totalGlobalMsgs=totalGlobalMsgs + 1;

        updateLikeButtons();

        adapter.addMessage(currentMessage, false);
        scrollToBottom();

    }

    /**
     * The message is parsed even when it belongs to another chat, but only a matching id_chat adds
     * it. Code 2 then keeps later sounds silent for 10 s.
     */
    private void showIncomingMessage(JSONObject msg) {
        ChatMessage message = parseMessage(msg, true);
        try {
            if (msg.getString("id_chat").equals(idChat)) {
                addMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessageDelayed(2, 10000L);
    }

    private String messagePreview(ChatMessage message) {
        switch (AppUtils.getMessageType(message)) {
            case TYPE_VIDEO:
                // Media previews use a fixed string resource filled with a code point. Text
                // previews are cut to 35 characters.
                return getResources().getString(R.string.msg_video, AppUtils.codePointToString(127909));
            case TYPE_AUDIO:
                return getResources().getString(R.string.msg_audio, AppUtils.codePointToString(127908));
            case TYPE_IMAGE:
                return getResources().getString(R.string.msg_image, AppUtils.codePointToString(128247));
            case 5:
                return getResources().getString(R.string.msg_sticker, AppUtils.codePointToString(128126));
            default:
                return AppUtils.truncateTextPreview(((TextMessage) message).text, 35);
        }
    }

    /**
     * Recomputes the chat preview after local deletions. A removed last message shows a "you
     * removed" or "removed" text depending on its sender, and an empty list gives an empty string.
     */
    private String messagePreviewOfLast() {
        int size = adapter.messages.size();
        if (size > 0) {
            ChatMessage lastMessage = (ChatMessage) adapter.messages.get(size - 1);
            if (lastMessage.removed) {
                if (lastMessage.sent) {
                    return getString(R.string.youRemovedMsg);
                }
                return getString(R.string.removedMsg);
            }
            return messagePreview(lastMessage);
        }
        return "";
    }

    /**
     * Handler code 4 opens a 13 s window at the first message and resets the count. Each later
     * message in the window adds one, and when the count is already above 6 the message instead
     * adds a persisted strike and resets it. So the 9th message within 13 s of the first adds a
     * strike.
     */
    private void incrementBadCounter()
    {
        if(!handler.hasMessages(4))
        {
            handler.sendEmptyMessageDelayed(4,13000);
            counterBadBehaviour=0;
        }
        else
        {
            final SharedPreferences.Editor editorCounter = preferences_user.edit();
            if (counterBadBehaviour>6){
                counterBadBehaviour=0;
                editorCounter.putInt("counterBadBehaviour", preferences_user.getInt("counterBadBehaviour", 0) + 1);
                editorCounter.apply();
            }
            else
            {
                counterBadBehaviour++;
            }

        }
    }

    private void showSpamAlert(){
        Intent intent = new Intent( this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", "");
        intent.putExtra("message", getString(R.string.possibleSpam));
        startActivity(intent);
    }

    /**
     * Prepends an older page. The first page scrolls near the last-seen message and records the
     * newest timestamp, and later pages keep the rows that were already on screen in view.
     */
    private void loadMessages(JSONArray array) {
        List messages = new ArrayList<>();
        int scrollPosition = array.length();
        String lastSeenTimestamp = ChatsSP.getString(idChat, "");
        ArrayList<String> newMediaPaths = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);
                ChatMessage message = parseMessage(jsonObject, false);
                if (jsonObject.getInt("type_message") == TYPE_IMAGE) {
                    newMediaPaths.add(((ImageChatItem) message).url);
                } else if (jsonObject.getInt("type_message") == TYPE_VIDEO) {
                    newMediaPaths.add(((VideoMessage) message).url);
                }
                messages.add(message);
                // Se posiciona cerca del último mensaje visto
                if (jsonObject.getString("info_date_str").equals(lastSeenTimestamp) && i + 7 < scrollPosition) {
                    scrollPosition = i + 5;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The page is in chronological order and is older than everything loaded, so its media
        // goes to the front of the shared list.
        mediaPaths.addAll(0, newMediaPaths);
        adapter.addOlderMessages(messages);
        if (!initialScrollDone) {
            layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            rv.scrollToPosition(scrollPosition);
            initialScrollDone = true;
            if (array.length() > 0) {
                try {
                    SharedPreferences.Editor editor = ChatsSP.edit();
                    editor.putString(idChat, array.getJSONObject(array.length() - 1).getString("info_date_str"));
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The new rows occupy positions 0 to length−1, so scrolling to length keeps the first
            // row that was shown before.
            layoutManager.scrollToPositionWithOffset(array.length(), 0);
        }
    }

    /**
     * A message is "sent" when its owner username equals this user. Text and paths are
     * base64-decoded, and media paths for video, audio and image get the files/ folder prefix that
     * sendMedia left out. Any missing field returns null.
     */
    private ChatMessage parseMessage(JSONObject json, boolean isNew) {
        try {
            boolean sent = json.getString("owner__user__username").equals(userId);
            if (json.getInt("type_message") == TYPE_TEXT) {
                TextMessage textMessage = new TextMessage();
                textMessage.messageId = json.getInt("id");
                textMessage.sent = sent;
                textMessage.removed = json.getBoolean("was_removed");
                textMessage.setText(AppUtils.decodeBase64(json.getString("text_msg")));
                textMessage.createdDate = DateFormat.getDateTimeInstance().format(AppUtils.parseUtcDate(json.getString("info_date_str")));
                textMessage.utcTimestamp = json.getString("info_date_str");
                return textMessage;
            }
            if (json.getInt("type_message") == TYPE_VIDEO) {
                VideoMessage videoMessage = new VideoMessage();
                videoMessage.messageId = json.getInt("id");
                videoMessage.sent = sent;
                videoMessage.removed = json.getBoolean("was_removed");
                videoMessage.url = "files/" + AppUtils.decodeBase64(json.getString("url_file"));
                videoMessage.createdDate = DateFormat.getDateTimeInstance().format(AppUtils.parseUtcDate(json.getString("info_date_str")));
                videoMessage.utcTimestamp = json.getString("info_date_str");
                // Only live messages are appended and broadcast as getMediaItem. Paged ones are
                // collected by loadMessages and prepended in order.
                if (isNew) {
                    mediaPaths.add(videoMessage.url);
                    broadcastMediaItem(videoMessage.url);
                }
                videoMessage.mediaPaths = mediaPaths;
                return videoMessage;
            }
            if (json.getInt("type_message") == TYPE_AUDIO) {
                AudioChatItem audioItem = new AudioChatItem();
                audioItem.messageId = json.getInt("id");
                audioItem.sent = sent;
                audioItem.removed = json.getBoolean("was_removed");
                audioItem.filePath = "files/" + AppUtils.decodeBase64(json.getString("url_file"));
                audioItem.createdDate = DateFormat.getDateTimeInstance().format(AppUtils.parseUtcDate(json.getString("info_date_str")));
                audioItem.utcTimestamp = json.getString("info_date_str");
                return audioItem;
            }
            if (json.getInt("type_message") == TYPE_IMAGE) {
                ImageChatItem imageItem = new ImageChatItem();
                imageItem.messageId = json.getInt("id");
                imageItem.sent = sent;
                imageItem.removed = json.getBoolean("was_removed");
                imageItem.url = "files/" + AppUtils.decodeBase64(json.getString("url_file"));
                imageItem.createdDate = DateFormat.getDateTimeInstance().format(AppUtils.parseUtcDate(json.getString("info_date_str")));
                imageItem.utcTimestamp = json.getString("info_date_str");
                if (isNew) {
                    mediaPaths.add(imageItem.url);
                    broadcastMediaItem(imageItem.url);
                }
                imageItem.mediaList = mediaPaths;
                return imageItem;
            }
            // Cualquier otro tipo es un sticker
            ImageChatItem sticker = new ImageChatItem();
            sticker.messageId = json.getInt("id");
            sticker.isDeleted = true;
            sticker.sent = sent;
            sticker.removed = json.getBoolean("was_removed");
            sticker.url = AppUtils.decodeBase64(json.getString("url_file"));
            sticker.createdDate = DateFormat.getDateTimeInstance().format(AppUtils.parseUtcDate(json.getString("info_date_str")));
            sticker.utcTimestamp = json.getString("info_date_str");
            return sticker;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The special user checked first may always dislike. Any user not marked female needs likes −
     * dislikes ≥ 2 and at least 700 messages in the chat. A female user needs dislikes ≤ likes and
     * a chat total between 10 and 20, so 3 likes, 3 dislikes and 15 messages pass, but 21 messages
     * do not.
     */
    public boolean canDislike(){

        if(preferences_user.getString("usernameUser","").equals("googleuser")) return true;

        int myCounterLikes =  preferences_user.getInt("likesUser",0);
        int myCounterDislikes =  preferences_user.getInt("dislikesUser",0);
        final boolean isUserFemale = preferences_user.getString("genderUser","").equals("female");
        final boolean maleHigherReputation = (myCounterLikes - myCounterDislikes)>=2;

        boolean enoughMessages;
        if(!isUserFemale)
            enoughMessages= totalGlobalMsgs>=men_min_messages;
        else
            enoughMessages= totalGlobalMsgs>=minMessagesWomenTolerance1 && totalGlobalMsgs<=minMessagesWomenTolerance2;

        return (maleHigherReputation || (myCounterDislikes<=myCounterLikes && isUserFemale)) && enoughMessages;

    }

    /**
     * The special user may always like. Everyone else needs dislikes ≤ likes and at least 700
     * messages: 5 likes, 6 dislikes fails however long the chat is.
     */
    public boolean canLike() {
        if(preferences_user.getString("usernameUser","").equals("googleuser")) return true;

        int myCounterLikes =  preferences_user.getInt("likesUser",0);
        int myCounterDislikes =  preferences_user.getInt("dislikesUser",0);

        if( myCounterDislikes > myCounterLikes || totalGlobalMsgs<minMessagesForLike) {
            return false;
        }
        return true;
    }

    /**
     * A vote already cast is withdrawn with a tap. Otherwise the eligibility check shows a refusal
     * or the confirm dialog.
     */
    public void like(View view){
        if(  likeDone ) {
            sendVote("like", userId, usernameFriend);
        }
        else {
            if (!canLike()){
                Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", getString(R.string.youCantLike2));
                startActivity(intent);

                return;
            }
            showLikeConfirm();

        }
    }

    /**
     * Each notice appears once per change of status. Showing one clears the other's flag, so it
     * appears again if the like/dislike margin later crosses 2 in the other direction.
     */
    public void checkMediaTrustNotice() {
        Intent intent;
        if(!preferences_user.getBoolean("notTrustWorthyWaaasShown", false) && !isTrustworthy()) {
            SharedPreferences.Editor editor = preferences_user.edit();
            editor.putBoolean("notTrustWorthyWaaasShown", true);
            editor.putBoolean("TrustWorthyWaaasShown", false);
            editor.apply();

            intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title", getString(R.string.info));
            intent.putExtra("message", getString(R.string.noEnabledMedia));
            startActivity(intent);
        } else if(!preferences_user.getBoolean("TrustWorthyWaaasShown", false) && isTrustworthy()){
            SharedPreferences.Editor editor = preferences_user.edit();
            editor.putBoolean("TrustWorthyWaaasShown", true);
            editor.putBoolean("notTrustWorthyWaaasShown", false);
            editor.apply();

            intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title", getString(R.string.info));
            intent.putExtra("message", getString(R.string.enabledMedia));
            startActivity(intent);
        }
    }



    /**
     * True when likes exceed dislikes by at least 2, e.g. 5 and 3. Media sending and the media
     * menu titles depend on it.
     */
    public boolean isTrustworthy(){
       return preferences_user.getInt("likesUser", 0) -
                preferences_user.getInt("dislikesUser", 0) >= 2;
    }



    public void showLikeConfirm(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.doYouWantLike))
                .setPositiveButton(getText(R.string.yes), likeDialogListener)
                .setNegativeButton(R.string.no, likeDialogListener).show();
    }

    public void showDislikeConfirm(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.doYouWantDislike))
                .setPositiveButton(getText(R.string.yes), dislikeDialogListener)
                .setNegativeButton(R.string.no, dislikeDialogListener).show();

    }

    // ---- Botones de like y dislike -----
    public void updateLikeButtons(){

        // Both buttons live in the custom action bar, which is absent while the selection bar is
        // shown, hence the null check.
        ImageButton btnLike = findViewById(R.id.btnLike);
        ImageButton btnDislike = findViewById(R.id.btnDislike);

        if (btnDislike == null || btnLike == null) return;

        // ----- Actualiza el botón de dislikear
        if(!canDislike() || !AppUtils.isDislikeExpired(this))
            btnDislike.setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.MULTIPLY);
        else
            btnDislike.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);

        // ----- Actualiza el botón de likear
        if(!canLike())
        {
            btnLike.setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.MULTIPLY);
        }
        else
            btnLike.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);


        if (likeDone) {
            btnLike.setColorFilter(ContextCompat.getColor(this, R.color.lightBlue), PorterDuff.Mode.MULTIPLY);
        }
        else if (dislikeDone) {
            btnDislike.setColorFilter(ContextCompat.getColor(this, R.color.lightBlue), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Withdrawing a dislike also clears the cooldown by storing 0 as its expiry. A new dislike
     * needs eligibility and an expired cooldown.
     */
    public void dislike(View view){

        SharedPreferences preferences = getSharedPreferences("prefExpirationDislike", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if(dislikeDone){
            sendVote("dislike", userId, usernameFriend);

            editor.putLong("prefExpirationDislike", 0);
            editor.apply();
        }
        else {
            if(!canDislike() || !AppUtils.isDislikeExpired(this)){
                Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", getString(R.string.youCantDislike2));
                startActivity(intent);
                return;
            }
            showDislikeConfirm();

        }
    }

    /**
     * "Delete for everyone" is offered only when every selected message is the user's own and none
     * is already removed. Otherwise only local deletion is offered.
     */
    public void deleteMessages(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener alertsDialogListener;

        if(allSelectedAreOwn() && canDeleteAll())
        {
            builder.setMessage(R.string.titleDeleteMsg);
            builder.setPositiveButton(R.string.deleteForEveryone, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelectedMessages(true);
                }
            });

            builder.setNeutralButton(R.string.deleteOnlyForMe, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelectedMessages(false);
                }
            });
            alertsDialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        }
        else {
            builder.setMessage(R.string.titleDeleteMsg);
            builder.setPositiveButton(R.string.deleteOnlyForMe, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelectedMessages(false);
                }
            });

            alertsDialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        }

        builder.setNegativeButton(R.string.cancelCapital, alertsDialogListener);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Sends the selection keys as timeStampList, then updates the list locally. The selection is
     * read before clearSelection empties it, which is why the toast and the local removal come
     * first.
     */
    public void deleteSelectedMessages(boolean forEveryone) {
        ArrayList selectedIds = AppUtils.iteratorToList(adapter.selectionTracker.getSelection().iterator());
        Map<String,Object> params = new HashMap<>();
        params.put("idFriend", "");
        params.put("idChat", idChat);
        params.put("username", userId);
        params.put("usernameFriend", usernameFriend);
        params.put("timeStampList", selectedIds);
        params.put("isForEveryone", forEveryone);
        ApiClient.send(this, params, "remove_msgs");
        if (forEveryone) {
            Toast toast = Toast.makeText(this,
                    getResources().getQuantityText(R.plurals.msgDeleted, adapter.selectionTracker.getSelection().size()), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        removeSelectedLocally(forEveryone);
        clearSelection();
    }

    /**
     * Looks up each selected key in the adapter. A single message from the friend makes the result
     * false, and an empty selection gives true.
     */
    public boolean allSelectedAreOwn(){
        for (String selectedMsgId: (Iterable<String>) adapter.selectionTracker.getSelection()) {
            ChatMessage currentMsg = adapter.getMessageById(selectedMsgId);
            if (!currentMsg.sent) {
                return false;
            }
        }
        return true;
    }

    public boolean allSelectedAreText(){
        for (String selectedMsgId: (Iterable<String>) adapter.selectionTracker.getSelection()) {
            ChatMessage currentMsg = adapter.getMessageById(selectedMsgId);
            int currentType =  AppUtils.getMessageType(currentMsg);
            if (currentType != TYPE_TEXT ) {

                return false;
            }
        }
        return true;
    }

    public boolean canDeleteAll(){
        return adapter.noneSelectedRemoved();
    }

    /**
     * Marks messages as removed for everyone or drops them from the list for a local delete.
     * Positions are looked up again for each key, so earlier removals do not shift later ones. The
     * stored preview is then rebuilt from the new last message.
     */
    private void removeSelectedLocally(boolean forEveryone){



            int currentPos;
            ChatsSP.getString(idChat, "");
            for( String messageBeDeleted : (Iterable<String>) adapter.selectionTracker.getSelection()){
                currentPos = adapter.findPositionById(messageBeDeleted);
                if(forEveryone) {
                    ((ChatMessage) adapter.messages.get(currentPos-1)).removed = true;
                    continue;
                }
                adapter.messages.remove(currentPos-1);
            }
            adapter.notifyDataSetChanged();
            SharedPreferences.Editor lastMessageEditor = preferences_state_chats.edit();
            lastMessageEditor.putString(idChat, messagePreviewOfLast());
            lastMessageEditor.apply();

    }

    /**
     * One selected message is copied as its bare text. Several are sorted by key and copied as
     * "name: text" lines, using the user's or the friend's name. Each text loses its leading reply
     * quote.
     */
    public void copyMessages(View view){
        String copiedMessagesText = "";
        Selection<String> selectedIds = adapter.selectionTracker.getSelection();

        int totalOfMessages = selectedIds.size();
        if (totalOfMessages <= 1) {
            ChatMessage sampleMessage =  adapter.getMessageById( (String) selectedIds.iterator().next() );
            TextMessage sampleTextMessage = (TextMessage) sampleMessage;
            // The regular expression removes a leading ::quote:: block and the blank line after
            // it, leaving only the reply itself.
            String textMessage =sampleTextMessage.text.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n","");
            copiedMessagesText = textMessage;
        }
        else {
            final ArrayList<String> selectedIdsSorted = AppUtils.iteratorToList(selectedIds.iterator());
            Collections.sort(selectedIdsSorted);
            String userName;

            for (String messageId : selectedIdsSorted) {
                TextMessage currentMessage = (TextMessage) adapter.getMessageById(messageId);
                String textMessage = currentMessage.text.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", "");


                if (currentMessage.sent)
                    userName = preferences_user.getString("nameUser", "");
                else
                    userName = nameFriend;

                copiedMessagesText = copiedMessagesText + userName + ": " + textMessage + "\n";
            }
            copiedMessagesText=copiedMessagesText.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n","");
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("msg", copiedMessagesText.trim());
        clipboard.setPrimaryClip(clip);
        Toast toast = Toast.makeText(this,getResources().getQuantityText(R.plurals.msgCopied, totalOfMessages), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        clearSelection();
    }

    private void setupRecordViews() {
        holdingButtonLayout=findViewById(R.id.input_holder);
        holdingButtonLayout.addListener(this);

        time = (TextView) findViewById(R.id.time);
        slideToCancelView =  findViewById(R.id.slide_to_cancel);
        // The platform's short animation duration is shared by every recording animation.
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Cancels any running collapse animation, fades in the slide-to-cancel hint, fades out the
     * input box and raises the timer label from below, then starts the recorder and blocks typing.
     */
    @Override
    public void onBeforeExpand() {
        cancelAnimators();

        slideToCancelView.setTranslationX(0);
        slideToCancelView.setAlpha(0);
        slideToCancelView.setVisibility(View.VISIBLE);

        slideAnimation = slideToCancelView.animate()
                .alpha(1).setDuration(animationDuration);
        slideAnimation.start();

        lockAnimation = boxEmojiInputText.animate()
                .alpha(0).setDuration(animationDuration);
        lockAnimation.setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        boxEmojiInputText.setVisibility(View.INVISIBLE);
                        lockAnimation.setListener(null);
                    }
                });
        lockAnimation.start();

        // The label starts one full height below its place and rises to 0 while fading in.
        time.setTranslationY(time.getHeight());
        time.setAlpha(0);
        time.setVisibility(View.VISIBLE);

        timeAnimation = time.animate()
                .translationY(0).alpha(1)
                .setDuration(animationDuration);
        timeAnimation.start();

        audioRecorder.start(this);
        isRecording=Boolean.TRUE;
    }

    @Override
    public void onExpand() {
        recordStartTime = System.currentTimeMillis();
        startRecordingTimer();

    }

    /**
     * Each tick updates the label and schedules the next one 50 ms later. The recording status is
     * posted at most once per typingTimer, through handler code 3.
     */
    private void startRecordingTimer(){
        if( !handler.hasMessages(3)) {
            handler.sendEmptyMessageDelayed(3, typingTimer);
            sendRecordingStatus();
        }
        timeTicker = new Runnable(){
            @Override
            public void run(){
                time.setText(AppUtils.formatElapsedTime(recordStartTime));
                startRecordingTimer();
            }
        };
        time.postDelayed(timeTicker, updateTime);
    }

    /**
     * Stops the timer and the recorder on every collapse. Only a kept recording that the recorder
     * marks as recorded and that lasts more than 1,000 ms is added and uploaded. A
     * RuntimeException from stop is swallowed, so nothing is sent.
     */
    @Override
    public void onCollapse(boolean abandoned) {

        cancelTimer();
        try {
            isRecording=Boolean.FALSE;
            if (abandoned) {
                audioRecorder.stop(this);
            } else {
                audioRecorder.stop(this);
                if (audioRecorder.recorded && AppUtils.getMediaDuration(audioRecorder.filePath)>1000) {
                    AudioChatItem currentAudioItem = new AudioChatItem();
                    currentAudioItem.sent = true;
                    currentAudioItem.filePath = audioRecorder.filePath;
                    addMessage(currentAudioItem);
                    sendMedia(audioRecorder.filePath,TYPE_AUDIO,currentAudioItem.utcTimestamp);
                }
            }
        } catch (RuntimeException stopException) {
        }
    }



    /**
     * The reverse of onBeforeExpand: the hint fades out, the input box fades in and the timer
     * label drops and fades. The listeners hide views only after their animations end.
     */
    @Override
    public void onBeforeCollapse() {
        cancelAnimators();

        slideAnimation = slideToCancelView.animate()
                .alpha(0).setDuration(animationDuration);
        slideAnimation.setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        slideToCancelView.setVisibility(View.INVISIBLE);
                        slideAnimation.setListener(null);
                    }
                });
        slideAnimation.start();

        boxEmojiInputText.setAlpha(0);
        boxEmojiInputText.setVisibility(View.VISIBLE);

        lockAnimation = boxEmojiInputText.animate()
                .alpha(1).setDuration(animationDuration);
        lockAnimation.start();

        timeAnimation = time.animate()
                .translationY(time.getHeight()).alpha(0)
                .setDuration(animationDuration);
        timeAnimation.setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        time.setVisibility(View.INVISIBLE);
                        timeAnimation.setListener(null);
                    }
                });
        timeAnimation.start();
    }

    /**
     * Any animator may still be null before the first recording, hence the separate checks.
     */
    private void cancelAnimators() {
        if (lockAnimation != null) {
            lockAnimation.cancel();
        }
        if (slideAnimation != null) {
            slideAnimation.cancel();
        }
        if (timeAnimation != null) {
            timeAnimation.cancel();
        }
    }

    @Override
    public void onOffsetChanged(float offset, boolean isCancel) {
        // At offset 0.2 the hint moves left by a fifth of the layout's width and its alpha is 1 −
        // 0.2 × 2.5 = 0.5.
        slideToCancelView.setTranslationX(-holdingButtonLayout.getWidth()*offset);
        slideToCancelView.setAlpha(1 - (offset* offsetToCancel));
    }

    /**
     * In light mode, themeChat 0–7 selects color1–color8 for the send and record buttons, toolbar
     * and status bar, and any other value applies colorDefaultSB. Dark mode always uses the
     * primary colour. Other modes change nothing. It also looks up submitButton, which
     * setupInputViews needs.
     */
    private void updateSendButtonColor() {
        submitButton = findViewById(R.id.submit_btn);
        recordButton = findViewById(R.id.start_record);
        final GradientDrawable backgroundSubmit = (GradientDrawable) submitButton.getBackground();
        final GradientDrawable backgroundStartRecord = (GradientDrawable) recordButton.getBackground();

        int colorRes;
        switch (AppUtils.getThemeMode(this)) {
            case Configuration.UI_MODE_NIGHT_NO:
                switch (preferences_user.getInt("themeChat",-1)){
                    case 0:
                        colorRes = R.color.color1;
                        break;

                    case 1:
                        colorRes = R.color.color2;
                        break;

                    case 2:
                        colorRes = R.color.color3;
                        break;

                    case 3:
                        colorRes = R.color.color4;
                        break;

                    case 4:
                        colorRes = R.color.color5;
                        break;

                    case 5:
                        colorRes = R.color.color6;
                        break;

                    case 6:
                        colorRes = R.color.color7;
                        break;

                    case 7:
                        colorRes = R.color.color8;
                        break;

                    default:
                        backgroundSubmit.setColor(colorDefaultSB);
                        backgroundStartRecord.setColor(colorDefaultSB);
                        toolbar.setBackgroundColor(colorDefaultSB);
                        getWindow().setStatusBarColor(colorDefaultSB);
                        return;
                }
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                colorRes = R.color.primary;
                break;

            default:
                return;
        }

        int currentColor = ContextCompat.getColor(this, colorRes);
        backgroundSubmit.setColor(currentColor);
        backgroundStartRecord.setColor(currentColor);
        toolbar.setBackgroundColor(currentColor);
        getWindow().setStatusBarColor(currentColor);
    }

    /**
     * Same index mapping as updateSendButtonColor, using the selected_ colours. Other UI modes
     * leave the bars unchanged.
     */
    private void setSelectionBarColor() {
        int color;
        switch (AppUtils.getThemeMode(this)) {
            case Configuration.UI_MODE_NIGHT_NO:
                switch (preferences_user.getInt("themeChat", -1)) {
                    case 0:
                        color = ContextCompat.getColor(this, R.color.selected_color1);
                        break;
                    case 1:
                        color = ContextCompat.getColor(this, R.color.selected_color2);
                        break;
                    case 2:
                        color = ContextCompat.getColor(this, R.color.selected_color3);
                        break;
                    case 3:
                        color = ContextCompat.getColor(this, R.color.selected_color4);
                        break;
                    case 4:
                        color = ContextCompat.getColor(this, R.color.selected_color5);
                        break;
                    case 5:
                        color = ContextCompat.getColor(this, R.color.selected_color6);
                        break;
                    case 6:
                        color = ContextCompat.getColor(this, R.color.selected_color7);
                        break;
                    case 7:
                        color = ContextCompat.getColor(this, R.color.selected_color8);
                        break;
                    default:
                        color = colorDefaultSB;
                        break;
                }
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                color = ContextCompat.getColor(this, R.color.selected_actionBar_nightTheme);
                break;

            default:
                return;
        }
        toolbar.setBackgroundColor(color);
        getWindow().setStatusBarColor(color);
    }

    /**
     * Shows the selection count. Copy is offered only when every selected message is text and none
     * is already removed.
     */
    private void showSelectionActionBar() {
        setSelectionBarColor();
        actionBar.setCustomView(R.layout.chat_selection_actionbar);
        ((TextView) actionBar.getCustomView().findViewById(R.id.counterSelections)).setText("" + adapter.selectionTracker.getSelection().size());
        View copyButton = actionBar.getCustomView().findViewById(R.id.copy_message);
        if (allSelectedAreText() && canDeleteAll()) {
            copyButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
        }
    }



    /**
     * Reads the friend's data only while usernameFriend is null. A missing id_friend becomes the
     * string "0", and nameFriend arrives base64-encoded.
     */
    private void readIntentExtras(Bundle bundle) {

        // --- Get Default Color ---
        colorDefaultSB=ContextCompat.getColor(this,R.color.color6);

        if(usernameFriend == null)
        {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            idFriend = "" + extras.getInt("id_friend", 0);
            reputationFriend = extras.getInt("reputation");
            genderFriend = extras.getString("gender");
            usernameFriend = extras.getString("usernameFriend");
            pictureFriend = extras.getString("picture");
            nameFriend = AppUtils.decodeBase64(extras.getString("nameFriend"));
            dislikeDone = extras.getBoolean("wasDisliked");
            likeDone = extras.getBoolean("wasLiked");
            idChat = extras.getString("idChat");

        }


    }

    /**
     * submitButton must already be set by updateSendButtonColor before this runs, because its
     * click listener is attached here.
     */
    private void setupInputViews() {
        boxEmojiInputText = (LinearLayout) findViewById(R.id.box_emoji_input_text);
        emojiconEditText = findViewById(R.id.emojicon_edit_text);
        editTextLayout = findViewById(R.id.llEmojiEdiText);
        TVreplyTo = findViewById(R.id.TVreplyTo);
        clear_replyTo = findViewById(R.id.clear_replyTo);
        owner_reply_to = findViewById(R.id.owner_reply_to);
        replyToLayout = findViewById(R.id.replyTo);

        clear_replyTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReplyQuote();

            }
        });

        clear_replyTo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearReplyQuote();

                return true;
            }
        });



        emojiconEditText.clearFocus();
        emojiconEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(emojiPopup.isShowing()){
                    emojiPopup.dismiss();
                }
            }
        });

        // When the keyboard resizes the input and the list is at the bottom, the last row stays in
        // view.
        emojiconEditText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mGoToBottomButton.getVisibility() == View.GONE) {
                    rv.scrollToPosition( rv.getAdapter().getItemCount() - 1);
                }
            }
        });


        emojiconEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // The writing status is sent at most once per typingTimer (7 s) through handler
                // code 1. Text equal to the restored draft was set by the app, not typed.
                if(!handler.hasMessages(1) && !s.toString().equals(draft))
                {
                    handler.sendEmptyMessageDelayed(1,
                            typingTimer);
                    sendWritingStatus();
                }
                // Any non-blank text swaps the record button for the send button.
                String newString = emojiconEditText.getText().toString().trim();
                if (newString.length()>0) showSubmitButton();
                else showRecordButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed while recording is removed at once.
                if(isRecording)
                    s.clear();
            }
        });

        emoji_btn = findViewById(R.id.emoji_btn);
        emoji_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.toggle();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input is ignored. The trimmed text is sent and the field emptied, which
                // shows the record button again.
                String trimmedMessage = emojiconEditText.getText().toString().trim();
                if(TextUtils.isEmpty(trimmedMessage)) return;
                sendMessage(trimmedMessage,true);
                emojiconEditText.getText().clear();
            }
        });

    }

    /**
     * The emoji button's icon becomes a keyboard while the popup shows and returns to the emoji
     * icon when it is dismissed. Closing the soft keyboard dismisses the popup.
     */
    private void setupEmojiPopup() {
        emojiPopup = new EmojiPopup(rootView, emojiconEditText, EmojiTheming.Companion.from(this),
                new RecentEmojiManager(this), new SearchEmojiManager(), new VariantEmojiManager(this), null, 0, 0,
                new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emoji_btn.setBackground(AppCompatResources.getDrawable(getApplicationContext(),
                                R.drawable.outline_keyboard_black_48));
                    }
                }, new OnSoftKeyboardCloseListener() {
                    @Override
                    public void onKeyboardClose() {
                        emojiPopup.dismiss();
                    }
                }, null, null, null, new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emoji_btn.setBackground(AppCompatResources.getDrawable(getApplicationContext(),
                                R.drawable.outline_emoji_emotions_black_48));
                    }
                });
    }

    /**
     * The holding button can start a recording only while the record button is shown.
     */
    private void showRecordButton(){
        submitButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        holdingButtonLayout.setButtonEnabled(true);


    }

    private void showSubmitButton(){
        submitButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        holdingButtonLayout.setButtonEnabled(false);


    }

    /**
     * time.getHandler() is null when the label is detached, and that exception is ignored.
     */
    private void cancelTimer(){
        try
        {
            if(timeTicker !=null ){
                time.getHandler().removeCallbacks(timeTicker);
            }
        }
        catch (Exception ignore){}
    }

    /**
     * Labels the quote with "you" or the friend's name, shows at most 150 characters, and squares
     * off the input corners under the quote bar.
     */
    private void showReplyQuote(String text) {

        //-- Set Who is responding
        if (replyFromOwner) {
            owner_reply_to.setText(getString(R.string.you));
            owner_reply_to.setTextColor(getResources().getColor(R.color.chatReplyColor));
        } else {
            owner_reply_to.setText(nameFriend);
            owner_reply_to.setTextColor(getResources().getColor(R.color.purple_light));
        }

        TVreplyTo.setText( AppUtils.truncateCleanText( text ,150));



        //Scroll to bottom
        if(mGoToBottomButton.getVisibility() == View.GONE) scrollToBottom();

        emojiconEditText.setBackground(AppCompatResources.getDrawable(this, R.drawable.rounded_only_right_bottom));
        editTextLayout.setBackground(AppCompatResources.getDrawable(this, R.drawable.rounded_only_left_bottom));

        replyToLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Empties TVreplyTo, which sendMessage and onPause read to decide whether a reply is pending.
     */
    private void clearReplyQuote() {
        replyToLayout.setVisibility(View.GONE);
        emojiconEditText.setBackground(  getResources().getDrawable(R.drawable.rounded_only_right, getTheme())  );
        editTextLayout.setBackground(  getResources().getDrawable(R.drawable.rounded_only_left, getTheme())  );
        TVreplyTo.setText( "" );
    }

    /**
     * Rebuilds the normal action bar each time the menu is prepared, reapplying the name, picture,
     * theme colours and vote button tints.
     */
    private void setupActionBar(){
        actionBar.setCustomView(R.layout.chat_actionbar);
        TextView friends_name = (TextView) findViewById(R.id.nameContact);
        friends_name.setText(nameFriend);

        ImageView actionBarImg = (ImageView) findViewById(R.id.imgContact);
        LinearLayout actionBarHeadArea = (LinearLayout) findViewById(R.id.head);



        AppUtils.loadPictureInto(pictureFriend,this,actionBarImg,reputationFriend,genderFriend);

        actionBarHeadArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.requestProfile(usernameFriend,userId,ChatActivity.this);
            }
        });
        updateSendButtonColor();

        updateLikeButtons();
    }

    /**
     * Sends the block request, announces the chat change and closes the screen without waiting for
     * a reply.
     */
    private void blockContact() {
        Map<String,Object> params = new HashMap<>();
        params.put("username", userId);
        params.put("idFriend", idFriend);
        ApiClient.send(this, params, "block_delete_contact");
        AppUtils.broadcastChatsUpdate(idChat, chatChanged, true, this);
        finish();
    }

    /**
     * Resets the local counters and the preview and reloads the list after the clear request is
     * sent.
     */
    private void clearChat() {
        chatChanged = false;
        totalMsgs = 0;
        Map<String,Object> params = new HashMap<>();
        params.put("username", userId);
        params.put("idFriend", idFriend);
        ApiClient.send(this, params, "clear_chat");
        adapter.reloadMessages();
        SharedPreferences.Editor editor = preferences_state_chats.edit();
        editor.putString(idChat, "");
        editor.apply();
    }

    private void showInterstitial() {
        InterstitialAd interstitialAd = mInterstitialAd;
        if (interstitialAd != null && !AdsConfig.adsDisabled) {
            interstitialAd.show(this);
        }
    }

    /**
     * Skipped for good once "don't show again" is chosen. That choice is saved with commit, which
     * writes at once.
     */
    public void showRecommendDialog(){
        if(preferences_user.getBoolean("notShowRecommendation",false)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialRecommendToFriends)
                .setTitle(R.string.titleRateApp);


        builder.setPositiveButton(R.string.recommendApp, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        Runnable permissionTask = () -> AppUtils.shareRecommendation(ChatActivity.this);
                        AppUtils.checkPermissionsAndRun(ChatActivity.this, permissionTask, false);
                    }
                });
        builder.setNeutralButton(R.string.notShowAgain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        SharedPreferences.Editor editor = preferences_user.edit();
                        editor.putBoolean("notShowRecommendation",true);
                        editor.commit();
                    }
                });
        builder.setNegativeButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void sendReadMessages() {
        if(!idChat.isEmpty())
        {
            Map<String,Object> params = new HashMap<>();
            params.put("username",userId);
            params.put("idChat",idChat);
            ApiClient.send(this,params, "update_read_messages");
        }
    }

    /**
     * Withdraws a vote through remove_vote. "like" clears likeDone and retints like, and any other
     * value does the same for dislike. Each button goes white or gray depending on eligibility.
     */
    private void sendVote(String vote, String fromUsername, String toUsername) {
        Map<String,Object> params = new HashMap<>();
        params.put("to_username",toUsername);
        params.put("from_username",fromUsername);
        params.put("type_vote", vote);
        ApiClient.send(this,params, "remove_vote");
        ImageButton btnLike = findViewById(R.id.btnLike);
        ImageButton btnDislike = findViewById(R.id.btnDislike);
        if(vote.equals("like"))
        {

                btnLike.setColorFilter(canLike() ? ContextCompat.getColor(this, R.color.white) : ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.MULTIPLY);

            likeDone = Boolean.FALSE;
        }
        else
        {

                btnDislike.setColorFilter(canDislike() ? ContextCompat.getColor(this, R.color.white) : ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.MULTIPLY);
            dislikeDone = Boolean.FALSE;
        }

    }

    /**
     * The positive button's listener is replaced in onShow, so a reason shorter than 10 characters
     * leaves the dialog open with a notice. A longer one shows the success toast and closes it.
     */
    private void showReportDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        EditText reason = new EditText(this);
        reason.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(reason);

        DialogInterface.OnClickListener alertsDialogListener;
        alertsDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        builder.setMessage(getString(R.string.writeReason))
                .setPositiveButton(getString(R.string.report), alertsDialogListener)
                .setNegativeButton(getString(R.string.cancel), alertsDialogListener);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        boolean wantToCloseDialog = false;
                        if(reason.getText().toString().length()<10)
                        {
                            Intent intent = new Intent(ChatActivity.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("title", "");
                            intent.putExtra("message", getString(R.string.atLeast10chars));
                            startActivity(intent);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(ChatActivity.this, getString(R.string.successfulReport), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            wantToCloseDialog = true;
                        }
                        if(wantToCloseDialog)
                            dialog.dismiss();

                    }
                });
            }
        });

        dialog.show();

    }

    /**
     * Posted so the anchors are laid out before the spotlight measures them. The targets run in
     * order: profile picture, dislike, then like, whose button reads "finish". Each overlay's
     * button advances.
     */
    public void showTutorial() {
        findViewById(R.id.rlChat).post(new Runnable() {
            @Override
            public void run() {
                View overlayProfile = getLayoutInflater().inflate(R.layout.target_tutorial, null);
                View overlayDislike = getLayoutInflater().inflate(R.layout.target_tutorial, null);
                View overlayLike = getLayoutInflater().inflate(R.layout.target_tutorial, null);
                ImageButton btnLike = findViewById(R.id.btnLike);
                ImageButton btnDislike = findViewById(R.id.btnDislike);
                ArrayList<Target> targets = new ArrayList<>();

                ImageView profileImage = AppUtils.getActionBarImage(ChatActivity.this);
                Target profileTarget = new Target.Builder().setAnchor(profileImage)
                        .setShape(new Circle(50f)).setOverlay(overlayProfile).build();

                ((TextView) overlayDislike.findViewById(R.id.text_tutorial)).setText(R.string.infoDislikeButton);
                Target dislikeTarget = new Target.Builder().setAnchor(btnDislike)
                        .setShape(new Circle(50f)).setOverlay(overlayDislike).build();

                ((TextView) overlayLike.findViewById(R.id.text_tutorial)).setText(R.string.infoLikeButton);
                Button finishButton = overlayLike.findViewById(R.id.next_target);
                finishButton.setText(R.string.finish);
                Target likeTarget = new Target.Builder().setAnchor(btnLike)
                        .setShape(new Circle(50f)).setOverlay(overlayLike).build();

                targets.add(profileTarget);
                targets.add(dislikeTarget);
                targets.add(likeTarget);

                final Spotlight tutorial = new Spotlight.Builder(ChatActivity.this)
                        .setBackgroundColor(R.color.spotlightBackground)
                        .setDuration(1000L)
                        .setAnimation(new DecelerateInterpolator(2f))
                        .setTargets(targets)
                        .setOnSpotlightListener(new OnSpotlightListener() {
                            @Override
                            public void onStarted() {}

                            @Override
                            public void onEnded() {}
                        }).build();
                tutorial.start();

                View.OnClickListener nextListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tutorial.next();
                    }
                };
                ((Button) overlayProfile.findViewById(R.id.next_target)).setOnClickListener(nextListener);
                ((Button) overlayDislike.findViewById(R.id.next_target)).setOnClickListener(nextListener);
                finishButton.setOnClickListener(nextListener);
            }
        });
    }

    /**
     * Request 1 is the wallpaper chooser: a "result" extra restores the default wallpaper, and any
     * other result is checked and resized. For images and videos a null intent means a camera
     * capture, whose path the intent factory kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 && resultCode != RESULT_CANCELED) {
            if (intent.getStringExtra("result") != null) {
                saveWallpaperPath(null);
            } else {
                String path = AppUtils.getFilePathFromIntent(this, intent);
                if (!AppUtils.validateFileOrAlert(this, path)) {
                    return;
                }
                prepareWallpaper(path);
            }
        } else if (requestCode == REQUEST_GALLERY_IMAGE && resultCode != RESULT_CANCELED) {
            String imagePath;
            if (intent == null) {
                imagePath = mediaIntentFactory.capturedImagePath;
            } else {
                imagePath = AppUtils.getFilePathFromIntent(this, intent);
                if (!AppUtils.validateFileOrAlert(this, imagePath)) {
                    return;
                }
            }
            ImageChatItem imageItem = new ImageChatItem();
            imageItem.sent = true;
            imageItem.url = imagePath;
            mediaPaths.add(imagePath);
            imageItem.mediaList = mediaPaths;
            addMessage(imageItem);
            sendMedia(imagePath, TYPE_IMAGE, imageItem.utcTimestamp);
        } else if (requestCode == REQUEST_GALLERY_VIDEO && resultCode != RESULT_CANCELED) {
            String videoPath;
            if (intent == null) {
                videoPath = mediaIntentFactory.capturedVideoPath;
            } else {
                videoPath = AppUtils.getFilePathFromIntent(this, intent);
                if (!AppUtils.validateFileOrAlert(this, videoPath)) {
                    return;
                }
            }
            VideoMessage videoMessage = new VideoMessage();
            videoMessage.sent = true;
            videoMessage.url = videoPath;
            // Límite de 500 MB por video
            if (new File(videoPath).length() < 524288000L) {
                mediaPaths.add(videoPath);
                videoMessage.mediaPaths = mediaPaths;
                addMessage(videoMessage);
                sendMedia(videoPath, TYPE_VIDEO, videoMessage.utcTimestamp);
            } else {
                Intent alertIntent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alertIntent.putExtra("title", getString(R.string.notification));
                alertIntent.putExtra("message", getString(R.string.videoTooBig));
                startActivity(alertIntent);
            }
        } else if (requestCode == REQUEST_GALLERY_AUDIO && resultCode != RESULT_CANCELED) {
            String audioPath = AppUtils.getFilePathFromIntent(this, intent);
            // An empty path ends the handling with no message added.
            if (audioPath.isEmpty()) {
                return;
            }
            AudioChatItem audioItem = new AudioChatItem();
            audioItem.sent = true;
            audioItem.filePath = audioPath;
            addMessage(audioItem);
            sendMedia(audioPath, TYPE_AUDIO, audioItem.utcTimestamp);
        }
    }

    /**
     * The emoji popup is dismissed first. An active selection is then cleared instead of leaving,
     * and only otherwise does the screen show the ad and leave.
     */
    @Override
    public void onBackPressed() {
        EmojiPopup popup = emojiPopup;
        if (popup != null && popup.isShowing()) {
            emojiPopup.dismiss();
        }
        if (adapter.selectionTracker.hasSelection()) {
            clearSelection();
        } else {
            showInterstitial();
            goToPrincipal();
            super.onBackPressed();
        }
    }

    /**
     * The order matters: extras are read before the adapter is built, because it needs idFriend
     * and idChat, and updateSendButtonColor runs before setupInputViews because it assigns
     * submitButton.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        // Assigned before super.onCreate, so the preferences are ready for anything the base class
        // triggers.
        preferences_user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        super.onCreate(bundle);
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("updateBecauseSus"));
        ImageProcessorInit.init(this);
        setContentView(R.layout.activity_chat);
        mGoToBottomButton = findViewById(R.id.fabGoToBottom);
        mGoToBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        readIntentExtras(bundle);
        actionBar.setCustomView(R.layout.chat_actionbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        ((TextView) findViewById(R.id.nameContact)).setText(nameFriend);
        ImageView actionBarImg = findViewById(R.id.imgContact);
        LinearLayout actionBarHeadArea = findViewById(R.id.head);
        mediaIntentFactory = new MediaIntentFactory(getPackageManager(), getApplicationContext());
        preferences_state_chats = getSharedPreferences(PreferenceKeys.CHAT_PREVIEWS, MODE_PRIVATE);
        ChatsSP = getSharedPreferences(PreferenceKeys.CHAT_TIMESTAMPS, MODE_PRIVATE);
        chatsDraftsSP = getSharedPreferences(PreferenceKeys.CHAT_DRAFTS, MODE_PRIVATE);
        AppUtils.loadPictureInto(pictureFriend, this, actionBarImg, reputationFriend, genderFriend);
        actionBarHeadArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.requestProfile(usernameFriend, userId, ChatActivity.this);
            }
        });
        rv = findViewById(R.id.rv);
        userId = preferences_user.getString("usernameUser", "");
        adapter = new ChatAdapter(this, userId, idFriend, idChat, new ChatMessage[0]);
        adapter.requestMessages(false);
        layoutManager = new LinearLayoutManager(rv.getContext());
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        adapter.setupSelectionTracker();
        // Audio rows are never recycled, so each gets a fresh view holder.
        rv.getRecycledViewPool().setMaxRecycledViews(TYPE_AUDIO, 0);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The go-to-bottom button shows whenever the last row is not the last visible one.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() < adapter.getItemCount() - 1) {
                    mGoToBottomButton.setVisibility(View.VISIBLE);
                } else {
                    mGoToBottomButton.setVisibility(View.GONE);
                }
            }
        });
        // Deslizar un mensaje de texto hacia la derecha para responderlo
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            // Only text rows (view type 1) move, at half the finger
            // distance. A drag beyond 200 px arms a reply to the text at swipedPosition.
            int swipedPosition;
            // Set during a drag and read in clearView, so the reply quote opens only after the row
            // is released.
            boolean replyTriggered = false;

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (direction == ItemTouchHelper.RIGHT) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // swipedPosition is the last position seen in onChildDraw. The message there is
                // cast to TextMessage, which matches the view type 1 check that armed the reply.
                if (replyTriggered && swipedPosition >= 0) {
                    TextMessage repliedMessage = (TextMessage) adapter.getMessageAt(swipedPosition);
                    replyFromOwner = repliedMessage.sent;
                    showReplyQuote(repliedMessage.text);
                    replyTriggered = false;
                }
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                    int actionState, boolean isCurrentlyActive) {
                int viewType;
                try {
                    swipedPosition = viewHolder.getBindingAdapterPosition();
                    viewType = adapter.getItemViewType(viewHolder.getBindingAdapterPosition());
                } catch (Exception e) {
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    return;
                }
                float translationX;
                if (viewType == 1) {
                    translationX = dX / 2f;
                    // The row moves half the finger distance, so the trigger at dX 200 shows the
                    // row moved 100 px.
                    if (dX > 200f) {
                        replyTriggered = true;
                    }
                } else {
                    translationX = 0f;
                }
                super.onChildDraw(canvas, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(rv);
        setupRecordViews();
        updateSendButtonColor();
        setupInputViews();
        rootView = findViewById(R.id.root_view);
        // A null stored path selects the theme's default wallpaper.
        setWallpaper(preferences_user.getString("pathWallpaper", null));
        setupEmojiPopup();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageListReceiver, new IntentFilter("getListMsgs"));
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver, new IntentFilter("getNewMsg"));
        LocalBroadcastManager.getInstance(this).registerReceiver(removedMessagesReceiver, new IntentFilter("updateRemovedMsgs"));
        LocalBroadcastManager.getInstance(this).registerReceiver(replyReceiver, new IntentFilter("getReplyMsg"));
        LocalBroadcastManager.getInstance(this).registerReceiver(writingReceiver, new IntentFilter("getIsWriting"));
        LocalBroadcastManager.getInstance(this).registerReceiver(recordingReceiver, new IntentFilter("getIsRecording"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stickerReceiver, new IntentFilter("sendSticker"));
        audioRecorder = new AudioRecorder(this);
        loadInterstitialAd();
        checkMediaTrustNotice();

        // Restaura el borrador: texto:::::respuesta:::::respuestaPropia
        String[] draftParts = chatsDraftsSP.getString(idChat, ":::::").split(":::::");
        if (draftParts.length != 0) {
            replyFromOwner = Boolean.parseBoolean(draftParts[2]);
            // A single space marks "no quote" in the stored draft.
            if (!draftParts[1].equals(" ")) {
                showReplyQuote(draftParts[1]);
            }
            draft = draftParts[0].trim();
            emojiconEditText.setText(draftParts[0].trim());
            if (!draft.equals("")) {
                showSubmitButton();
            }
            emojiconEditText.requestFocus();
        }
    }

    /**
     * The report item is kept only for the special user. Media titles are grayed for users without
     * a +2 margin. The tutorial runs once, guarded by isDoneTutoChat.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        if (!preferences_user.getString("usernameUser", "").equals("googleuser")) {
            menu.findItem(R.id.report).setVisible(false);
        }
        if (!isTrustworthy()) {
            MenuItem pictureItem = menu.findItem(R.id.send_picture);
            MenuItem videoItem = menu.findItem(R.id.send_video);
            SpannableString pictureTitle = new SpannableString(getString(R.string.sendPicture));
            pictureTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, pictureTitle.length(), 0);
            pictureItem.setTitle(pictureTitle);
            SpannableString videoTitle = new SpannableString(getString(R.string.sendVideo));
            videoTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, videoTitle.length(), 0);
            videoItem.setTitle(videoTitle);
        }
        if (!preferences_user.getBoolean("isDoneTutoChat", false)) {
            showTutorial();
            SharedPreferences.Editor editor = preferences_user.edit();
            editor.putBoolean("isDoneTutoChat", true);
            editor.apply();
        }
        return true;
    }

    /**
     * Unregisters all eight receivers registered in onCreate before the activity goes away.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageListReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(replyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removedMessagesReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stickerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(recordingReceiver);
        adapter.reloadMessages();
        if (currentInstance == this)
            currentInstance = null;
        super.onDestroy();
    }

    /**
     * A notification for another chat restarts this screen with that chat's extras, and a second
     * intent for the same chat is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (!extras.getString("idChat").equals(idChat)) {
            Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("id_friend", extras.getInt("id_friend"));
            chatIntent.putExtra("usernameFriend", extras.getString("usernameFriend"));
            chatIntent.putExtra("picture", extras.getString("picture"));
            chatIntent.putExtra("nameFriend", extras.getString("nameFriend"));
            chatIntent.putExtra("idChat", extras.getString("idChat"));
            chatIntent.putExtra("wasDisliked", extras.getBoolean("wasDisliked"));
            chatIntent.putExtra("wasLiked", extras.getBoolean("wasLiked"));
            chatIntent.putExtra("reputation", extras.getInt("reputation"));
            chatIntent.putExtra("gender", extras.getString("gender"));
            startActivity(chatIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.send_picture) {
            if (!isTrustworthy()) {
                Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", getString(R.string.noTrustworthy));
                startActivity(intent);
            } else {
                AppUtils.checkPermissionsAndRun(this, new Runnable() {
                    @Override
                    public void run() {
                        sendPicture();
                    }
                }, false);
            }
            return true;
        }
        if (itemId == android.R.id.home) {
            showInterstitial();
            if (adapter.selectionTracker.hasSelection()) {
                clearSelection();
            } else {
                goToPrincipal();
            }
            return true;
        }
        if (itemId == R.id.send_video) {
            if (!isTrustworthy()) {
                Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", getString(R.string.noTrustworthy));
                startActivity(intent);
            } else {
                AppUtils.checkPermissionsAndRun(this, new Runnable() {
                    @Override
                    public void run() {
                        sendVideo();
                    }
                }, false);
            }
            return true;
        }
        if (itemId == R.id.send_audio) {
            AppUtils.checkPermissionsAndRun(this, new Runnable() {
                @Override
                public void run() {
                    sendAudio();
                }
            }, false);
            return true;
        }
        if (itemId == R.id.clear_chat) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.areYouSureClearChat))
                    .setPositiveButton(getString(R.string.yes), clearChatDialogListener).setNegativeButton("No", clearChatDialogListener).show();
            return true;
        }
        if (itemId == R.id.wallpaper) {
            AppUtils.checkPermissionsAndRun(this, new Runnable() {
                @Override
                public void run() {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setType("image/*");
                    List<Intent> intents = new ArrayList<>();
                    intents.add(pickIntent);
                    intents.add(new Intent(ChatActivity.this, DefaultWallpaper.class));
                    Intent chooser = Intent.createChooser(intents.remove(0),
                            getString(R.string.wallpaper));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intents.toArray(new Intent[0]));
                    startActivityForResult(chooser, 1);
                }
            }, false);
            return true;
        }
        if (itemId == R.id.change_color) {
            if (AppUtils.getThemeMode(this) == Configuration.UI_MODE_NIGHT_NO) {
                showColorPicker();
            } else {
                Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message", getString(R.string.darkThemeIsActivate));
                startActivity(intent);
            }
            return true;
        }
        if (itemId == R.id.block_contact) {
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getQuantityString(R.plurals.areYouSureBlockPeople, 1))
                    .setPositiveButton(getString(R.string.yes), blockDialogListener).setNegativeButton("No", blockDialogListener).show();
            return true;
        }
        if (itemId == R.id.report) {
            showReportDialog();
            return true;
        }
        // When showSubscriptionDialog returns true the user is told they already have a
        // subscription. The item then falls through to the base handling.
        if (itemId == R.id.premium && AppUtils.showSubscriptionDialog(true, this)) {
            Toast toast = Toast.makeText(this, getString(R.string.alreadyVIPMember), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Reports the chat change and the current vote flags, and marks messages read before the
        // screen leaves the foreground.
        AppUtils.broadcastChatsUpdateWithVotes(idChat, chatChanged, false, likeDone, dislikeDone, this);
        sendReadMessages();
        isVisible = false;
        AppUtils.updateNotificationBadge(this, getIntent().getExtras().getString("idChat"), true);
        EmojiPopup popup = emojiPopup;
        if (popup != null && popup.isShowing()) {
            emojiPopup.dismiss();
        }
        // Guarda el borrador: texto:::::respuesta:::::respuestaPropia
        SharedPreferences.Editor editor = chatsDraftsSP.edit();
        // With neither text nor quote the empty draft is stored. Otherwise an empty part is stored
        // as a single space, so the split in onCreate always yields three parts.
        if (emojiconEditText.getText().toString().equals("") && TVreplyTo.getText().toString().equals("")) {
            editor.putString(idChat, ":::::");
        } else {
            String text = emojiconEditText.getText().toString();
            String draftText = text.equals("") ? " " : text;
            String replyText = TVreplyTo.getText().toString();
            String savedDraft = draftText + ":::::" + (!replyText.equals("") ? replyText : " ") + ":::::" + replyFromOwner;
            editor.putString(idChat, savedDraft);
        }
        editor.apply();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A selection replaces the menu with the selection bar. Otherwise the normal bar is
        // rebuilt.
        if (adapter.selectionTracker.hasSelection()) {
            menu.clear();
            showSelectionActionBar();
        } else {
            setupActionBar();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each result is 0 for granted and -1 for denied, and the sum of the read results must be
        // 0, which holds only when all are granted. Request 1 reads four results
        // on API 33 and up and two below, and request 3 reads three and two. The pending task runs
        // once and is cleared; any other outcome shows the denied notice.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Runnable pendingTask;
        if (requestCode == 1) {
            if (grantResults.length == 0) {
                return;
            }
            int firstResults;
            int lastResult;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                firstResults = grantResults[0] + grantResults[1] + grantResults[2];
                lastResult = grantResults[3];
            } else {
                firstResults = grantResults[0];
                lastResult = grantResults[1];
            }
            if (grantResults.length > 0 && firstResults + lastResult == 0) {
                pendingTask = AppUtils.pendingAction;
                if (pendingTask != null) {
                    pendingTask.run();
                }
                AppUtils.pendingAction = null;
                return;
            }
        } else if (requestCode == 2) {
            if (grantResults.length == 0) {
                return;
            }
            // Request 2 needs only its first result to be granted.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                pendingTask = AppUtils.pendingAction;
                if (pendingTask != null) {
                    pendingTask.run();
                }
                AppUtils.pendingAction = null;
                return;
            }
        } else {
            if (requestCode != 3 || grantResults.length == 0) {
                return;
            }
            int firstResults;
            int lastResult;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                firstResults = grantResults[0] + grantResults[1];
                lastResult = grantResults[2];
            } else {
                firstResults = grantResults[0];
                lastResult = grantResults[1];
            }
            if (grantResults.length > 0 && firstResults + lastResult == 0) {
                pendingTask = AppUtils.pendingAction;
                if (pendingTask != null) {
                    pendingTask.run();
                }
                AppUtils.pendingAction = null;
                return;
            }
        }
        AppUtils.showDisabledFeatureDialog(this);
    }

    /**
     * Clears every notification record kept for this friend and the unread badge for this chat,
     * then allows sounds again. idFriend must parse as an integer.
     */
    @Override
    public void onResume() {
        super.onResume();
        currentInstance = this;
        preferences_user = PreferenceManager.getDefaultSharedPreferences(this);
        AppUtils.broadcastChatsUpdate(idChat, chatChanged, false, this);
        AppUtils.cancelNotification(this, Integer.parseInt(idFriend));
        FcmListenerService.unreadCountByFriend.remove(Integer.valueOf(Integer.parseInt(idFriend)));
        FcmListenerService.messagesByFriend.put(Integer.valueOf(idFriend), new ArrayList<>());
        FcmListenerService.notificationsByFriend.clear();
        FcmListenerService.stylesByFriend.clear();
        FcmListenerService.datesByFriend.put(Integer.parseInt(idFriend), new ArrayList<>());
        AppUtils.updateNotificationBadge(this, getIntent().getExtras().getString("idChat"), true);
        isVisible = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the friend and vote fields under the same names the intent extras use.
        bundle.putString("idFriend", idFriend);
        bundle.putString("lastSeenFriend", last_seen_friend);
        bundle.putString("usernameFriend", usernameFriend);
        bundle.putString("pictureFriend", pictureFriend);
        bundle.putBoolean("wasDisliked", dislikeDone);
        bundle.putBoolean("wasLiked", likeDone);
        bundle.putString("nameFriend", nameFriend);
        bundle.putString("idChat", idChat);
        super.onSaveInstanceState(bundle);
    }

}
