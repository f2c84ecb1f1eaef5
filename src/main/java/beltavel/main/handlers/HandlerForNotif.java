/*
 * Handles taps on chat notification actions in the background. A "reply" action sends the typed
 * reply to the server, caches it as the chat's last message and time, and tells the open chat
 * screen and the chat list. Any other type marks the chat's messages as read on the server. Both
 * paths clear the friend's notification state held in FcmListenerService's static maps. Work
 * arrives through enqueueNotification, which NotifiActionReceiver calls with the notification's
 * intent.
 */
package beltavel.main.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.core.app.RemoteInput;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import app.util.PreferenceKeys;

import app.xmpp.ApiClient;

import beltavel.main.chat.ChatActivity;
import beltavel.main.service.FcmListenerService;

public class HandlerForNotif extends JobIntentService {
    static void enqueueNotification(Context context, Intent intent) {
        // JobIntentService requires every enqueue for the same service class to use the same job
        // id, so all of this service's work uses 1000.
        enqueueWork(context, HandlerForNotif.class,
                1000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String usernameUser = prefs.getString("usernameUser", "");
            // Expects the extras idFriend as an int, plus idChat and type; getInt gives 0 when
            // idFriend is absent.
            int idFriend = intent.getExtras().getInt("idFriend");
            String idFriendStr = idFriend + "";
            String idChat = intent.getExtras().getString("idChat");

            // Any type other than "reply", including a different value, takes the mark-as-read
            // path.
            if (intent.getExtras().getString("type").equals("reply")) {
                // State is cleared before the reply text is read, so the notification goes away
                // even when RemoteInput returns no results.
                clearChatState(idFriendStr, idChat);
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                if (null != results) {
                    String replyMsg = results.getString("key_chat_reply");
                    // One UTC timestamp is sent to the server, stored locally and broadcast, so
                    // all three agree.
                    String timestamp = AppUtils.currentTimeInZoneFormatted("UTC", "yyyy-MM-dd HH:mm:ss");

                    Map<String, String> jsonMap = new HashMap<String, String>();
                    jsonMap.put("username", usernameUser);
                    jsonMap.put("idFriend", idFriendStr);
                    jsonMap.put("text_msg", replyMsg);
                    jsonMap.put("type_message", "1");
                    jsonMap.put("timestamp", timestamp);
                    ApiClient.sendRequest(this, jsonMap, "send_msg");

                    // Only a 35-length preview is cached as the chat's last message, keyed by
                    // idChat, while the time store gets the full timestamp.
                    String newReplyMsg = AppUtils.truncateTextPreview(replyMsg, 35);
                    SharedPreferences msgPrefs = getSharedPreferences(PreferenceKeys.lastMessagePrefsName, Context.MODE_PRIVATE);
                    SharedPreferences timePrefs = getSharedPreferences(PreferenceKeys.lastMessageTimePrefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor msgPrefsEdit = msgPrefs.edit();
                    msgPrefsEdit.putString(idChat, newReplyMsg);
                    msgPrefsEdit.apply();
                    SharedPreferences.Editor timePrefsEdit = timePrefs.edit();
                    timePrefsEdit.putString(idChat, timestamp);
                    timePrefsEdit.apply();

                    // The local "getReplyMsg" broadcast goes out only when this chat is the one in
                    // ChatActivity's static idChat.
                    if (idChat.equals(ChatActivity.idChat)) {
                        Intent getReplyMsgIntent = new Intent("getReplyMsg");
                        getReplyMsgIntent.putExtra("replyMsg", replyMsg);
                        getReplyMsgIntent.putExtra("timestamp", timestamp);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(getReplyMsgIntent);
                    }
                    AppUtils.broadcastChatsUpdate(idChat, true, false, this);
                }
            } else {
                // Read path: the server is told this user's messages in idChat are read, then the
                // local state is cleared.
                Map<String, String> jsonMap = new HashMap<String, String>();
                jsonMap.put("username", usernameUser);
                jsonMap.put("idChat", idChat);
                ApiClient.sendRequest(this, jsonMap, "update_read_messages");

                clearChatState(idFriendStr, idChat);
                AppUtils.broadcastChatsUpdate(idChat, false, false, this);
            }
        }
    }

    // Drops the notification and cached notification data for this friend
    private void clearChatState(String idFriend, String idChat) {
        // The friend id is parsed back from its string and is also used as the notification id.
        AppUtils.cancelNotification(this, Integer.parseInt(idFriend));
        FcmListenerService.unreadCountByFriend.remove(Integer.valueOf(Integer.parseInt(idFriend)));
        // These two maps are emptied for every friend. The date and message lists are reset to
        // empty only for this friend.
        FcmListenerService.notificationsByFriend.clear();
        FcmListenerService.stylesByFriend.clear();
        FcmListenerService.datesByFriend.put(Integer.parseInt(idFriend), new ArrayList<>());
        FcmListenerService.messagesByFriend.put(Integer.parseInt(idFriend), new ArrayList<>());
        AppUtils.updateNotificationBadge(this, idChat, true);
    }
}
