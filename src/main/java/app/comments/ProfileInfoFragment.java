/*
 * Shows one user's profile details in a scrolling view and plays that user's profile video on a
 * surface. onCreateView inflates the layout, reads the "isAccountProfile" argument and calls
 * loadProfile. loadProfile fills the shared fields either from default SharedPreferences (the
 * account's own profile) or from the JSON string argument "data", writes them into text views, and
 * then builds the topic list through setupInterests. The video half runs on surface callbacks:
 * surfaceCreated builds and prepares a MediaPlayer from the videoPath that loadProfile set, the
 * MediaControlView callbacks drive that player, and surfaceDestroyed releases it.
 */
package app.comments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.vanniktech.emoji.EmojiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.MentionLinkifier;
import app.chat.media.MediaControlView;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.profile.ProfileDetailActivity;

public class ProfileInfoFragment extends androidx.fragment.app.Fragment implements
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaControlView.Callbacks {


    private NestedScrollView scrollView;
    /**
     * Keys used when reading the friend's JSON; loadProfile also reads other keys written inline
     * as literals.
     */
    private String status,countryKey="coutry",ageKey="age", pictureKey="picture",videoKey="video", statusKey="status",
            nameKey="NAME", genderKey="gender", dislikesKey="dislikes",
            likesKey="likes", tcommentsKey="tcomments";
    /**
     * Empty defaults let the text assembly at the end of loadProfile run even when a branch stops
     * early, so missing parts appear as blanks.
     */
    private String videoPath, country = "", city = "", gender = "", age = "", username = "", name = "", picture;
    /**
     * Reputation is likes minus dislikes; a difference of 2 or more, or -2 or less, shows an extra
     * note.
     */
    private int likes,dislikes;
    private MediaPlayer mediaPlayer;
    private TextView whatIsThisView;
    /**
     * A TreeSet keeps topics sorted and free of duplicates; setupInterests copies it into a list
     * for the adapter.
     */
    private TreeSet topics = new TreeSet();
    private boolean isAccountProfile;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        scrollView = (NestedScrollView) inflater.inflate(R.layout.fragment_profile_info,container,false);
        // getArguments() must be non-null here; a missing key reads as false, which selects the
        // friend branch.
        isAccountProfile = getArguments().getBoolean("isAccountProfile");
        loadProfile();
        return scrollView;
    }

    private void setupInterests() {
        // With no topics the whole interests section is hidden instead of showing an empty list.
        if(topics.size() == 0) {
            LinearLayout el = scrollView.findViewById(R.id.contentInterests);
            el.setVisibility(View.GONE);
        } else {
            RecyclerView rv = scrollView.findViewById(R.id.rvTopics);
            // Turning off nested scrolling lets the list scroll together with the outer
            // NestedScrollView.
            rv.setNestedScrollingEnabled(false);
            ArrayList topicsArray = new ArrayList();
            topicsArray.addAll(topics);
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
            // Flexbox lays the topic labels out in wrapping rows, centred on each row.
            layoutManager.setFlexDirection(FlexDirection.ROW);
            layoutManager.setJustifyContent(JustifyContent.CENTER);
            layoutManager.setAlignItems(AlignItems.CENTER);
            rv.setLayoutManager(layoutManager);
            // The cast requires the host activity to be a ProfileDetailActivity, or it throws
            // ClassCastException.
            rv.setAdapter(new TopicsAdapter((ProfileDetailActivity) getActivity(), topicsArray));
            rv.setFocusable(true);
        }
    }

    private void loadProfile() {
        // Stays empty if neither branch reaches the time-zone step, leaving the local time blank.
        String localTime = "";
        JSONObject fields = null;
        try {
            // On a parse failure, fields stays null and the profile keeps its empty defaults.
            fields = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        TextView goodReputationText = scrollView.findViewById(R.id.goodReputation);
        // The friend branch fetches this same beCareful view again, so both branches write to one
        // warning view with different strings.
        TextView warningText = scrollView.findViewById(R.id.beCareful);
        if(isAccountProfile){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            username = sp.getString("usernameUser","");
            videoPath = sp.getString("videoUser","");
            picture = AppUtils.resolvePictureUrl(sp.getString("pictureUser",""),getActivity());
            // Copying into a new TreeSet sorts the topics and avoids changing the set that
            // SharedPreferences returns.
            topics = new TreeSet<String>(sp.getStringSet("topicsUser",new TreeSet<String>()));
            country = AppUtils.localizeUnknown(sp.getString("countryUser",getString(R.string.unknown)),getContext());
            city = AppUtils.localizeUnknown(sp.getString("cityUser",getString(R.string.unknown)),getContext());
            status = sp.getString("statusUser", "");
            name = sp.getString("nameUser","");
            gender = sp.getString("genderUser","");
            age = AppUtils.calculateAge(sp.getString("birthdayUser",""));
            likes = sp.getInt("likesUser", 0);
            dislikes = sp.getInt("dislikesUser", 0);
            localTime = AppUtils.currentTimeInZone(sp.getString("localTimeZone", ""));
            // Example: 1 like and 3 dislikes gives -2 and shows the warning; any difference from
            // -1 to 1 shows neither note.
            if(likes - dislikes <= -2) {
                warningText.setText(getString(R.string.selfCare));
                warningText.setVisibility(View.VISIBLE);
            }
            if(likes - dislikes >= 2) {
                goodReputationText.setText(getString(R.string.selfGoodReputation));
                goodReputationText.setVisibility(View.VISIBLE);
            }
        }else{
            // The whole friend branch shares one try: if fields is null or a key is missing, the
            // exception skips the remaining steps, so values read before it stay and later ones
            // keep their defaults.
            try {
                AppUtils.cancelNotification(getActivity(),fields.getInt("idFriend"));
                TextView beCarefulText = scrollView.findViewById(R.id.beCareful);
                whatIsThisView =  scrollView.findViewById(R.id.whatIsThis);
                videoPath = fields.getString(videoKey);
                // A non-empty name gets a "files/" prefix, so "clip.mp4" becomes "files/clip.mp4";
                // an empty value stays empty, so no path is built.
                videoPath = videoPath.isEmpty() ? "" : "files/" + videoPath;
                picture = fields.getString(pictureKey);
                // "topics" holds a JSON array as a string; the "name" of each element is
                // collected, then passed through decodeBase64List.
                JSONArray jsonTopics = new JSONArray(fields.getString("topics"));
                List out = AppUtils.getStringList(jsonTopics,"name");
                topics = new TreeSet(AppUtils.decodeBase64List(out));
                country = AppUtils.localizeUnknown(AppUtils.decodeBase64(fields.getString("country")),getContext());
                city = AppUtils.localizeUnknown(AppUtils.decodeBase64(fields.getString("city")),getContext());
                gender = fields.getString(genderKey);
                age = AppUtils.calculateAge(fields.getString("birthdate"));
                username = fields.getString("username");
                name = AppUtils.decodeBase64(fields.getString("name"));
                status = AppUtils.decodeBase64(fields.getString(statusKey));
                dislikes = fields.getInt("numDislikes");
                likes = fields.getInt("numLikes");
                String zoneId = fields.getString("idTimeZone");
                // The zone id is decoded before the current time in that zone is formatted.
                localTime = AppUtils.currentTimeInZone(AppUtils.decodeBase64(zoneId));
                // The help link opens an Alert explaining bad reputation; it only becomes visible
                // in the -2 or less case below.
                whatIsThisView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("title", getString(R.string.whatIsThis));
                        intent.putExtra("message", getString(R.string.badReputation));
                        startActivity(intent);
                    }
                });
                if(likes - dislikes <= -2) {
                    beCarefulText.setText(getString(R.string.beCareful));
                    beCarefulText.setVisibility(View.VISIBLE);
                    whatIsThisView.setVisibility(View.VISIBLE);
                }
                if(likes - dislikes >= 2) {
                    goodReputationText.setText(getString(R.string.goodReputation));
                    goodReputationText.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Appends ", " so the sentence reads "city, country", e.g. "Lyon" and "France" give "Lyon,
        // France"; a city equal to the localized unknown string is dropped.
        city = city.equals(getString(R.string.unknown)) ? "" : city+", ";
        TextView reputation = scrollView.findViewById(R.id.reputation);
        TextView generalInfo = scrollView.findViewById(R.id.ageAndLocation);
        TextView tvgender = scrollView.findViewById(R.id.genre);
        TextView tvname = scrollView.findViewById(R.id.username);
        TextView tvLocalTime = scrollView.findViewById(R.id.localTime);
        EmojiTextView tvstatus = scrollView.findViewById(R.id.status);

        // Any value other than "male", including an empty one, shows the female text.
        String genderText = gender.equals("male") ? getString(R.string.male) : getString(R.string.female);
        genderText = genderText.toLowerCase();
        String ageText = getString(R.string.iAm)+ " " + age + " " + getString(R.string.yearsOld);

        String usernameText = getString(R.string.username)+":\n@"+username;
        String text = ageText+" "+getString(R.string.and)+" "+getString(R.string.iAmFrom) + " " +
                city+country;

        generalInfo.setText(text);
        tvgender.setText(genderText);
        tvname.setText(usernameText);
        // The difference fills the format argument of the reputation string, e.g. 5 likes and 2
        // dislikes pass 3.
        reputation.setText(getString(R.string.reputation,likes-dislikes));
        tvLocalTime.setText(getString(R.string.localTime, localTime));
        // The "admin" account shows a fixed status in the secondary color instead of its own
        // status.
        if(username.equals("admin")) {
            tvstatus.setText(getString(R.string.statusAdmin));
            tvstatus.setTextColor(getResources().getColor(R.color.secondary,getActivity().getTheme()));
        } else tvstatus.setText(status);
        // Tapping a mention in the status copies the username to the clipboard
        MentionLinkifier mentionLinks = new MentionLinkifier();
        // The pattern matches an @ at the start or after whitespace, followed by a run of
        // non-whitespace characters.
        mentionLinks.addMentionLinks(Pattern.compile("(?:^|\\s+)@(\\S+)"), ContextCompat.getColor(getActivity(), R.color.linkColorChat), new MentionLinkifier.OnMentionClickListener() {
            @Override
            public void onMentionClick(String mention) {
                // trim removes any whitespace the match carried, and substring(1) drops the @, so
                // " @user1" is copied as "user1".
                String str = mention.trim().substring(1);
                ClipData clip = ClipData.newPlainText("msg",str);
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getContext(),getString(R.string.usernameCopied),Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        }).into(tvstatus);

        // A missing key, or data that did not parse, counts as not a friend.
        boolean isAFriend = fields != null && fields.optBoolean("isAFriend", false);
        if(isAFriend){
            EmojiTextView youAreFriend = scrollView.findViewById(R.id.youAreFriend);
            youAreFriend.setVisibility(View.VISIBLE);
            youAreFriend.setText(getActivity().getString(R.string.youAreFriend,AppUtils.codePointToString(0x2b50),name));
        }
        // Runs last because both branches above may replace topics.
        setupInterests();
    }

    /**
     * Builds a new player on each call; if setting the data source fails, the error is only
     * printed, and the later prepareAsync in surfaceCreated throws IllegalStateException, which is
     * caught there.
     */
    public void setUpMediaPlayer( ){
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getActivity(), Uri.parse(videoPath));
            mediaPlayer.setOnPreparedListener(this);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    private MediaControlView mediaControlView;

    @Override
    public void pause() {mediaPlayer.pause(); }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public void seekTo(int i) { mediaPlayer.seekTo(i); }

    /**
     * Playback only begins here, because onPrepared does nothing; the controls are shown as
     * playback starts.
     */
    @Override
    public void start() {
            mediaPlayer.start();
            mediaControlView.showControls();
    }

    @Override
    public void openVideoViewer( ) {
        Intent intent = new Intent(getActivity(), ChatMediaViewer.class);
        ArrayList<String> al = new ArrayList<String>();
        al.add(videoPath);
        intent.putStringArrayListExtra("array", al);
        intent.putExtra("url", videoPath);
        intent.putExtra("isProfileVideo", true);
        startActivity(intent);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            setUpMediaPlayer();
            // The display must be attached before prepareAsync; preparation finishes later, on the
            // player's own schedule.
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceCreated makes a new player for the next surface.
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) { }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            // Releases the player on the home action and returns true to mark the event handled.
            if(mediaPlayer != null)mediaPlayer.release();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns 0 when the player is missing or in a state where the call throws.
     */
    @Override public int getCurrentPosition() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e){
            return 0;
        }
    }
    /**
     * Same fallback as getCurrentPosition: 0 if the player cannot answer.
     */
    @Override public int getDuration() {
        try {
            return mediaPlayer.getDuration();
        } catch (Exception e){
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            // Reports false instead of throwing when the player is missing or released.
            return mediaPlayer.isPlaying();
        } catch (Exception e){
            return false;
        }
    }

    /**
     * No buffering information is tracked, so 0 is always reported.
     */
    @Override public int getBufferPercentage() { return 0; }
    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return true; }
    @Override public boolean canSeekForward() { return true; }
    @Override public boolean isFullScreen() { return false; }
    @Override public void onSaveInstanceState(Bundle outState) {super.onSaveInstanceState(outState);}

}
