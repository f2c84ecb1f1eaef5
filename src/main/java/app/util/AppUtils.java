/*
 * Static helpers shared across the app's screens: Base64 and JSON conversions, searches of the
 * view tree for the action bar and its overflow button, permission prompts, profile-picture
 * moderation through Rekognition, picture URL building, theme and chat-background choice,
 * relative-time text and writes to the default shared preferences. Most methods are independent
 * and take their context from the caller. checkPermissionsAndRun leaves the deferred task in the
 * static pendingAction. moderateProfilePic chains refreshCognitoCredentials, the Rekognition call
 * and buildModerationMessage, and then calls either the callback or showModerationAlert. Several
 * methods read and write the same preference keys, such as "pictureUser", "nameUser" and
 * "countNotReadMsgs", so their formats must stay in step.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.DetectModerationLabelsRequest;
import com.amazonaws.services.rekognition.model.DetectModerationLabelsResult;
import com.amazonaws.services.rekognition.model.Image;
import com.amazonaws.services.rekognition.model.ModerationLabel;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertProblemProfilePic;
import beltavel.main.chat.ChatMessage;
import beltavel.main.main.MainActivity;
import beltavel.main.main.MainApplication;
import beltavel.main.profile.EditProfileActivity;

import app.chat.media.AudioChatItem;
import app.chat.media.ImageChatItem;
import app.chat.media.VideoMessage;
import app.xmpp.ApiClient;
import badge.BadgeCounter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.RequestOptions;

/**
 * Declared abstract and holding only static members, so it works as a namespace and is never
 * instantiated.
 */
public abstract class AppUtils {
    /**
     * Task deferred by checkPermissionsAndRun until a permission request is answered. It is set
     * only when the user taps OK in the permission dialog. Nothing in this class runs it or clears
     * it, so the code handling the permission result must do both.
     */
    public static Runnable pendingAction;

    /**
     * HashMap whose get returns a fixed fallback for absent keys instead of null.
     */
    public static class DefaultValueMap<T, R> extends HashMap<T, R> {

        protected R defaultValue;

        public DefaultValueMap(R def) {
            defaultValue = def;
        }

        @Override
        public R get(Object key) {
            // containsKey is checked rather than testing for null, so a key explicitly mapped to
            // null still returns null. For example, with default 0, get("x") returns 0 until
            // put("x", null), after which it returns null.
            return containsKey(key) ? super.get(key) : defaultValue;
        }
    }

    /**
     * Maps a chat message to a numeric view-type code: video 2, audio 3, deleted image 5, image 4,
     * anything else 1.
     */
    public static int getMessageType(ChatMessage cm){
        if (cm instanceof VideoMessage) {
            return 2;
        }else if (cm instanceof AudioChatItem) {
            return 3;
        }else if((cm instanceof ImageChatItem) && ((ImageChatItem) cm).isDeleted){
            return 5;
        }else if (cm instanceof ImageChatItem) {
            return 4;
        }else{
            return 1;
        }
    }

    /**
     * Decodes each element with decodeBase64 into a new list of the same size and order. Every
     * element must be a String, or the cast throws ClassCastException.
     */
    public static List decodeBase64List(List l){
        List decodedList = new ArrayList();
        for (int i = 0; i < l.size(); i++) {
            decodedList.add(decodeBase64((String) l.get(i)));
        }

        return decodedList;
    }

    /**
     * Assigns the listener to every direct child of a ViewGroup root, but not to the root itself.
     * The walk recurses only into LinearLayout and RelativeLayout children. Other containers
     * receive the listener, but their own children are not visited.
     */
    public static void setTouchListenerRecursive(View mainLayout, View.OnTouchListener touchListener) {
        if (mainLayout instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) mainLayout;
            int childCount = vg.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View v = vg.getChildAt(index);
                //if view is linear layout or relative layout
                if ((v instanceof LinearLayout) || (v instanceof RelativeLayout)) {
                    // The recursive call runs before the child's own listener is set, so nested
                    // layouts are covered first. Both receive the same listener.
                    setTouchListenerRecursive(v, touchListener);
                }


                v.setOnTouchListener(touchListener);
            }
        }
    }

    /**
     * setTextSize(float) takes scaled-pixel units, so the search text is 16sp and follows the
     * user's font scale.
     */
    public static void setSearchTextSize(SearchView searchView) {
        ((TextView) searchView.findViewById(R.id.search_src_text)).setTextSize(16f);
    }

    /**
     * Both buttons share one listener, but only BUTTON_POSITIVE has a case, so the negative button
     * just closes the dialog.
     */
    public static void showDisabledFeatureDialog(final Activity activity) {
        final DialogInterface.OnClickListener goToSettingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface. BUTTON_POSITIVE :
                        // Launch settings, allowing user to make a change
                        Intent i = new Intent();
                        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme URI with this app's package name points the details
                        // screen at this app's own settings page.
                        i.setData(Uri.fromParts("package",activity.getPackageName(), null));
                        activity.startActivity(i);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.disabledFeature))
                .setPositiveButton(activity.getString(R.string.yes), goToSettingsListener)
                .setNegativeButton(activity.getString(R.string.maybeLater),goToSettingsListener).show();

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required so the alert can be started from a non-Activity context
     * such as a service or receiver.
     */
    public static void showBannedAlert(Context context){
        Intent intent = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String message = context.getResources().getString(R.string.banned);
        String title = context.getResources().getString(R.string.notification);
        intent.putExtra("message", message);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The launcher badge shows the number of distinct chat ids in the "countNotReadMsgs" set, not
     * a message count. Adding a chat that is already there leaves the count unchanged. For
     * example, a set of {a, b} with a new message in a still shows 2.
     */
    public static void updateNotificationBadge(Context context, String idChat, boolean notDelete){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The set returned by getStringSet must not be modified, so it is copied into a fresh
        // HashSet before editing.
        Set<String> countNotReadMsgs = new HashSet<String>(prefs.getStringSet("countNotReadMsgs", new HashSet<String>()));
        SharedPreferences.Editor editor = prefs.edit();

        // When notDelete is true, idChat is removed from the unread set before the count is
        // applied. When false (a new message), idChat is added to it.
        if(notDelete) {
            countNotReadMsgs.remove(idChat);
        } else {
            countNotReadMsgs.add(idChat);
        }
        editor.putStringSet("countNotReadMsgs", countNotReadMsgs);
        editor.apply();

        // This notification is built only to carry the count on the manufacturer-specific path
        // below. It is never posted through NotificationManager here.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "channel_0")
                        .setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(R.drawable.icon_noti);

        // Locale.ROOT keeps lower-casing independent of the device language. The manufacturer
        // check selects the badge call that needs a Notification object.
        if(Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("xiaomi")){
            BadgeCounter.applyCountWithNotification(context, mBuilder.build(), countNotReadMsgs.size());
        }else{
            BadgeCounter.applyCount(context, countNotReadMsgs.size());
        }
    }

    /**
     * Returns the UTF-8 bytes as Base64. With Base64.DEFAULT, output is wrapped at 76 characters
     * and ends with a newline. Because UTF-8 is always available, the fallback to the raw input is
     * effectively never reached.
     */
    public static String encodeBase64(String msg) {
        String msgFinal = null;
        try {
            byte[] sendData = msg.getBytes("UTF-8");
            msgFinal = Base64.encodeToString(sendData, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            msgFinal = msg;
        }
        return msgFinal;
    }

    /**
     * Long-duration green snackbar on the window's root view. Its OK action only dismisses it.
     */
    public static void showAgainInternetSnackbar(Activity activity, Context context){
        String message = context.getString(R.string.againInternet);
        int duration = Snackbar.LENGTH_LONG;
        final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().getRootView(), message, duration);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.gnt_green));
        snackbar.show();
    }

    /**
     * Lower-cases each element before encoding, so "Music" and "music" produce the same Base64
     * value. A null element throws NullPointerException.
     */
    public static List encodeBase64List(List l){
        List encodedList = new ArrayList();
        String val = null;
        for (int i = 0; i < l.size(); i++) {
            val = (String)l.get(i);
            encodedList.add(AppUtils.encodeBase64(val.toLowerCase()));
        }

        return encodedList;
    }

    /**
     * Same layout as the reconnect snackbar, but red and LENGTH_INDEFINITE, so it stays until the
     * user taps OK or another snackbar replaces it.
     */
    public static void showNoInternetSnackbar(Activity activity, Context context){
        String message = context.getString(R.string.noInternet);
        int duration = Snackbar.LENGTH_INDEFINITE;
        final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().getRootView(), message, duration);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.red));
        snackbar.show();
    }

    // Finds the action bar view group, falling back to a toolbar in the view tree.
    static ViewGroup findActionBarGroup(Activity activity) {
        try {
            final int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");

            ViewGroup actionBarGroup = null;

            if (actionBarId != 0) {
                actionBarGroup = activity.findViewById(actionBarId);
            }
            if (actionBarGroup == null) {
                // Fallback when the framework action bar is absent: a depth-first search for a
                // Toolbar, starting from the window root above the content view.
                actionBarGroup = findToolbar((ViewGroup) activity.findViewById(android.R.id.content).getRootView());
            }

            return actionBarGroup;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the text is not a valid JSON object, so callers must
     * check for null.
     */
    public static JSONObject parseJsonObject(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // Searches the view tree for the overflow menu button.
    static ImageView findOverflowButton(Activity activity, ViewGroup root) {
        if (root == null) return null;

        ImageView imageView = null;
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            String vClass = child.getClass().getSimpleName();
            if (child instanceof ImageView && (vClass.equals("OverflowMenuButton") || child instanceof ActionMenuView.ActionMenuChildView)) {
                imageView = (ImageView) child;
            } else if (child instanceof ViewGroup) {
                ImageView result = (findOverflowButton(activity, (ViewGroup) child));
                if (result != null) imageView = result;
            }
            if (imageView != null) break;
        }

        return imageView;
    }

    /**
     * Combines the two searches. A null action bar group makes findOverflowButton return null at
     * once.
     */
    public static ImageView getOverflowButton(Activity activity) {
        return findOverflowButton(activity, findActionBarGroup(activity));
    }

    /**
     * Turns a bracketed, quoted list into items. All double quotes are removed, the first and last
     * characters are dropped and the rest is split on commas. For example, ["a","b"] gives [a, b].
     * Spaces after commas are kept, "[]" gives a list holding one empty string, and input shorter
     * than two characters makes substring throw. The result comes from Arrays.asList, so it has a
     * fixed size.
     */
    public static List splitQuotedList(String list) {
        String listParsed = list.replace("\"", "");
        listParsed = listParsed.substring(1, listParsed.length() - 1);
        String[] items = listParsed.split(",");

        return Arrays.asList(items);
    }

    /**
     * Depth-first search for a Toolbar. The class must be exactly the AppCompat Toolbar or be
     * named android.widget.Toolbar, so a Toolbar subclass is not matched itself. Its children are
     * still searched, because it is a ViewGroup.
     */
    static ViewGroup findToolbar(ViewGroup root) {
        ViewGroup vg = null;
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            Class<?> childClass = child.getClass();
            if (childClass == Toolbar.class || childClass.getName().equals("android.widget.Toolbar")) {
                vg = (ViewGroup) child;
            } else if (child instanceof ViewGroup) {
                ViewGroup result = findToolbar((ViewGroup) child);
                if (result != null) vg = result;
            }
            if (vg != null) break;
        }

        return vg;
    }

    //method to convert JSONArray to List
    public static List jsonArrayToList(JSONArray jArray) throws JSONException {
        List list = new ArrayList();
        Object value = null;
        for (int i = 0; i < jArray.length(); i++) {
            value = jArray.get(i);
            if (value instanceof JSONArray)
                value = jsonArrayToList((JSONArray) value);
            else if (value instanceof JSONObject)
                value = jsonObjectToMap((JSONObject) value);

            list.add(value);
        }
        return list;
    }

    /**
     * Returns the input unchanged when it is not valid Base64 (IllegalArgumentException), so plain
     * text passes through.
     */
    public static String decodeBase64(String msg) {
        String decodeMsg = null;
        try {
            byte[] decodeData = Base64.decode(msg, Base64.DEFAULT);
            decodeMsg = new String(decodeData, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            decodeMsg = msg;
        }
        return decodeMsg;
    }

    //Method to convert JSONObject to HashMap
    public static Map jsonObjectToMap(JSONObject object) throws JSONException {
        Map map = new HashMap();
        Object value = null;
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            value = object.get(key);
            if (value instanceof JSONArray)
                value = jsonArrayToList((JSONArray) value);
            else if (value instanceof JSONObject)
                value = jsonObjectToMap((JSONObject) value);

            map.put(key, value);
        }

        return map;
    }

    //append the objects of one JSONArray to another
    public static JSONArray copyJsonObjects(JSONArray originalJson, JSONArray newJson){
        try{
            for (int i = 0; i < originalJson.length(); i++) {
                newJson.put(originalJson.getJSONObject(i));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return newJson;
    }

    /**
     * Collects the string under key from each object in the array. A null array gives an empty
     * list. A missing key or a non-object element stops the loop and returns what was gathered so
     * far.
     */
    public static List getStringList(JSONArray array, String key) {
        List list = new ArrayList();
        if (array != null) {
            try {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    list.add(array.getJSONObject(i).getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Builds a new array without the element at index and leaves the input unchanged. An index
     * outside the array range yields a full copy.
     */
    public static JSONArray removeJsonIndex(JSONArray array, int index) {
        JSONArray arrayNew = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                if (i != index) {
                    arrayNew.put(array.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayNew;
    }

    /**
     * Inserts an empty ArrayList when the key is absent, so callers can add to the result at once.
     * A key already mapped to null still returns null.
     */
    public static ArrayList getOrCreateList(Map map, Object key) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList());
        }
        return (ArrayList) map.get(key);
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    /**
     * Expects "year/month/day" with a 1-based month and returns the whole years of age as text.
     * Empty input, bad parts or a negative result give "0".
     */
    public static String calculateAge(String data) {
        int years = 0;

        try {
            if (TextUtils.isEmpty(data)) {
                return "0";
            } else {
                String dobs[] = data.split("/");
                int year = Integer.parseInt(dobs[0]);
                // Calendar months are 0-based, so the parsed month is lowered by one before use.
                int month = Integer.parseInt(dobs[1]) - 1;
                int day = Integer.parseInt(dobs[2]);

                Calendar calendar = new GregorianCalendar();
                int currentYear = calendar.get(Calendar.YEAR);
                int currentMonth = calendar.get(Calendar.MONTH);
                int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                //create calendar object for birth day
                calendar.set(year, month, day);
                int birthYear = calendar.get(Calendar.YEAR);
                int birthMonth = calendar.get(Calendar.MONTH);
                int birthDay = calendar.get(Calendar.DAY_OF_MONTH);

                // Starts from the year difference and removes one year if the birthday has not yet
                // come this year. For example, with the same month, current day 10 and birth day
                // 15, the result is one less than the year difference.
                years = currentYear - birthYear;
                //if present month is not before birth month
                if (currentMonth >= birthMonth) {
                    //if birth month is equal to present month but birth day is greater
                    if (currentMonth == birthMonth) {
                        if (currentDay < birthDay) {
                            years--;
                        }
                    }
                } else {
                    years--;
                }
            }
        } catch (Exception e) {
            return "0";
        }

        return "" + (years >= 0 ? years : 0);
    }

    /**
     * Asks for location permissions (onlyGps) or media/storage permissions, choosing the set by
     * SDK level. If all are already granted, it posts runnable to the main thread and returns
     * true. Otherwise it shows an explanation dialog and returns false. OK requests the
     * permissions with code 3 or 1 and stores runnable in pendingAction.
     */
    public static boolean checkPermissionsAndRun(final Activity activity, final Runnable runnable, boolean onlyGps){
        final Handler handler = new Handler(Looper.getMainLooper());
        final String[] PERMISSIONS;
        int permissionsStatus;
        final int requestCode;
        if(onlyGps){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                PERMISSIONS = new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.POST_NOTIFICATIONS
                };
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // every permission is granted. For example, one of two denied gives 0 + -1 = -1,
                // and the dialog is shown.
                permissionsStatus = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) +
                        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)+
                        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS);

            }else {
                PERMISSIONS =  new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                };
                permissionsStatus = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) +
                        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            requestCode = 3;
        }else {
            // From TIRAMISU on, the granular READ_MEDIA_* permissions and POST_NOTIFICATIONS are
            // checked. Older levels check external storage read and write instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                PERMISSIONS = new String[]{
                        android.Manifest.permission.READ_MEDIA_IMAGES,
                        android.Manifest.permission.READ_MEDIA_AUDIO,
                        android.Manifest.permission.READ_MEDIA_VIDEO,
                        android.Manifest.permission.POST_NOTIFICATIONS
                };
                permissionsStatus = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_AUDIO) +
                                 ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_VIDEO) +
                                 ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_MEDIA_IMAGES) +
                                 ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS);
            }else {
                PERMISSIONS =  new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                permissionsStatus = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                                 ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            requestCode = 1;
        }

        if (permissionsStatus != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder build = new AlertDialog.Builder(activity);
            build.setMessage(R.string.msg_permissions).setTitle(R.string.permissions);
            build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
                    pendingAction = runnable;
                }
            });
            AlertDialog mAlert = build.create();
            mAlert.show();
            return false;
        }

        // Posting to a main-looper Handler runs the task on the UI thread after the current call
        // returns, even when this method is called from the UI thread.
        handler.post(runnable);
        return true;
    }

    /**
     * Pattern "m:ss" in UTC, so a Date holding a pure duration formats with no zone offset. Hours
     * are not printed, so durations of an hour or more wrap.
     */
    private static final DateFormat elapsedFormat = new SimpleDateFormat("m:ss");
    static { elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }

    /**
     * millis is a start timestamp. The result is the time since then, for example "1:15" when it
     * was 75,000 ms ago.
     */
    public static String formatElapsedTime(long millis) {
        return elapsedFormat.format(
                new Date(System.currentTimeMillis() - millis));
    }

    public static String getDeviceId(Context context) {
        // The device identifier is the secure ANDROID_ID followed directly by Build.SERIAL, with
        // no separator.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
               Build.SERIAL;
    }

    /**
     * Same request with position -1, meaning no list position is attached.
     */
    public static void requestProfile(String toUsername, String fromUsername, Context context){
        requestProfileInfo(toUsername, fromUsername, -1, context);
    }

    /**
     * Sends a "get_info_profile" request through ApiClient. The list position travels as a string
     * so the reply can be matched to a list row.
     */
    public static void requestProfileInfo(String toUsername, String fromUsername, int positionList, Context context){
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        Map params = new HashMap();
        params.put("from_username", fromUsername);
        params.put("to_username", toUsername);
        params.put("pos_list", String.valueOf(positionList));
        ApiClient.sendRequest(context, params, "get_info_profile");
    }

    /**
     * Returns the response stream, or null when the connection fails. The caller owns the stream
     * and must close it. Reads time out after 8 s and connecting after 30 s.
     */
    public static InputStream openUrlStream(String urlString){
        URLConnection conn;
        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            conn = url.openConnection();
            conn.setReadTimeout(8000); // milliseconds
            conn.setConnectTimeout(30000); // milliseconds
            inputStream = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Returns a new array with jsonObjectPrepend first, followed by every element of jsonArray.
     * The input array is not modified.
     */
    public static JSONArray prependJsonObject(JSONArray jsonArray, JSONObject jsonObjectPrepend){
        JSONArray jsonArrayNew = new JSONArray();
        try {
            jsonArrayNew.put(jsonObjectPrepend);

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonArrayNew.put(jsonArray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArrayNew;
    }


    /**
     * Inserts the new object right after the leading run of entries whose "is_new_message" is
     * true. For example, [new, new, old] becomes [new, new, X, old], and when every entry is new,
     * X goes at the end. An empty array gives [X].
     */
    public static JSONArray insertNewMessage(JSONArray jsonArray, JSONObject jsonObjectPrepend){
        JSONArray jsonArrayNew = new JSONArray();
        JSONObject jso;
        boolean inserted = false;
        try {

            if(jsonArray.length() == 0) {
                jsonArrayNew.put(jsonObjectPrepend);
                return jsonArrayNew;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // getBoolean throws when an entry lacks "is_new_message". The exception is logged
                // and the partial array built so far is returned.
                if(!inserted && !jsonArray.getJSONObject(i).getBoolean("is_new_message")){
                    jsonArrayNew.put(jsonObjectPrepend);
                    inserted = true;
                }

                jsonArrayNew.put(jsonArray.getJSONObject(i));
                // Covers the case where no entry had the flag false. The new object is appended
                // after the last element so it is never dropped.
                if( !inserted && (i == jsonArray.length() - 1)){
                    jsonArrayNew.put(jsonObjectPrepend);
                    inserted = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArrayNew;
    }

    /**
     * Only the exact key "male" selects the man avatar. Any other value, including a localized
     * label, gives the woman avatar.
     */
    public static int getAvatarResource(Context context, String gender){
        int resIdProfile = R.drawable.avatar_woman;
        if(gender.equals("male")){
            resIdProfile = R.drawable.avatar_man;
        }
        return resIdProfile;
    }

    public static String genderToKey(String gender, Context context){
        // Turns a localized gender label back into the storage key. Anything that does not equal
        // the localized "male" string maps to "female".
        return gender.equals(context.getString(R.string.male)) ? "male" : "female";
    }

    /**
     * Resolves the file path of the Uri in a picker result through the MediaStore DATA column. A
     * null cursor falls back to the Uri's own path. The cursor is closed in the finally block on
     * every path that opens it.
     */
    public static String getFilePathFromIntent(Context context, Intent data){
        Uri uriFile = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        Cursor cursor = context.getContentResolver().query(uriFile, filePathColumn, null, null, null);
        if(cursor == null){
            return uriFile.getPath();
        }else {
            try {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                return cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Runs moderation on an AsyncTask background thread. The callback's onPictureApproved is
     * called on that background thread, not the UI thread, so UI work in it must be posted.
     * Rejections and failures open AlertProblemProfilePic instead of calling the callback.
     */
    public static void moderateProfilePic(final Context context, final PictureCheckCallback callback, final String pictureFile, final String idChat){
        AsyncTask<Void, Void, Void> moderationTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // Credentials are refreshed before the client is built so the provider holds valid
                // keys for the Rekognition call.
                refreshCognitoCredentials(context);
                AmazonRekognitionClient rekognitionClient = new AmazonRekognitionClient(MainApplication.getInstance().getCredentialsProvider(), MainApplication.getInstance().getClientConfiguration());
                // The resource moderationEndpoint, when not empty, replaces Rekognition's own host.
                String moderationEndpoint = context.getString(R.string.moderationEndpoint);
                if (!moderationEndpoint.isEmpty())
                    rekognitionClient.setEndpoint(moderationEndpoint);
                Image image = new Image();
                try {
                    // A file that does not decode leaves bitmap null and ends in the problem alert.
                    Bitmap bitmap = BitmapFactory.decodeFile(pictureFile);
                    // The picture is re-encoded as JPEG at quality 100 and sent inline as bytes
                    // rather than as a storage reference.
                    byte[] data = bitmapToJpegBytes(bitmap);
                    DetectModerationLabelsRequest request = new DetectModerationLabelsRequest()
                            .withImage(image.withBytes(ByteBuffer.wrap(data)))
                            .withMinConfidence(1f);
                    DetectModerationLabelsResult result = rekognitionClient.detectModerationLabels(request);
                    List<ModerationLabel> labels = result.getModerationLabels();

                    // An empty message means no label passed its threshold, and that is the only
                    // case that approves the picture.
                    String msgErrorModeration = buildModerationMessage(labels, "moderation", context);

                    SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
                    if(msgErrorModeration.isEmpty()){
                        callback.onPictureApproved(pictureFile);
                    }else{
                        showModerationAlert(context, prefs, msgErrorModeration, idChat);
                    }
                } catch (Exception e) {
                    Intent intent = new Intent(context, AlertProblemProfilePic.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("title",  context.getString(R.string.problem));
                    intent.putExtra("message",context.getString(R.string.problemSelectedFile) + "\n error: " + e.getLocalizedMessage());
                    context.startActivity(intent);
                }
                return null;
            }
        };

        moderationTask.execute();
    }

    /**
     * Builds a TLS context whose trust store holds only the given X.509 certificate under alias
     * "ca", so only server chains ending at that certificate are accepted. No key managers are
     * set, so no client certificate is offered. The caller keeps ownership of the input stream.
     */
    public static SSLContext createSslContext(InputStream trustCert) throws IOException, KeyManagementException,
                                                                            KeyStoreException, NoSuchAlgorithmException,
                                                                            CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate certificate = certificateFactory.generateCertificate(new BufferedInputStream(trustCert));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty in-memory keystore, which is required before
        // entries can be added.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", certificate);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * The stored value has the form "token:::::expiryMillis". The default "0:::::0" has expiry 0,
     * so the first call always refreshes. After a refresh, the expiry is set 58 minutes ahead
     * (3,480,000 ms) and the token part is stored empty.
     */
    public static void refreshCognitoCredentials(final Context context){
        SharedPreferences presignedUrlsPrefs = context.getSharedPreferences("prefPresignedUrls",0);
        String id_token = "", credentialValues = presignedUrlsPrefs.getString("CognitoCredentials", "0:::::0");
        String[] credentialVals = credentialValues.split(":::::");
        // A stored value without the separator leaves only one part, so indexing the second part
        // throws ArrayIndexOutOfBoundsException.
        boolean credentialsExpired = System.currentTimeMillis() > Long.parseLong(credentialVals[1]);

        if(credentialsExpired){
            MainApplication.getInstance().getCredentialsProvider().refresh();
            Date date = new Date();
            date.setTime(date.getTime() + (58 * 60 * 1000));

            SharedPreferences.Editor editor = presignedUrlsPrefs.edit();
            editor.putString("CognitoCredentials", id_token + ":::::" + date.getTime());
            editor.apply();
        }
    }

    /**
     * Chooses the image source: an existing local file path is loaded as is, a non-empty name with
     * versionId of 2 or more is loaded from the storage URL, and anything else shows only the
     * gender placeholder. isContextAlive is checked before each Glide.with call, because Glide
     * rejects a destroyed activity.
     */
    public static void loadPictureInto(String pictureUser, Context context, ImageView imageView, int versionId, String genderUser){
        if(isExistingFile(pictureUser)){
            if(!isContextAlive(context)){
                return;
            }
            RequestBuilder request =  Glide.with(context)
                    .load(pictureUser);
            request.apply(new RequestOptions()
                    .placeholder(getAvatarResource(context, genderUser)))
                    .into(imageView);
        }else if(versionId >= 2 && !pictureUser.isEmpty()){
            // buildS3Url needs three slash-separated segments, so pictureUser must itself contain
            // exactly one slash, as in "dir/name".
            String urlPicture = buildS3Url("files/" + pictureUser);
            if(!isContextAlive(context)){
                return;
            }
            RequestBuilder request = Glide.with(context)
                    .load(urlPicture);
            request.apply(new RequestOptions()
                    .placeholder(getAvatarResource(context, genderUser)))
                    .into(imageView);
        }else{
            if(!isContextAlive(context)){
                return;
            }
            // Loading an empty string fails at once, leaving the gender avatar as the placeholder
            // shown.
            Glide.with(context).load("").placeholder(getAvatarResource(context, genderUser)).into(imageView);
        }
    }

    /**
     * For a non-empty name with versionId of 2 or more, it downloads pictureUser directly as a
     * URL, without buildS3Url. That does blocking network I/O, so the call must run off the main
     * thread. Otherwise it decodes the gender avatar resource.
     */
    public static Bitmap loadThumbnailBitmap(String pictureUser, Context context, String genderUser, int versionId){
        if(!pictureUser.isEmpty() && versionId >= 2) {
            return decodeBitmapFromUrl(125, 125, pictureUser);
        }else{
            return BitmapFactory.decodeResource(context.getResources(), AppUtils.getAvatarResource(context, genderUser));
        }
    }

    /**
     * A blank bitmap of the requested size is the fallback when an exception occurs before
     * decodeStream assigns its result. The decoded image itself is not scaled to reqWidth and
     * reqHeight.
     */
    public static Bitmap decodeBitmapFromUrl(int reqWidth, int reqHeight, String imageUrl){
        Bitmap outputBitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        try {
            InputStream inputStream  = openUrlStream(imageUrl);
            outputBitmap = BitmapFactory.decodeStream(inputStream, null, null);
            inputStream.close();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }

        return outputBitmap;
    }

    /**
     * Two-pass decode. The first pass reads only the dimensions into options, and the second
     * decodes with a power-of-two subsample so a large file is not loaded at full size.
     */
    public static Bitmap decodeScaledFile(int reqWidth, int reqHeight, String inputScaledPath){
        Bitmap outputBitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(inputScaledPath, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            outputBitmap = BitmapFactory.decodeFile(inputScaledPath, options);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return outputBitmap;
    }

    /**
     * Returns the largest power of two that keeps both decoded dimensions at least as large as the
     * requested ones. For example, a 4000x3000 image with a 500x500 request halves to 2000x1500,
     * giving 2, then 1000x750 halved again fails the test at 4, so 4 is returned and a 1000x750
     * image is decoded.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Double the sample size while both halved dimensions stay larger than requested
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Compresses at JPEG quality 100. A null bitmap throws NullPointerException.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * For type "moderation", the first label whose name matches one of the listed names above that
     * name's own confidence threshold produces the rejection text, and the loop stops there. Any
     * other type rejects only when the label list is empty. An empty result means the picture is
     * accepted.
     */
    private static String buildModerationMessage(List<ModerationLabel> labels, String type, Context context){
        String msg = "";
        if(type.equals("moderation")){
            for(ModerationLabel label: labels){
                if( (label.getName().equals("Female Swimwear or Underwear") && label.getConfidence() > 65f) ||
                    (label.getName().equals("Male Swimwear or Underwear") && label.getConfidence() > 18.36) ||
                    (label.getName().equals("Illustrated Nudity Or Sexual Activity") && label.getConfidence() > 10) ||
                    (label.getName().equals("Explicit") && label.getConfidence() > 15f ) ||
                    (label.getName().equals("Explicit Nudity") && label.getConfidence() > 15f) ||
                    (label.getName().equals("Non-Explicit Nudity of Intimate parts and Kissing") && label.getConfidence() > 50) ||
                    (label.getName().equals("Swimwear or Underwear") && label.getConfidence() > 98) ||
                    (label.getName().equals("Suggestive") && label.getConfidence() > 98)){
                    msg = context.getString(R.string.picNotAllowed) + "\n";
                    msg += context.getString(R.string.picNude) + "\n";
                    msg += context.getString(R.string.selectOtherPic);
                    break;
                }
            }
        }else {
            if(labels.isEmpty()) {
                msg = context.getString(R.string.picNotAllowed) + "\n";
                msg += context.getString(R.string.picNotFace) + "\n";
                msg += context.getString(R.string.selectOtherPic);
            }
        }
        return msg;
    }

    /**
     * Resets the stored "pictureUser" to the empty-picture URL (getPictureUrl("") is "") before
     * showing the rejection, so the rejected picture is not kept as the profile picture.
     */
    public static void showModerationAlert(Context context, SharedPreferences prefs, String msgErrorModeration, String idChat){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pictureUser", getPictureUrl(""));
        editor.apply();

        Intent intent = new Intent(context, AlertProblemProfilePic.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title",  context.getString(R.string.problem));
        intent.putExtra("message", msgErrorModeration);
        context.startActivity(intent);
    }

    /**
     * Shows the subscription offer only when billing is ready and the user is not subscribed, and
     * then returns false. Otherwise it returns true so the caller can go on. The message is
     * formatted with the stored user name and the product price, and a store link is appended as
     * HTML.
     */
    public static boolean showHistorySubscriptionDialog(final Activity activity){
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
        String message = activity.getString(R.string.suscriptionHistorialMsgs,
                                            prefs.getString("nameUser", ""),
                                            MainApplication.getInstance().getSkuPrice());

        String htmlChrome = "<a href=\"https://play.google.com/store/paymentmethods\">" +
                activity.getString(R.string.here) + "</a></p>";

        Spanned msgHtml = Html.fromHtml(message + htmlChrome);
        if(MainApplication.getInstance().isBillingReady() && !MainApplication.getInstance().isSubscribed()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msgHtml).setTitle(R.string.titleDiagSuscription);
            builder.setPositiveButton(R.string.iAgree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MainApplication.getInstance().launchPurchaseFlow(activity);
                }
            });
            builder.setNegativeButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            // The message view can be looked up only once the dialog has been shown. Setting
            // LinkMovementMethod makes the HTML link in the message respond to taps.
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            return false;
        }

        return true;
    }

    /**
     * Same offer as showHistorySubscriptionDialog with a different message. The dialog is shown
     * only when assingOfChat is true, yet false is still returned whenever billing is ready and
     * the user is not subscribed.
     */
    public static boolean showSubscriptionDialog(boolean assingOfChat, final Activity activity){
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
        String message = activity.getString(R.string.diagSuscription2,
                                            prefs.getString("nameUser", ""),
                                            MainApplication.getInstance().getSkuPrice());

        String htmlChrome = "<a href=\"https://play.google.com/store/paymentmethods\">" +
                activity.getString(R.string.here) + "</a></p>";

        Spanned msgHtml = Html.fromHtml(message + htmlChrome);
        if(MainApplication.getInstance().isBillingReady() && !MainApplication.getInstance().isSubscribed()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msgHtml).setTitle(R.string.titleDiagSuscription);
            builder.setPositiveButton(R.string.iAgree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    MainApplication.getInstance().launchPurchaseFlow(activity);
                }
            });
            builder.setNegativeButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });

            AlertDialog dialog = builder.create();
            if(assingOfChat) {
                dialog.show();
            }
            // When the dialog was not shown, the lookup can return null, and the null check then
            // skips setting the movement method.
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            return false;
        }

        return true;
    }

    public static int getVersionCode(Context context){
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(),   PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionCode;
    }

    /**
     * An empty name gives an empty string. Any other name is turned into a full storage URL under
     * "files/".
     */
    public static String getPictureUrl(String picture){
        return picture.isEmpty() ? "" : buildS3Url("files/" + picture);
    }

    /**
     * Existing local file paths are returned unchanged. Everything else, including an empty name,
     * goes through getPictureUrl.
     */
    public static String resolvePictureUrl(String registerPicture, Context context){
        String  resolvedPictureUrl = "";

        if(isExistingFile(registerPicture)){
            resolvedPictureUrl = registerPicture;
        }else{
            resolvedPictureUrl = getPictureUrl(registerPicture);
        }

        return resolvedPictureUrl;
    }

    /**
     * Strips whitespace and a fixed set of symbols from the URL, then reads the extension. If that
     * fails, it retries with question marks removed. The lookup is lower-cased, so "photo.JPG"
     * resolves to "image/jpeg". Unknown extensions give null.
     */
    public static String getMimeTypeFromUrl(String url) {
        url = url.replaceAll("[\\s\\[\\]^,'*:!><~@#$%+=|\"()]+", "");
        String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);

        if (fileExt.isEmpty()) {
            fileExt = MimeTypeMap.getFileExtensionFromUrl(url.replaceAll("\\?+", ""));
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase());

        return mimeType;
    }

    /**
     * Picks the framework alert theme that matches the app's effective dark or light mode.
     */
    public static int getDialogTheme(Activity activity){
        boolean isDarkModeOn = (getThemeMode(activity) == Configuration.UI_MODE_NIGHT_YES);
        int theme  = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        if (isDarkModeOn) {
            theme  = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        }

        return theme;
    }

    /**
     * Returns a Configuration.UI_MODE_NIGHT_* value. The system default follows the current
     * configuration's night bits, "light" gives NO, and any other stored value is treated as dark.
     */
    public static int getThemeMode(Context context){
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String prefTheme = prefs.getString(context.getString(R.string.prefTheme), context.getString(R.string.systemDefaultPref));


        if(prefTheme.equals(context.getString(R.string.systemDefaultPref))){
            return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        }else{
            if(prefTheme.equals(context.getString(R.string.lightPref))){
                return Configuration.UI_MODE_NIGHT_NO;
            }else{
                return Configuration.UI_MODE_NIGHT_YES;
            }
        }
    }

    /**
     * Unlike getThemeMode, a stored value that matches none of the three known preferences leaves
     * the current default night mode untouched.
     */
    public static void applyNightMode(Context context){
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String prefTheme = prefs.getString(context.getString(R.string.prefTheme), context.getString(R.string.systemDefaultPref));

        int mode;
        if(prefTheme.equals(context.getString(R.string.systemDefaultPref))){
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }else if(prefTheme.equals(context.getString(R.string.lightPref))){
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        }else if(prefTheme.equals(context.getString(R.string.darkPref))){
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        }else{
            return;
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static String truncateTextPreview(String messageText, int maxChars){
        // The regex removes a leading block that starts with "::" and runs up to the last "::"
        // followed by two line breaks. Line breaks then become spaces and carriage returns are
        // dropped.
        String trimmedTxt = messageText.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", "").replace("\n"," ").replace("\r", "");

        int safeMaxChars = maxChars;
        // If the character at the cut point is a low surrogate, cutting there would split a
        // surrogate pair, so one fewer character is kept. For example, with maxChars 10 and a pair
        // at positions 9 and 10, substring(0, 9) is used.
        if(trimmedTxt.length() > maxChars
                && Character.isLowSurrogate(trimmedTxt.charAt(maxChars)) && maxChars > 0){
            safeMaxChars = maxChars - 1;
        }
        trimmedTxt = (trimmedTxt.length() > maxChars ? trimmedTxt.substring(0, safeMaxChars)+"..." : trimmedTxt);
        return trimmedTxt;
    }

    /**
     * Sends a local broadcast, "updateChatsList", to receivers in this app telling them to refresh
     * the given chat.
     */
    public static void broadcastChatsUpdate(String idChat, boolean wasUpdatedLastMsg, boolean wasRemovedContact, Context context){
        Intent intent = new Intent("updateChatsList");
        intent.putExtra("idChatFromNoti", idChat);
        intent.putExtra("wasUpdatedLastMsg", wasUpdatedLastMsg);
        intent.putExtra("wasRemovedContact", wasRemovedContact);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same broadcast as broadcastChatsUpdate, with two extra extras for a like or dislike.
     */
    public static void broadcastChatsUpdateWithVotes(String idChat, boolean wasUpdatedLastMsg, boolean wasRemovedContact,
                                                     boolean wasLiked, boolean wasDisliked, Context context){
        Intent intent = new Intent("updateChatsList");
        intent.putExtra("idChatFromNoti", idChat);
        intent.putExtra("wasUpdatedLastMsg", wasUpdatedLastMsg);
        intent.putExtra("wasLiked", wasLiked);
        intent.putExtra("wasDisliked", wasDisliked);
        intent.putExtra("wasRemovedContact", wasRemovedContact);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Dark mode uses the dark chat drawable. Light mode uses the "themeChat" index, and undefined
     * modes keep layer_list_chat_in_5.
     */
    public static int getChatBackgroundDrawable(Activity activity){
        int themeMode = getThemeMode(activity);
        boolean isDarkModeOn = (themeMode == Configuration.UI_MODE_NIGHT_YES);
        int resIdChat = R.drawable.layer_list_chat_in_5;
        if(isDarkModeOn){
            resIdChat = R.drawable.layer_list_chat_in_dark;
        }else if(themeMode == Configuration.UI_MODE_NIGHT_NO){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            int backgroundChatPref = prefs.getInt("themeChat", 5);
            // Each stored index n from 0 to 7 ends on drawable n+1, with index 4 reaching
            // layer_list_chat_in_5 through the default. The default index 5 therefore gives
            // layer_list_chat_in_6.
            switch (backgroundChatPref) {
                case 0:
                    resIdChat = R.drawable.layer_list_chat_in_1;
                    break;
                case 1:
                    resIdChat = R.drawable.layer_list_chat_in_2;
                    break;
                case 2:
                    resIdChat = R.drawable.layer_list_chat_in_3;
                    break;
                case 3:
                    resIdChat = R.drawable.layer_list_chat_in_4;
                    break;
                case 5:
                    resIdChat = R.drawable.layer_list_chat_in_6;
                    break;
                case 6:
                    resIdChat = R.drawable.layer_list_chat_in_7;
                    break;
                case 7:
                    resIdChat = R.drawable.layer_list_chat_in_8;
                    break;
                default:
                    resIdChat = R.drawable.layer_list_chat_in_5;
                    break;
            }
        }

        return resIdChat;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conManager.getActiveNetworkInfo();

        // A network that is still connecting also counts as connected.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The literal "Unknown" country sends the user to EditProfileActivity with "incompleteCountry"
     * and finishes the current activity.
     */
    public static void checkIncompleteCountry(String country, Activity activity){
        if(country.equals("Unknown")){
            Intent intent = new Intent(activity, EditProfileActivity.class);
            intent.putExtra("incompleteCountry", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * An empty value opens EditProfileActivity with "alertIncomplete" and finishes the current
     * activity.
     */
    public static void checkIncompleteProfile(String value, Activity activity){
        if(value.equals("")){
            Intent intent = new Intent(activity, EditProfileActivity.class);
            intent.putExtra("alertIncomplete", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * The stored value is an expiry time in milliseconds. The default 0 means a missing value
     * always counts as expired.
     */
    public static boolean isDislikeExpired(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("prefExpirationDislike", Context.MODE_PRIVATE);
        Long val = prefs.getLong("prefExpirationDislike", 0);
        return System.currentTimeMillis() > val;
    }

    /**
     * A null context counts as not alive, and an Activity counts only while it is neither
     * destroyed nor finishing. Any other context type is treated as alive.
     */
    public static boolean isContextAlive(Context context){
        if(context == null){
            return false;
        }else if((context instanceof Activity)){
            Activity activity = ((Activity) context);
            return !activity.isDestroyed() && !activity.isFinishing();
        }else{
            return true;
        }
    }

    /**
     * Resets the "first_config_filters" flag locally and then asks the server, through ApiClient,
     * to delete the account of the stored username.
     */
    public static void deleteAccount(Activity activity){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("first_config_filters", false);
        editor.apply();
        String username = prefs.getString("usernameUser", "");
        Map params = new HashMap();
        params.put("username", username);
        ApiClient.sendRequest(activity, params, "delete_account");
    }

    public static void logout(Activity activity){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isLogged", false);
        // commit writes the logged-out flag synchronously, so it is stored before MainActivity
        // starts in the new task.
        editor.commit();

        Intent i = new Intent(activity.getApplicationContext(), MainActivity.class);
        // NEW_TASK combined with CLEAR_TASK removes every activity of the current task, so the
        // user cannot go back to the logged-in screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        clearUserPreferences(activity);
        activity.finish();
    }

    public static void setChatSubscribed(Context context, boolean isSubscribed){
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSuscribedChat", isSubscribed);
        editor.apply();
    }

    /**
     * Resets the stored profile fields to blanks. Country and city become the localized unknown
     * label, counters become 0, and the device's current time zone id is saved.
     */
    public static void clearUserPreferences(Activity activity){
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("localTimeZone", getLocalTimeZoneId());
        editor.putString("nameUser", "");
        editor.putString("statusUser", "");
        editor.putString("countryUser", activity.getString(R.string.unknown));
        editor.putString("cityUser", activity.getString(R.string.unknown));
        editor.putString("genderUser", "");
        editor.putString("emailUser", "");
        editor.putString("videoUser", "");
        editor.putString("pictureUser", getPictureUrl(""));
        editor.putString("birthdayUser", "");
        editor.putString("tCommentsUser", "");
        editor.putInt("likesUser", 0);
        editor.putInt("dislikesUser", 0);
        editor.apply();
    }

    /**
     * Stores the account the server sent (the get_info_account reply) where the profile screens
     * read it. Name, status, country and city come in Base64, the birthdate as "yyyy/M/d" and the
     * topics as a JSON array text of {"name": Base64}.
     */
    public static void storeAccountInfo(Context context, JSONObject info) throws JSONException {
        // All values are staged on one editor and applied together. A missing key throws
        // JSONException before apply, leaving the stored profile unchanged.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("likesUser", info.getInt("numLikes"));
        editor.putInt("dislikesUser", info.getInt("numDislikes"));
        editor.putString("tCommentsUser", String.valueOf(info.getInt("totalComments")));
        editor.putString("nameUser", decodeBase64(info.getString("name")));
        editor.putString("birthdayUser", info.getString("birthdate"));
        editor.putString("genderUser", info.getString("gender"));
        editor.putString("countryUser", decodeBase64(info.getString("country")));
        editor.putString("cityUser", decodeBase64(info.getString("city")));
        editor.putString("statusUser", decodeBase64(info.getString("status")));
        // "topics" is itself JSON text. The names are Base64-decoded and kept in a TreeSet, so
        // they are stored sorted and without duplicates.
        editor.putStringSet("topicsUser", new TreeSet<String>(decodeBase64List(getStringList(new JSONArray(info.getString("topics")), "name"))));
        editor.putString("pictureUser", info.getString("picture"));
        editor.apply();
    }

    public static ArrayList iteratorToList(Iterator it){
        ArrayList arrayList = new ArrayList();
        while(it.hasNext()){
            arrayList.add(it.next());
        }
        return arrayList;
    }

    /**
     * Code points above U+FFFF become a two-char surrogate pair. An invalid code point throws
     * IllegalArgumentException.
     */
    public static String codePointToString(int codePoint){
        return new String(Character.toChars(codePoint));
    }

    public static float dpToPx(float dp, Context context){
        // densityDpi divided by the 160 dpi baseline gives the scale. For example, 10 dp on a 480
        // dpi screen is 30 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static String normalizeUnknown(String country, Context context){
        // Either literal spelling of unknown is stored as "Unknown". Other values pass through
        // unchanged.
        return country.equals("Unknown") || country.equals("Desconocido") ? "Unknown" : country;
    }

    public static String localizeUnknown(String country, Context context){
        // Opposite of normalizeUnknown: either spelling is shown as the localized unknown string.
        return country.equals("Unknown") || country.equals("Desconocido") ? context.getString(R.string.unknown) : country;
    }

    public static String getLocalTimeZoneId(){
        return TimeZone.getDefault().getID ();
    }

    /**
     * An empty id gives an empty string. TimeZone.getTimeZone falls back to GMT for unrecognised
     * ids, so a mistyped id formats GMT time.
     */
    public static String currentTimeInZoneFormatted(String timeZoneId, String format){
        if(timeZoneId.isEmpty()){
            return "";
        }

        DateFormat df = new SimpleDateFormat(format);
        df.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return df.format(new Date());
    }

    /**
     * Same as currentTimeInZoneFormatted with the fixed 12-hour pattern "h:mm a".
     */
    public static String currentTimeInZone(String timeZoneId){
        if(timeZoneId.isEmpty()){
            return "";
        }

        DateFormat df = new SimpleDateFormat("h:mm a");
        df.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return df.format(new Date());
    }

    /**
     * Turns a UTC "yyyy-MM-dd HH:mm:ss" text into relative wording, measured in milliseconds since
     * that time.
     */
    public static String formatRelativeTime(String messageDate, Context context){
        if(messageDate.isEmpty()){
            return "";
        }

        Date date = parseUtcDate(messageDate);
        long diff = date.getTime();
        //values below 10^12 are taken as seconds and converted to milliseconds
        if(diff < 1000000000000L ){
            diff = diff * 1000;
        }

        long now = System.currentTimeMillis();

        //future or non-positive times count as the current time
        if(diff > now || diff <= 0){
            diff = now;
        }

        String
        online       = context.getResources().getString(R.string.online),
        yesterday    = context.getResources().getString(R.string.yesterday),
        minutesAgo   = context.getResources().getString(R.string.minutesAgo),
        minuteAgo    = context.getResources().getString(R.string.minuteAgo),
        hourAgo      = context.getResources().getString(R.string.hourAgo),
        hoursAgo     = context.getResources().getString(R.string.hoursAgo),
        daysAgo      = context.getResources().getString(R.string.daysAgo),
        sinceAgo     = context.getResources().getString(R.string.sinceAgo);

        // Buckets: under 1 min shows online, under 2 min one minute, under 50 min the whole
        // minutes, under 2 h one hour, under 24 h the whole hours, under 48 h yesterday, and
        // otherwise whole days. For example, 5,400,000 ms (90 min) falls in the one-hour bucket.
        diff = now - diff;
        if(diff < 60000){
            return online;
        }else if(diff < 120000){
            return minuteAgo;
        }else if(diff < 3000000){
            return sinceAgo + " " + (diff / 60000) + " " + minutesAgo;
        }else if(diff < 7200000){
            return sinceAgo + " 1 " + hourAgo;
        }else if(diff < 86400000){
            return sinceAgo + " " + (diff / 3600000) + " " + hoursAgo;
        }else if(diff < 172800000){
            return yesterday;
        }else{
            return sinceAgo + " " + (diff / 86400000) + " " + daysAgo;
        }
    }

    /**
     * Parses the pattern "yyyy-MM-dd HH:mm:ss" as UTC. Text that does not parse returns null.
     */
    public static Date parseUtcDate(String date){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateUTC = null;
        try {
            dateUTC = df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateUTC;
    }

    /**
     * Maps the age from calculateAge to a preset age range. An unparseable birthday gives age 0
     * and so the youngest range, 14 to 20.
     */
    public static int[] getAgeRange(String birthdayUser) {
        int[] ages;
        int age = Integer.parseInt(calculateAge(birthdayUser));
        if(age < 18){
            ages = new int[]{14,20};
        }else if(age < 25){
            ages = new int[]{18,30};
        }else if(age < 30){
            ages = new int[]{25,40};
        }else{
            ages = new int[]{30,90};
        }

        return ages;
    }

    /**
     * Removes the same leading "::" block as truncateTextPreview but keeps line breaks. It cuts at
     * exactly maxChars, with no surrogate check, before adding "...".
     */
    public static String truncateCleanText(String messageText, int maxChars){
        String trimmedTxt = messageText.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", "");
        trimmedTxt = normalizeWhitespace(trimmedTxt);
        trimmedTxt = (trimmedTxt.length() > maxChars ? trimmedTxt.substring(0, maxChars)+"..." : trimmedTxt);

        return trimmedTxt;
    }

    public static String normalizeWhitespace(String text) {
        // Two line breaks followed by at least one whitespace character collapse to a single line
        // break. For example, "a\n\n\n\nb" becomes "a\nb", while "a\n\nb" stays unchanged. Runs of
        // spaces then become one space.
        text = text.replaceAll("\\n\\n(\\s+)", "\n");
        text = text.replaceAll(" +", " ");

        return text;
    }

    /**
     * Sends the vote through ApiClient as "update_vote". isPositiveVote is passed on as the given
     * string.
     */
    public static void sendVote(String isPositiveVote, String fromUsername, Context context, String toUsername){
        Map params = new HashMap();
        params.put("to_username", toUsername);
        params.put("from_username", fromUsername);
        params.put("is_positive_vote", isPositiveVote);
        ApiClient.sendRequest(context, params, "update_vote");
    }

    /**
     * Builds an 80 dp square dialog with a transparent window holding the progress layout. The
     * caller shows and dismisses it.
     */
    public static Dialog createProgressDialog(Context context){
        final Dialog progressDialog = new Dialog(context);
        if(progressDialog.getWindow() != null) {
            int wh = (int) (80 * context.getResources().getDisplayMetrics().density);
            progressDialog.getWindow().setLayout(wh, wh);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.setContentView(R.layout.progressdialog);

        return progressDialog;
    }

    /**
     * The message is Base64-encoded before it is sent with the "notifyToAdmin" request.
     */
    public static void notifyAdmin(Context context, String msg){
        Map params = new HashMap();
        params.put("msg", AppUtils.encodeBase64(msg));
        ApiClient.sendRequest(context, params, "notifyToAdmin");
    }

    /**
     * Each call inserts the recommendation drawable into the shared image store as a new entry. It
     * then opens a chooser to send that image together with the recommendation text.
     */
    public static void shareRecommendation(Activity activity) {
        Resources resources = activity.getResources();
        Bitmap bm = BitmapFactory.decodeResource(resources, R.drawable.recommendation);
        String path = MediaStore.Images.Media.insertImage(activity.getApplicationContext().getContentResolver(), bm, "Title", null);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.recommendation));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Builds a new S3 client on each call, for the fixed US_WEST_2 region, with the application's
     * credentials and client configuration.
     */
    public static AmazonS3 createS3Client(){
        return new AmazonS3Client(MainApplication.getInstance().getCredentialsProvider(),
                                  Region.getRegion(Regions.US_WEST_2),
                                  MainApplication.getInstance().getClientConfiguration());
    }

    /**
     * Expects at least three slash-separated segments. Only the third is URL-encoded (a space
     * becomes "+"), and any further segments are dropped. Fewer than three segments throws
     * ArrayIndexOutOfBoundsException, which is not caught. For example, "files/abc/my pic.jpg"
     * gives ".../files/abc/my+pic.jpg".
     */
    public static String buildS3Url(String key){
        String urlWithoutFileName = key;
        String finalUrl = "";
        String[] arr = key.split("/");
        try {
            String fileName = URLEncoder.encode(arr[2], "UTF-8");
            urlWithoutFileName = arr[0] + "/" + arr[1] + "/" + fileName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The resource storageEndpoint, when not empty, replaces the fixed host.
        String endpointSetting = MainApplication.getInstance().getString(R.string.storageEndpoint);
        finalUrl = (endpointSetting.isEmpty() ? "https://storage.example" : endpointSetting) + "/" + urlWithoutFileName;

        return finalUrl;
    }

    /**
     * Returns true only for a path to an existing regular file. Otherwise it opens the
     * incompatible-file alert and returns false. Any exception also returns false, without the
     * alert.
     */
    public static boolean validateFileOrAlert(Context context, String fileName){
        try {
            if (fileName == null || fileName.isEmpty() || !isExistingFile(fileName)) {
                Intent intent = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", context.getString(R.string.incompatibleFileTitle));
                intent.putExtra("message", context.getString(R.string.incompatibleFile));
                context.startActivity(intent);
                return false;
            }
        }catch(Exception e){ return false; }

        return true;
    }

    public static boolean isExistingFile(String path){
        File file = new File(path);
        // Only regular files count, so directories and missing paths both return false.
        return file.isFile();
    }

    public static File createTempImageFile(Context context){
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File photoFile = null;
        try {
            // The timestamp is the file-name prefix, and createTempFile adds a unique suffix, so
            // two calls in the same second still get distinct files.
            photoFile = File.createTempFile(timeStamp,  ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) );

        } catch (IOException e1) {
            return null;
        }
        photoFile.deleteOnExit();
        return photoFile;
    }

    public static File createTempVideoFile(Context context){
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File videoFile = null;
        try {
            // Video files go in the same pictures directory as images. Unlike createTempImageFile,
            // the file is not marked for delete on exit.
            videoFile = File.createTempFile(timeStamp,  ".mp4", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e1) {
            return null;
        }
        return videoFile;
    }

    /**
     * Returns the duration metadata in milliseconds. Missing metadata makes Integer.parseInt throw
     * NumberFormatException. release is wrapped because it declares IOException on newer SDK
     * levels.
     */
    public static int getMediaDuration(String mediaFile){
        MediaMetadataRetriever meta = new MediaMetadataRetriever();
        meta.setDataSource(mediaFile);
        String time = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            meta.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Integer.parseInt(time);
    }

    // The contact picture of the chat's custom action bar (R.layout.chat_actionbar).
    public static ImageView getActionBarImage(Activity activity){
        return activity.findViewById(R.id.imgContact);
    }

}
