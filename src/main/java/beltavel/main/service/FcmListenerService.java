/*
 * Receives Firebase push messages and turns them into local broadcasts, activity launches, toasts,
 * stored preferences and system notifications. onMessageReceived routes each push by its data
 * "type": "response" pushes are sent by their command to broadcasts or screens, "notification"
 * pushes go to handleDataMessage, and any other type is read as an error code. handleDataMessage
 * uses the user's preference switches to decide whether each event gets a notification. The show*
 * methods load a thumbnail off the main thread with AsyncTask and then build a notification whose
 * channel and sound come from getNotificationPriority and applySoundAndVibration. Chat
 * notifications keep per-friend state in static maps (pending texts, their dates, unread counts,
 * builders and styles), so later messages merge into one notification per friend and removed
 * messages can be replaced inside it. onNewToken and sendStoredToken send the push token to the
 * server once a username is stored.
 */
package beltavel.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.PreferenceKeys;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertCreateAnotherAccount;
import beltavel.main.chat.ChatActivity;
import beltavel.main.common.SplashActivity;
import beltavel.main.handlers.NotifiActionReceiver;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.EditProfileActivity;
import beltavel.main.profile.ProfileDetailActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.xmpp.ApiClient;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * A separate preference file keyed by chat id that holds the last message preview for each
     * chat. It is set up in onCreate and written on every new or removed message.
     */
    SharedPreferences chatPrefs;

    /**
     * Event kinds passed to showNotification, getNotificationPriority and applySoundAndVibration.
     * Only the message kind gets reply and mark-as-read actions, and the comment kind is also used
     * as the notification id for comments.
     */
    private final int notificationTypeMessage=1;
    private final int notificationTypeRequest=2;
    private final int notificationTypeAccepted=3;
    private final int notificationTypeComment=4;
    private final int notificationTypeOther=5;

    /**
     * Created in onCreate and bound to the main thread's looper. The error toasts are posted
     * through it because onMessageReceived is called off the main thread.
     */
    private Handler mainHandler;

    /**
     * Default shared preferences holding the user's switches, login state and counters. It is null
     * until onCreate runs, so every handler here needs the service to have been created first.
     */
    private SharedPreferences prefs;

    /**
     * Per-friend chat state keyed by the friend id as an Integer. It is static, so it lives as
     * long as the process rather than one service instance. messagesByFriend and datesByFriend
     * hold parallel lists: entry i of one is a message text and entry i of the other is its date
     * string, because both are appended together. handleRemovedMessages relies on that index
     * match.
     */
    public static Map messagesByFriend = new HashMap<>();
    /**
     * Number of messages shown in a friend's chat notification so far. The get-and-unbox at the
     * increment relies on this map supplying a value for a friend who has not been counted yet.
     */
    public static Map unreadCountByFriend = new AppUtils.DefaultValueMap(0);
    /**
     * The last MessagingStyle and builder used for each friend's chat notification.
     * handleRemovedMessages reads them back to rebuild and repost that notification.
     */
    public static Map stylesByFriend = new AppUtils.DefaultValueMap(null);
    public static Map notificationsByFriend = new AppUtils.DefaultValueMap(null);

    public static Map datesByFriend = new HashMap<>();

    /**
     * Posts the final notification under idNotification, so a later call with the same id replaces
     * it. Messages and accepted invitations use the friend id, requests use the payload's
     * idFriend, and comments use the fixed comment kind. The builder is rebuilt here: the message
     * kind on API 24 and up gets the style and reply/mark actions, and every other case gets a
     * title and text. Any exception, including a missing JSON field, ends the method without
     * posting anything.
     */
    private void showNotification(
            int idNotification,
            Notification notiDefault,
            String title,
            String text,
            int type,
            Bitmap bitmap,
            NotificationCompat.Style mStyle,
            JSONObject jsonData,
            Intent intentOnTap) {

        try {

            boolean blockedScreen=prefs.getBoolean("isBlockedScreen",false);

            boolean noNotAfterLogginOut=prefs.getBoolean(getString(R.string.prefNoNotAfterLogginOut),false);

            NotificationManagerCompat notificationManager= NotificationManagerCompat.from(getApplicationContext());

                NotificationCompat.Builder noti;

                // When both the no-notifications-after-logout switch and the blocked-screen flag
                // are set, nothing is posted at all.
                if (noNotAfterLogginOut&&blockedScreen) {

                }
                else{

                    // A tap goes through SplashActivity, which receives the real destination as
                    // the "intent" extra. NEW_TASK is needed to start an activity from a service
                    // context.
                    Intent intent_noti = new Intent(this, SplashActivity.class);
                    intent_noti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent_noti.putExtra("intent", intentOnTap);

                    // Casting the millisecond clock to int keeps its low 32 bits, so the result
                    // may be negative. It still differs between calls made in different
                    // milliseconds, which stops each PendingIntent from matching and overwriting
                    // an earlier one.
                    int requestCode = (int) System.currentTimeMillis();
                    PendingIntent pi = PendingIntent.getActivity(this, requestCode, intent_noti, PendingIntent.FLAG_IMMUTABLE);

                    // Inline reply through RemoteInput needs API 24. Below that, and for every
                    // non-message kind, the plain title-and-text branch is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && type == notificationTypeMessage) {

                        String idChat = jsonData.getString("id_chat");

                        Intent intentReply = new Intent(this, NotifiActionReceiver.class);
                        // The receiver gets the notification id under idFriend; for messages this
                        // is the friend id, so the receiver can address the same notification.
                        intentReply.putExtra("idFriend", idNotification);
                        intentReply.putExtra("type", "reply");
                        // Distinct actions keep the reply and mark PendingIntents apart.
                        intentReply.setAction("reply");
                        intentReply.putExtra("idChat", idChat);

                        Intent intentMark = new Intent(this, NotifiActionReceiver.class);
                        intentMark.putExtra("idFriend", idNotification);
                        intentMark.putExtra("type", "mark");
                        intentMark.setAction("mark");
                        intentMark.putExtra("idChat", idChat);
                        String nameFriend= AppUtils.decodeBase64(jsonData.getString("nameFriend"));
                        String userNameUser=prefs.getString("usernameUser","");
                        // The reply PendingIntent must be mutable because the system writes the
                        // typed text into the intent as RemoteInput results when the action fires.
                        PendingIntent pendingIntentReply = PendingIntent.getBroadcast(this, requestCode, intentReply, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                        PendingIntent pendingIntentMark = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intentMark, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                        String replyLabel = getResources().getString(R.string.replyTo, nameFriend);

                        RemoteInput remoteInput = new RemoteInput.Builder("key_chat_reply")
                                .setLabel(replyLabel)
                                .build();



                        NotificationCompat.Action markAsReadAction =
                                new NotificationCompat.Action.Builder(0,
                                        getString(R.string.markAsRead),
                                        pendingIntentMark)
                                        .build();

                        NotificationCompat.Action replyAction =
                                new NotificationCompat.Action.Builder(
                                        R.drawable.ic_send_white_24dp,
                                        getString(R.string.replyTo, nameFriend),
                                        pendingIntentReply)
                                        .addRemoteInput(remoteInput)
                                        .setAllowGeneratedReplies(true)
                                        .build();


                        // The second argument is the channel id, chosen by getNotificationPriority
                        // from the user's mute switches. No title is set here because the
                        // MessagingStyle supplies the shown text.
                        noti = new NotificationCompat.Builder(this, getNotificationPriority(type, jsonData))
                                .setSmallIcon(R.drawable.icon_noti)
                                .setLargeIcon(bitmap)
                                .setStyle(mStyle)
                                .setAllowSystemGeneratedContextualActions(true)
                                .setColor(getColor(R.color.blueNotification))
                                .addAction(replyAction)
                                .addAction(markAsReadAction)
                                .setAutoCancel(true)
                                .setLights(Color.RED, 3000, 3000)
                        ;

                        // Sound and vibration are decided from the ringer mode at the moment of
                        // posting, with the same mute rules used to pick the channel.
                        applySoundAndVibration(noti, type, jsonData);

                        noti.setContentIntent(pi);

                    } else {

                        noti = new NotificationCompat.Builder(this, getNotificationPriority(type, jsonData))
                                .setSmallIcon(R.drawable.icon_noti)
                                .setLargeIcon(bitmap)
                                .setContentTitle(title)
                                .setColor(getColor(R.color.blueNotification))
                                .setContentText(text)
                                .setAutoCancel(true)
                                .setLights(Color.RED, 3000, 3000)
                        ;

                        applySoundAndVibration(noti, type, jsonData);

                        noti.setContentIntent(pi);

                    }

                    notificationManager.notify(idNotification, noti.build());

                }


        } catch (Exception e) {

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A Handler built without a looper binds to the calling thread's looper. A service's
        // onCreate runs on the main thread, so toasts posted through this handler show there.
        mainHandler = new Handler();

        prefs = PreferenceManager.getDefaultSharedPreferences(FcmListenerService.this.getApplicationContext());

        // Private preference file whose name comes from PreferenceKeys. It holds one preview
        // string per chat id.
        chatPrefs = FcmListenerService.this.getSharedPreferences(PreferenceKeys.chatPreferencesName, Context.MODE_PRIVATE);

    }

    /*Notification options*/
    private String getNotificationPriority(int typeNotification,   JSONObject json) {

        // Returns the notification channel id: "low priority" when the user has muted this kind of
        // event, otherwise "high priority with vibration". For example, a comment with
        // pref_mute_not_comments true gets the low channel, and the same comment with it false
        // gets the high one.
        String priority="";

        AudioManager am = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);


        boolean swSilContacts=false;

        // Only chat messages read the contact/friend mute switch, chosen by relationship_type:
        // "contact" selects silContacts and any other value selects silFriends. A missing field is
        // printed and leaves the switch off.
        if(typeNotification==notificationTypeMessage){

            try {

                if(json.getString("relationship_type").equals("contact")){

                    swSilContacts=prefs.getBoolean(getString(R.string.silContacts),false);

                }
                else{

                    swSilContacts=prefs.getBoolean(getString(R.string.silFriends),false);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean swInvitations=prefs.getBoolean("pref_mute_not_invit",false);

        boolean swComments=prefs.getBoolean("pref_mute_not_comments",false);

        boolean swAccepted=prefs.getBoolean("pref_mute_accepted_inv",false);

        boolean muteSound=false;

        if(swInvitations&&typeNotification==notificationTypeRequest){//invitations
            muteSound=true;
        }

        // swSilContacts can only be true for the message kind, because it is read only in that
        // branch, so this check needs no type test.
        if(swSilContacts){//contacts
            muteSound=true;
        }

        if(swComments&&typeNotification==notificationTypeComment){//comm
            muteSound=true;
        }

        if(swAccepted&&typeNotification==notificationTypeAccepted){//acc inv
            muteSound=true;
        }


        if (muteSound) {//no priority
            priority= "low priority";
        }
        else{

            am.getRingerMode();

            priority= "high priority with vibration";

        }

        return priority;

    }

    /**
     * Adds vibration, plus the default notification sound in normal ringer mode, unless the phone
     * is silent or the user muted this kind. The mute decision repeats getNotificationPriority's
     * so the channel and the per-notification sound agree. The pattern {600,600} waits 600 ms and
     * then vibrates for 600 ms.
     */
    private void applySoundAndVibration( NotificationCompat.Builder noti,int typeNotification,   JSONObject json) {


        AudioManager   am = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);

        boolean swSilContacts=false;

        if(typeNotification==notificationTypeMessage){

            try {

                if(json.getString("relationship_type").equals("contact")){

                    swSilContacts=prefs.getBoolean(getString(R.string.silContacts),false);
                }
                else{

                    swSilContacts=prefs.getBoolean(getString(R.string.silFriends),false);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        boolean swInvitations=prefs.getBoolean("pref_mute_not_invit",false);

        boolean swComments=prefs.getBoolean("pref_mute_not_comments",false);

        boolean swAccepted=prefs.getBoolean("pref_mute_accepted_inv",false);

        boolean muteSound=false;

        if(swInvitations&&typeNotification==notificationTypeRequest){//invitations
            muteSound=true;
        }

        if(swSilContacts&&typeNotification==notificationTypeMessage){//contacts
            muteSound=true;
        }

        if(swComments&&typeNotification==notificationTypeComment){//comm
            muteSound=true;
        }

        if(swAccepted&&typeNotification==notificationTypeAccepted){//acc inv
            muteSound=true;
        }


        // A silent ringer or a muted kind skips both sound and vibration. Vibrate mode gets only
        // the pattern, and normal mode gets the pattern and the sound.
        if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT&&!muteSound) {

            if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

                noti.setVibrate(new long[]{600,600});


            } else if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                noti.setVibrate(new long[]{600,600});
                noti.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            }

        }

    }

    /**
     * Intent for another user's profile (isAccountProfile false) that carries the whole server
     * reply as a JSON string. NEW_TASK lets it start from the service.
     */
    private Intent buildProfileIntent(JSONObject jsonObject) {

        Intent intentProfile =
                new Intent(this, ProfileDetailActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intentProfile.putExtra("isAccountProfile",false);

        intentProfile.putExtra("data", jsonObject.toString());

        return intentProfile;
    }

    /**
     * Shows a server message on the high channel with expandable text. The message is Base64
     * decoded first. Its title is one of three fixed strings, chosen by whether the decoded text
     * contains a given word, checked in the order shown.
     */
    private void showAdminMessage(JSONObject json) throws JSONException {

        String msg =AppUtils.decodeBase64( json.getString("msg"));

        String title;

        if(msg.contains("eliminada")){
            title="Cuenta borrada";
        }
        else if(msg.contains("error")){
            title="Error";
        }
        else{
            title="Suscripcion";
        }


            NotificationCompat.Builder noti = new NotificationCompat.Builder(this, "high priority with vibration")
                    .setSmallIcon(R.drawable.icon_noti)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setLights(Color.BLUE, 3000, 3000)
                    .setContentText(msg);


            // The id comes from the clock, so each admin message gets its own notification instead
            // of replacing the previous one.
            int idNoti = (int) System.currentTimeMillis();

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(idNoti, noti.build());

    }

    /**
     * A comment notification opens the user's own profile at tab position 1 and uses the sender's
     * thumbnail, loaded off the main thread. The notification is built in onPostExecute, which
     * runs on the main thread once the bitmap is ready.
     */
    private void showNewCommentNotification(final JSONObject d) throws JSONException {

        String pictureUrl=d.getString("pictureNot");
        final int reputationFriend= d.getInt("reputation");
        final String genderFriend=d.getString("gender");


        pictureUrl = AppUtils.getPictureUrl(pictureUrl);

        final Intent mIntent=new Intent(this, ProfileDetailActivity.class);

        mIntent.putExtra("isAccountProfile",true);//es del usuario, no de el amigo

        mIntent.putExtra("mCurPosition",1);

        mIntent.putExtra("data",d.toString());

        final String finalPicture = pictureUrl;

        new AsyncTask<Void, Integer, Bitmap>() {

            protected void onPreExecute() {

            }

            protected Bitmap doInBackground(Void... params) {

                return AppUtils.loadThumbnailBitmap(finalPicture,FcmListenerService.this, genderFriend, reputationFriend);
            }


            protected void onPostExecute(Bitmap bitmap) {

                try {

                    // Falls back to the username when the Base64 display name is empty; a
                    // non-empty name is decoded.
                    String nameFriend=d.getString("nameNot").isEmpty()?d.getString("usernameNot"):AppUtils.decodeBase64(d.getString("nameNot"));

                    String message =getResources().getString(R.string.new_comment);

                    int idNotification = (int) System.currentTimeMillis();

                    PendingIntent pi = PendingIntent.getActivity(FcmListenerService.this, idNotification, mIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Builder noti = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(notificationTypeComment,  d))
                            .setSmallIcon(R.drawable.icon_noti)
                            .setLargeIcon(bitmap)
                            .setContentTitle(nameFriend)
                            .setAutoCancel(true)
                            .setLights(Color.BLUE, 3000, 3000)
                            .setContentText(message);

                    applySoundAndVibration(noti,notificationTypeComment, d);

                    noti.setContentIntent(pi);

                    // The comment kind doubles as the notification id, so each new comment
                    // notification replaces the previous one.
                    showNotification(notificationTypeComment, noti.build(), nameFriend, message,notificationTypeComment,bitmap,null,d, mIntent);


                } catch (JSONException e) {

                    e.printStackTrace();

                }

                super.onPostExecute(bitmap);

            }


            protected void onProgressUpdate(Integer... progress) {

            }
        }.execute(null, null, null);

    }

    /**
     * Builds a per-friend chat notification. The chat intent is filled from the payload, and the
     * thumbnail loads in the background. onPostExecute then raises the unread count, stores the
     * preview, appends the text and date to the friend's lists, and posts one MessagingStyle
     * notification holding every pending message. It is keyed by the friend id, so it replaces
     * that friend's previous one.
     */
    private void showNewMessageNotification(final JSONObject d) throws JSONException {

        String pictureUrl=d.getString("pictureFriend");

        pictureUrl = AppUtils.getPictureUrl(pictureUrl);

        Intent intentChat = new Intent(this, ChatActivity.class);

        // CLEAR_TOP together with SINGLE_TOP reuses a ChatActivity already at the top of the stack
        // instead of stacking another one.
        intentChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intentChat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final int idFriend = d.getInt("id_friend");

        final String idChat = d.getString("id_chat");

        final int reputationFriend= d.getInt("reputation");

        final String genderFriend=d.getString("gender");

        intentChat.putExtra("id_friend", idFriend);

        intentChat.putExtra("usernameFriend", d.getString("usernameFriend"));

        // The raw picture field and the Base64 name are passed unchanged; only the notification
        // itself resolves and decodes them.
        intentChat.putExtra("picture", d.getString("pictureFriend"));

        intentChat.putExtra("nameFriend", d.getString("nameFriend"));

        intentChat.putExtra("idChat", idChat);

        intentChat.putExtra("wasDisliked", d.getBoolean("wasDisliked"));

        intentChat.putExtra("wasLiked", d.getBoolean("wasLiked"));

        intentChat.putExtra("reputation", reputationFriend);

        intentChat.putExtra("gender", genderFriend);

        final String finalPicture = pictureUrl;

        new AsyncTask<Void, Integer, Bitmap>() {

            // Recreates any per-friend map that is null. This runs on the thread that called
            // execute, before the background load starts.
            protected void onPreExecute() {

                if(messagesByFriend==null){
                    messagesByFriend = new HashMap<Integer, ArrayList<String>>();
                }
                if(unreadCountByFriend==null){
                    unreadCountByFriend = new AppUtils.DefaultValueMap(0);
                }
                if(datesByFriend==null){
                    datesByFriend = new HashMap<Integer, ArrayList<String>>();
                }

            }

            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap=null;
                // Any loading failure yields a null bitmap, and the notification is then built
                // with a null large icon.
                try {
                     bitmap = AppUtils.loadThumbnailBitmap(finalPicture,FcmListenerService.this, genderFriend, reputationFriend);
                } catch (Exception e) {

                }
                return bitmap;
            }

            protected void onPostExecute(Bitmap bitmap) {

                try {

                    String nameFriend;
                    if(d.getString("nameFriend").isEmpty()){

                        nameFriend = d.getString("usernameFriend");
                    }
                    else{

                        nameFriend=AppUtils.decodeBase64(d.getString("nameFriend"));
                    }

                        // The unread count grows by one per message. For example, a friend at 2
                        // goes to 3, and the plural string is chosen for 3 and filled with the
                        // display name and that 3.
                        int quantity = (Integer) unreadCountByFriend.get(idFriend);
                        quantity++;

                        unreadCountByFriend.put(idFriend, quantity);

                        String message = getResources().getQuantityString(R.plurals.new_message, quantity,
                                nameFriend, quantity);


                        // The Person's name is the summary line, not the friend's name. If
                        // building with the bitmap icon throws, the Person is rebuilt without an
                        // icon.
                        Person user = null;
                        try {
                            user = new Person.Builder()
                                    .setName(message)
                                    .setBot(false)
                                    .setIcon(IconCompat.createWithBitmap(bitmap))
                                    .build();

                        }catch (Exception e){
                            user= new Person.Builder()
                                    .setName(message)
                                    .setBot(false)
                                    .build();
                        }

                        NotificationCompat.MessagingStyle mStyle = new NotificationCompat.MessagingStyle(user);


                        // The clock-based request code keeps this tap PendingIntent distinct.
                        // showNotification later replaces the content intent with its own
                        // SplashActivity one.
                        int idNotification = (int) System.currentTimeMillis();

                        PendingIntent pi = PendingIntent.getActivity(FcmListenerService.this, idNotification, intentChat, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                        NotificationCompat.Builder noti=null;

                        String msg = "";

                        // Any type_message outside 1 to 5 leaves msg empty. Media kinds use their
                        // own string resource with a code point argument instead of the message
                        // text.
                        int typeMessage=d.getInt("type_message");

                        //1. Message, 2. Video, 3. Audio, 4. Image, 5. Sticker

                        switch(typeMessage){
                            case 1:

                                // Only text messages carry a Base64 body, which is decoded here.
                                msg= AppUtils.decodeBase64(d.getString("text_msg"));

                                break;
                            case 2:

                                msg= getResources().getString(R.string.msg_video, AppUtils.codePointToString(0x1F3A5));

                                break;
                            case 3:

                                msg= getResources().getString(R.string.msg_audio, AppUtils.codePointToString(0x1F3A4));

                                break;
                            case 4:

                                msg= getResources().getString(R.string.msg_image, AppUtils.codePointToString(0x1F4F7));

                                break;
                            case 5:

                                msg= getResources().getString(R.string.msg_sticker, AppUtils.codePointToString(0x1F47E));

                                break;
                        }


                        // Stores this chat's preview under its id, cut by truncateTextPreview with
                        // a limit of 35.
                        SharedPreferences.Editor editor = chatPrefs.edit();

                        editor.putString(idChat,
                                AppUtils.truncateTextPreview(msg,35));

                        editor.apply();

                        // The text and the date are appended together so their two lists stay
                        // index-aligned.
                        AppUtils.getOrCreateList(messagesByFriend, idFriend).add(msg);

                        AppUtils.getOrCreateList(datesByFriend, idFriend).add(
                                d.getString("info_date_str"));

                        // join all pending messages as one conversation text
                        String textNoti="";

                        for (Object item :  AppUtils.getOrCreateList(messagesByFriend, idFriend)) {

                            // Strips a leading block that starts with "::" and ends with "::"
                            // followed by a blank line, so "::hi::\n\nok" becomes "ok". The
                            // stripped texts are joined with newlines, so pending "a" and "b" give
                            // "a\nb".
                            String text = ((String) item).replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", "");

                            if (textNoti.isEmpty()) textNoti += text;
                            else {
                                textNoti += "\n";
                                textNoti += text;
                            }

                        }

                        // The whole joined text goes in as one message, so the style holds exactly
                        // one entry. handleRemovedMessages reads that entry back as the first.
                        mStyle.addMessage(textNoti, System.currentTimeMillis(), user);


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                // These are the same reply and mark-as-read actions
                                // showNotification builds. Here they go on the builder stored for
                                // the friend, which handleRemovedMessages reposts.
                                Intent intentReply = new Intent(FcmListenerService.this, NotifiActionReceiver.class);
                                intentReply.putExtra("idFriend", idFriend);
                                intentReply.putExtra("type", "reply");
                                // Distinct actions keep the reply and mark PendingIntents apart.
                                intentReply.setAction("reply");
                                intentReply.putExtra("idChat", idChat);

                                Intent intentMark = new Intent(FcmListenerService.this, NotifiActionReceiver.class);
                                intentMark.putExtra("idFriend", idFriend);
                                intentMark.putExtra("type", "mark");
                                intentMark.setAction("mark");
                                intentMark.putExtra("idChat", idChat);

                                PendingIntent pendingIntentReply = PendingIntent.getBroadcast(FcmListenerService.this, (int) System.currentTimeMillis(), intentReply, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                                PendingIntent pendingIntentMark = PendingIntent.getBroadcast(FcmListenerService.this, (int) System.currentTimeMillis(), intentMark, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                                String replyLabel = getResources().getString(R.string.replyTo, nameFriend);

                                RemoteInput remoteInput = new RemoteInput.Builder("key_chat_reply")
                                        .setLabel(replyLabel)
                                        .build();

                                NotificationCompat.Action replyAction =

                                        new NotificationCompat.Action.Builder(
                                                R.drawable.ic_send_white_24dp,
                                                getString(R.string.reply),
                                                pendingIntentReply)
                                                .addRemoteInput(remoteInput)
                                                .setAllowGeneratedReplies(true)
                                                .build();


                                NotificationCompat.Action markAsReadAction =
                                        new NotificationCompat.Action.Builder(0,
                                                getString(R.string.markAsRead),
                                                pendingIntentMark)
                                                .build();

                                 // The channel comes from getNotificationPriority for the message
                                 // kind, so a muted contact or friend lands on the low channel.
                                 noti = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(notificationTypeMessage, d))
                                        .setSmallIcon(R.drawable.icon_noti)
                                        .setLargeIcon(bitmap)
                                        .setStyle(mStyle)
                                        .setAllowSystemGeneratedContextualActions(true)
                                        .setColor(getColor(R.color.blueNotification))
                                         .setAutoCancel(true)
                                        .setLights(Color.BLUE, 3000, 3000);

                                     int age=Integer.parseInt(AppUtils.calculateAge(prefs.getString("birthdayUser","")));

                                noti.addAction(replyAction);

                                noti.addAction(markAsReadAction);

                            }

                            else{
                                 // Below API 24 no actions are added; the style still carries the
                                 // joined text.
                                 noti = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(notificationTypeMessage, d))
                                        .setSmallIcon(R.drawable.icon_noti)
                                        .setLargeIcon(bitmap)
                                        .setColor(Color.BLUE)
                                        .setStyle(mStyle)
                                        .setAutoCancel(true)
                                        .setLights(Color.BLUE, 3000, 3000);
                            }


                        applySoundAndVibration(noti, notificationTypeMessage, d);

                        noti.setContentIntent(pi);

                        // Stored so handleRemovedMessages can change its style and repost it under
                        // the same friend id.
                        notificationsByFriend.put(idFriend, noti);

                        stylesByFriend.put(idFriend, mStyle);

                        // The summary string goes in as the title and the text is empty. For the
                        // message kind on API 24 and up, showNotification shows the style instead.
                        showNotification(idFriend, noti.build(), message, "",notificationTypeMessage,bitmap, mStyle, d,intentChat);

                        }

                        catch (JSONException e) {

                        }

                super
                .onPostExecute(bitmap);

            }


            protected void onProgressUpdate(Integer... progress) {

            }
        }.execute(null, null, null);

    }

    /**
     * A request notification opens the sender's profile at tab position 0. It is posted under the
     * payload's idFriend, so a new request from the same person replaces the old notification.
     */
    private void showNewRequestNotification(final JSONObject jsonObject) throws JSONException {

        final int reputationOther= jsonObject.getInt("reputation");

        final String genderOther=jsonObject.getString("gender");

        String pictureUrl=jsonObject.getString("pictureThumb");

        pictureUrl = AppUtils.getPictureUrl(pictureUrl);

        final Intent mIntent=new Intent(this, ProfileDetailActivity.class);

        mIntent.putExtra("isAccountProfile",false);

        mIntent.putExtra("mCurPosition",0);

        mIntent.putExtra("data",jsonObject.toString());

        final String finalPicture = pictureUrl;

        new AsyncTask<Void, Integer, Bitmap>() {

            protected void onPreExecute() {


            }

            protected Bitmap doInBackground(Void... params) {

               return  AppUtils.loadThumbnailBitmap(finalPicture,FcmListenerService.this, genderOther, reputationOther);

            }


            protected void onPostExecute(Bitmap bitmap) {

                try {

                    // The sender's name is always Base64 decoded here, with no fallback to a
                    // username.
                    String nameFriend=AppUtils.decodeBase64(jsonObject.getString("name"));

                    String message = getResources().getString(R.string.new_request);

                    int idNotification = (int) System.currentTimeMillis();

                    PendingIntent pi = PendingIntent.getActivity(FcmListenerService.this, idNotification, mIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                        NotificationCompat.Builder noti = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(notificationTypeRequest, jsonObject))
                                .setSmallIcon(R.drawable.icon_noti)
                                .setLargeIcon(bitmap)
                                .setContentTitle(nameFriend)
                                .setAutoCancel(true)
                                .setLights(Color.BLUE, 3000, 3000)
                                .setContentText(message);

                        applySoundAndVibration(noti, notificationTypeRequest, jsonObject);

                        noti.setContentIntent(pi);

                    showNotification(jsonObject.getInt("idFriend"), noti.build(), nameFriend, message,notificationTypeRequest,bitmap,null, jsonObject, mIntent);

                }


                catch (JSONException e) {

                    e.printStackTrace();

                }

                super
                .onPostExecute(bitmap);

            }


            protected void onProgressUpdate(Integer... progress) {

            }
        }.execute(null, null, null);


    }

    /**
     * Opens the screen for a device already linked to another account, passing the parsed reply on
     * as a JSON string.
     */
    private void openAnotherAccountAlert(String error) {

        JSONObject json=AppUtils.parseJsonObject(error);

        Intent intent_serverDialog =
                new Intent(this, AlertCreateAnotherAccount.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent_serverDialog.putExtra("data",json.toString());

        startActivity(intent_serverDialog);

    }

    /**
     * Handles messages deleted on the server. The raw timestamp list is broadcast first. Then, if
     * the owner has a chat notification, each stored message whose date is in the removed list is
     * swapped for the placeholder, and the notification is reposted quietly.
     */
    private void handleRemovedMessages(JSONObject response) throws JSONException {

        String dateTimeMsgs = response.getString("timestampMgs");

        Intent intent_messages_removed = new Intent("updateRemovedMsgs");

        intent_messages_removed.putExtra("data", dateTimeMsgs);

        // send to local receivers
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_messages_removed);

        String idChat = response.getString("idChat");
        int idFriend = response.getInt("idOwner");

        // The owner's stored texts and dates, index-aligned as built in
        // showNewMessageNotification.
        ArrayList<String> removedText= (ArrayList<String>) messagesByFriend.get(idFriend);

        // The removed dates come from splitQuotedList. A stored date matches only when its string
        // is exactly equal to one in this list.
        List<String> dateMsgs=AppUtils.splitQuotedList(dateTimeMsgs);//dates removed

        List<String> originalDates=AppUtils.getOrCreateList(datesByFriend,idFriend);//original dates list

        NotificationCompat.Builder  notification = (NotificationCompat.Builder) notificationsByFriend.get(idFriend);
        NotificationCompat.MessagingStyle  mStyle = (NotificationCompat.MessagingStyle) stylesByFriend.get(idFriend);

        // Without a stored style the friend has no chat notification, so only the broadcast above
        // happens.
        if (mStyle != null) {

            String text="";

            List<NotificationCompat.MessagingStyle.Message> listVisible= mStyle.getMessages();

            // The style holds a single entry, the joined text, so entry 0 is the whole visible
            // body.
            NotificationCompat.MessagingStyle.Message last=listVisible.get(0);

            text=last.getText().toString();

            for (int i=0;i<originalDates.size();i++) {

                if(dateMsgs.contains(originalDates.get(i))){//si la data original, esta en las eliminadas

                        // The removed text is swapped for the placeholder both in the visible text
                        // and in the stored list, so a later rebuild of the joined text keeps
                        // showing the placeholder.
                        // The shown text has a leading quote block stripped, so the stored text
                        // is stripped the same way before it is looked up.
                        text=text.replace(removedText.get(i).replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", ""),getString(R.string.removedMsg));

                        removedText.set(i, getString(R.string.removedMsg));

                        // A new style holding just the edited text replaces the old one, keeping
                        // the old timestamp and sender.
                        NotificationCompat.MessagingStyle freshStyle = new NotificationCompat.MessagingStyle(mStyle.getUser());

                        freshStyle.addMessage(text, last.getTimestamp(), last.getPerson());

                        notification.setStyle(freshStyle);

                        stylesByFriend.put(idFriend, freshStyle);

                    // Runs only when the newest stored message is among the removed ones. With
                    // dates [t1, t2, t3] and t3 removed, the match is at index 2, the last, so the
                    // chat preview becomes the placeholder and the contact list is told to
                    // refresh. With only t1 removed, the preview stays as it was.
                    if(i==originalDates.size()-1){


                        SharedPreferences.Editor editor = chatPrefs.edit();

                        editor.putString(idChat,
                                AppUtils.truncateTextPreview(getString(R.string.removedMsg),35));

                        editor.apply();

                        Intent intent_contacts = new Intent("updateListContacts");

                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_contacts);

                    }
                }

            }

            // Reposting under the friend id replaces the visible notification, and
            // setOnlyAlertOnce keeps the update from sounding or vibrating again.
            notification.setOnlyAlertOnce(true);
            NotificationManagerCompat.from(this).notify(idFriend, notification.build());

        }


    }

    /**
     * Handles one server event by its type name, with args as the JSON payload. The
     * pref_dont_notify_* switches suppress a notification entirely, while the pref_mute_* switches
     * only lower its channel and sound. Types that reach the end send the broadcast built in their
     * branch; the others return early.
     */
    public void handleDataMessage(String type, String args) throws JSONException {
        Intent intent;

        JSONObject response = AppUtils.parseJsonObject(args);

        boolean swInvitations=prefs.getBoolean("pref_dont_notify_invit",false);

        boolean swComments=prefs.getBoolean("pref_dont_notify_comments",false);

        boolean swAccepted=prefs.getBoolean("pref_dont_notify_accepted_inv",false);


        if ("new message".equals(type)) {


            // The suppress switch is picked the same way as the mute switch: "contact" uses
            // noNotiContacts and any other value uses noNotiFriends.
            boolean swNotiContacts=false;

                if(response.getString("relationship_type").equals("contact")){

                    swNotiContacts=prefs.getBoolean(getString(R.string.noNotiContacts),false);
                }
                else{

                    swNotiContacts=prefs.getBoolean(getString(R.string.noNotiFriends),false);

                }


           // ChatActivity.idChat holds the chat that is currently open. A match means the message
           // belongs there, so it is handed over raw as getNewMsg.
           if (response.getString("id_chat").equals(ChatActivity.idChat)) {


                intent = new Intent("getNewMsg");

                intent.putExtra("newMsg", args);

                // send to local receivers
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

               // For the open chat, a notification appears only when the chat screen is not
               // visible, and the suppress switch is not checked.
               if (!ChatActivity.isVisible) {

                   AppUtils.updateNotificationBadge(this,response.getString("id_chat"),false);

                   showNewMessageNotification(response);

               }


            }

        /*there is a coming message, but is not in this chat*/


        else {

            // For other chats the badge is always updated, and the notification is shown only when
            // not suppressed.
            if(!swNotiContacts){

                showNewMessageNotification(response);

            }

            AppUtils.updateNotificationBadge(this,response.getString("id_chat"),false);


        }

            // Every new message flags the chat list as stale, and the method ends by broadcasting
            // updateListContacts.
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("needUpdateChats",true);

            editor.apply();

            intent = new Intent("updateListContacts");

        }

        else if ("new comment".equals(type)) {

            // A suppressed comment skips everything, and comments never send a broadcast.
            if(!swComments)showNewCommentNotification(response);

            return;

        }

        else if ("update votes".equals(type)) {

            int likesU = prefs.getInt("likesUser",0);

            int dislikesU = prefs.getInt("dislikesUser",0);

            // The deltas arrive as strings and are added to the stored totals, so likes at 10 with
            // like "2" become 12. A non-numeric value throws NumberFormatException before anything
            // is saved.
            likesU = likesU + Integer.parseInt(response.getString("like"));

            dislikesU = dislikesU + Integer.parseInt(response.getString("dislike"));

            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("likesUser", likesU);

            editor.putInt("dislikesUser", dislikesU);

            editor.apply();

            return;

        }

        else if ("is writing".equals(type)) {

            // Typing and recording indicators matter only to the chat that is open, so indicators
            // for other chats are dropped.
            if(!response.getString("id_chat").equals(ChatActivity.idChat)){

                return;
            }

            intent = new Intent("getIsWriting");

            intent.putExtra("newMsg", args);


        } else if ("is recording".equals(type)) {

            if(!response.getString("id_chat").equals(ChatActivity.idChat)){

                return;
            }

            intent = new Intent("getIsRecording");

            intent.putExtra("newMsg", args);


        } else if ("new request".equals(type)) {

            // The request list is flagged stale even when the notification is suppressed.
            if(!swInvitations) showNewRequestNotification(response);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("needUpdateRequest", true);

            editor.apply();

            intent = new Intent("newInvAdded");

        } else if ("removed request".equals(type)) {

            // A withdrawn request sends the same newInvAdded broadcast as a new one, but with no
            // notification.
            intent = new Intent("newInvAdded");
        }

        else if ("accept invitation".equals(type)) {

            // Accepting flags the chat list stale whether or not the notification is suppressed.
            if(!swAccepted)showAcceptedInvitationNotification(response);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("needUpdateChats", true);

            editor.apply();

            intent = new Intent("newInvAdded");

        }

        else if ("removed messages".equals(type)) {

            handleRemovedMessages(response);

            return;

        }

        else if ("msg to admin".equals(type)) {

            showAdminMessage(response);

            return;

        }

        else {

            // Unknown event types are ignored.
            return;

        }

        // send to local receivers
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called when a new message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Push data is a string map, and its "type" entry routes the push. "response" carries a
        // reply to an earlier request, "notification" carries an event for handleDataMessage, and
        // any other value is treated as an error code. A push with no type is dropped.
        final Map data = message.getData();

        String body=null;

        String type = (String) data.get("type");

        if (type == null) return;

        if (type.equals("response")) {

            String response = (String) data.get("response");

            try {

                JSONObject responseJson=AppUtils.parseJsonObject(response);

                Intent mIntent;

                String command = responseJson.getString("command");

                int op = -1;

                // Each command maps to an op code. get_members_by_page and get_filtered_users
                // share op 3, so both end as getListPeople. An unknown command leaves op at -1 and
                // nothing happens.
                switch (command) {

                    case "registerAndDelete":
                        op = 0;
                        break;

                    case "register":
                        op = 1;
                        break;

                    case "check_login":
                        op = 2;
                        break;

                    case "get_members_by_page":
                        op = 3;
                        break;

                    case "get_blocked_people":
                        op = 4;
                        break;

                    case "get_filtered_users":

                        op = 3;
                        break;

                    case "get_contacts":
                        op = 6;
                        break;

                    case "get_comments":
                        op = 7;
                        break;

                    case "get_info_profile":
                        op = 8;
                        break;

                    case "get_info_account":
                        op = 9;
                        break;

                    case "getExtraInfoUser":
                        op = 10;
                        break;

                    case "send_msg":
                        op = 11;
                        break;

                    case "get_invitations":

                        op = 12;
                        break;

                    case "get_messages_chat":
                        op = 13;
                        break;

                    case "device_repeated":
                        op = 14;
                        break;
                }

                switch (op) {

                    case 0:

                        // Registration marks the user as logged in before opening the first
                        // profile edit. CLEAR_TASK drops the existing activity stack, so back does
                        // not return to earlier screens.
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean("isLogged", true);

                        editor.apply();

                        mIntent = new Intent(this, EditProfileActivity.class)
                                .putExtra("isFirstEdit",true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);


                        startActivity(mIntent);

                        break;

                    // Plain registration follows the same path as registerAndDelete.
                    case 1:

                        editor = prefs.edit();

                        editor.putBoolean("isLogged", true);

                        editor.apply();

                        mIntent = new Intent(this, EditProfileActivity.class)
                                .putExtra("isFirstEdit",true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(mIntent);

                        break;



                    case 2:

                        // A successful login check opens the main tabs instead of the first
                        // profile edit.
                        editor = prefs.edit();

                        editor.putBoolean("isLogged", true);

                        editor.apply();

                        mIntent = new Intent(this, PrincipalTabs.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(mIntent);



                        break;


                    case 3:


                        // List replies are forwarded as the raw JSON string, which the receiving
                        // screen parses.
                        Intent intent = new Intent("getListPeople");

                        intent.putExtra("list", response);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;

                    case 4:


                         intent = new Intent("getListPeople");

                        intent.putExtra("list", response);

                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;


                    case 6:

                        intent = new Intent("getListContacts");

                        intent.putExtra("list", response);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;

                    case 7:

                        intent = new Intent("getListComments");

                        intent.putExtra("list", response);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;

                    case 8:


                            // Profile replies open the profile screen directly instead of
                            // broadcasting.
                            mIntent = buildProfileIntent(responseJson);

                            startActivity(mIntent);


                        break;

                    case 9:

                        intent = new Intent("getInfoAccount");

                        intent.putExtra("info", response);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;


                    case 10:

                        intent = new Intent("getExtraInfoUser");

                        intent.putExtra("info", response);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;

                    // send_msg replies need no action.
                    case 11:

                        break;

                    case 12:
                        
                         intent = new Intent("getListInvitations");

                        intent.putExtra("list", response);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;

                    case 13:
                        
                         intent = new Intent("getListMsgs");

                        intent.putExtra("list", response);
                        // send to local receivers
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        break;

                    case 14:

                        openAnotherAccountAlert(response);

                        break;
                }

            } catch (Exception e) {

                // Any failure, such as a reply without a command, is printed and the push ends
                // there.
                e.printStackTrace();


            }


        } else if (type.equals("notification")) {

            try {

                // The event name and its JSON arguments arrive as separate data fields.
                handleDataMessage((String) data.get("message"), (String) data.get("args"));


            } catch (JSONException e) {

                e.printStackTrace();


            }

        } else {

            String error = (String) data.get("error");

            // A push without an error code is ignored, like one without a type.
            if (error == null) return;

            int op = -1;

            // Each error code maps to an op code; an unknown code leaves -1 and nothing happens.
            switch (error) {

                case "not_registered":
                    op = 4;
                    break;

                case "username_repeated":
                    op = 5;
                    break;

                case "not_longer_friends":
                    op = 2;
                    break;

                case "banned":
                    op = 1;
                    break;
                case "user_doesnt_exist":
                    op = 0;
                    break;

                case "error_banned_user":
                    op = 3;
                    break;
            }

            switch (op) {

                case 0:

                    // Toasts go through mainHandler because this method runs off the main thread.
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.userDoesntExist), Toast.LENGTH_LONG);

                            toast.setGravity(Gravity.CENTER, 0, 0);

                            toast.show();

                        }

                    });


                    break;

                case 1:

                    AppUtils.showBannedAlert(this);

                    break;

                case 2:

                    // An open chat learns that the friendship ended through the getListMsgs action
                    // also used for message lists, carrying a fixed marker instead of JSON.
                    Intent intent = new Intent("getListMsgs");

                    intent.putExtra("list", "not_longer_friends");
                    // send to local receivers
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.notLongerFriends), Toast.LENGTH_LONG);

                            toast.setGravity(Gravity.CENTER, 0, 0);

                            toast.show();

                        }

                    });


                    break;


                case 3:

                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.banned), Toast.LENGTH_LONG);

                            toast.setGravity(Gravity.CENTER, 0, 0);

                            toast.show();

                        }

                    });


                    // Screens listing people get the error_banned_user marker through the
                    // getListPeople action.
                    intent = new Intent("getListPeople");

                    intent.putExtra("list", "error_banned_user");
                    // send to local receivers
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    break;

                case 4:
                    // Credential and name errors open the Alert screen with a message and a title.
                    // NEW_TASK is required to start it from a service.
                    intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    body = getResources().getString(R.string.pass_user_incorr);

                    String title = getResources().getString(R.string.notification);
                    intent.putExtra("message", body);
                    intent.putExtra("title", title);
                    startActivity(intent);
                    break;

                case 5:
                    intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    body = getResources().getString(R.string.name_repeated);

                    title = getResources().getString(R.string.notification);
                    intent.putExtra("message", body);
                    intent.putExtra("title", title);
                    startActivity(intent);
                    break;


            }

        }




    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Keeps the newest token under fcmToken so sendStoredToken can send it later. It is sent
        // now only when a username is already stored.
        SharedPreferences prefs_db = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

       String userName=prefs_db.getString("usernameUser","");

        SharedPreferences.Editor editor = prefs_db.edit();

        editor.putString("fcmToken",token);

        editor.apply();

        if (!userName.isEmpty()) {

            sendRefreshedToken(getApplicationContext(), token,userName);

        }


    }

   private static void sendRefreshedToken(Context context, String regToken, String userName) {

        // Sends the username and token to the server under the refreshToken method through
        // ApiClient.
        String method="refreshToken";

        Map paramsAll = new HashMap<String,String>();

        paramsAll.put("username",userName);

        paramsAll.put("refreshedToken",regToken);

       ApiClient.sendRequest(context, paramsAll,method);

    }

    /**
     * Sends the token kept by onNewToken once the user is known, after a login or a sign-up. The
     * push client hands a token over only when it is made, which on a new install is before
     * anyone has logged in, so onNewToken alone would never send it.
     */
    public static void sendStoredToken(Context context) {

        // Does nothing unless both a token and a username are stored.
        SharedPreferences prefs_db = PreferenceManager.getDefaultSharedPreferences(context);

        String token = prefs_db.getString("fcmToken", "");

        String userName = prefs_db.getString("usernameUser", "");

        if (!token.isEmpty() && !userName.isEmpty()) {

            sendRefreshedToken(context, token, userName);

        }

    }

    /**
     * Posts the accepted-invitation notification under the friend id, and a tap opens that chat.
     * The chat intent is built in onPostExecute after the thumbnail loads. It carries the raw
     * picture field and the still-encoded name, while the notification title shows the decoded
     * name.
     */
    private void showAcceptedInvitationNotification(final JSONObject jsonObject) throws JSONException {

        String picture=jsonObject.getString("urlPicture");

        String genderFriend=jsonObject.getString("gender");

        int reputationFriend=jsonObject.getInt("reputation");

        final String pictureUrl = AppUtils.getPictureUrl(picture);

        final int idFriend=jsonObject.getInt("id_friend");

        final String nameFriend=jsonObject.getString("from");

        final String usernameFriend=jsonObject.getString("username");

        final boolean wasDisliked=jsonObject.getBoolean("wasDisliked");

        final String idChat=jsonObject.getString("idChat");


            new AsyncTask<Void, Integer, Bitmap>() {

                protected void onPreExecute() {


                }

                protected Bitmap doInBackground(Void... params) {

                   return AppUtils.loadThumbnailBitmap(pictureUrl,FcmListenerService.this, genderFriend, reputationFriend);

                }


                protected void onPostExecute(Bitmap bitmap) {

                    Intent intentChat = new Intent(FcmListenerService.this, ChatActivity.class);

                    intentChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intentChat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intentChat.putExtra("id_friend", idFriend);

                    intentChat.putExtra("usernameFriend", usernameFriend);

                    intentChat.putExtra("picture", picture);

                    intentChat.putExtra("nameFriend", nameFriend);

                    intentChat.putExtra("idChat", idChat);

                    intentChat.putExtra("wasDisliked", wasDisliked);

                    intentChat.putExtra("reputation", reputationFriend);

                    intentChat.putExtra("gender", genderFriend);

                    String message = getResources().getString(R.string.accepted_invitation);

                    int idNotification = (int) System.currentTimeMillis();

                    PendingIntent pi = PendingIntent.getActivity(FcmListenerService.this, idNotification, intentChat, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);


                    NotificationCompat.Builder noti = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(notificationTypeAccepted, jsonObject))
                            .setSmallIcon(R.drawable.icon_noti)
                            .setLargeIcon(bitmap)
                            .setContentTitle( AppUtils.decodeBase64(nameFriend))
                            .setAutoCancel(true)
                            .setLights(Color.BLUE, 3000, 3000)
                            .setContentText(message);


                    applySoundAndVibration(noti, notificationTypeAccepted, jsonObject);

                    noti.setContentIntent(pi);

                   showNotification(idFriend, noti.build(), AppUtils.decodeBase64(nameFriend), message,notificationTypeAccepted,bitmap,null, jsonObject, intentChat);

                    // The contact list broadcast is sent whether or not showNotification actually
                    // posted the notification.
                    Intent intent_contacts = new Intent("updateListContacts");
                    LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intent_contacts);

                    super.onPostExecute(bitmap);

                }


                protected void onProgressUpdate(Integer... progress) {

                }
            }.execute(null, null, null);

       }

}
