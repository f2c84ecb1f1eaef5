/*
 * Shows one user's profile in a collapsing header with two tabs, info and comments; the profile is
 * either the logged-in account's own or another user's. onCreate reads the intent extras and an
 * optional JSON "data" string, and decides whether the profile is the account's own. Then
 * populateProfile fills the header, sets the state fields and picks which relationship buttons to
 * show, while the pager adapter hands the same JSON to both tab fragments. Long presses on those
 * buttons send requests through ApiClient and set fields such as hasInvited and unBlocked, which
 * sendProfileResult broadcasts when finishToMain leaves the screen. A local "closeActivity"
 * broadcast finishes the screen, and an interstitial ad is loaded on create and shown on leaving
 * if one has arrived.
 */
package beltavel.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.takusemba.spotlight.OnSpotlightListener;
import com.takusemba.spotlight.Spotlight;
import com.takusemba.spotlight.Target;
import com.takusemba.spotlight.shape.Circle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;

import app.comments.CommentsFragment;
import app.comments.ProfileInfoFragment;
import app.xmpp.ApiClient;
import app.xmpp.XmppConnectionManager;
import app.util.AppUtils;
import config.AdsConfig;

public class ProfileDetailActivity extends AppCompatActivity {

    private String picture;
    private String username,name;
    /**
     * Flags read from the profile JSON in populateProfile; the relationship and visibility ones
     * use optBoolean, so a missing key leaves them false.
     */
    private boolean liked,disliked,isBlocked,hasBlockedYou,canVote,isInvisible,hasRelationship;
    /**
     * Set first from the intent extra, then overwritten in onCreate when a "data" extra is present
     * by comparing its username with the logged one; it also gates the options menu and the
     * notification cancel on the comments tab.
     */
    public boolean isAccountProfile;
    /**
     * posList stays -1 unless the JSON of another user's profile carries one, and
     * sendProfileResult passes it back to listeners.
     */
    private int numLikes,numDislikes,posList=-1;
    private String loggedUsername;private ProfileDetailPagerAdapter pagerAdapter;
    private ProfileInfoFragment infoFragment;private CommentsFragment commentsFragment;
    public TabLayout tabLayout;
    private SharedPreferences preferences;private InterstitialAd interstitialAd;
    /**
     * Index of the page in front: seeded from the mCurPosition extra before the pager exists, then
     * kept current by the adapter's setPrimaryItem.
     */
    private int currentPosition;
    /**
     * Both start false for each screen and are reported by sendProfileResult; hasInvited may also
     * be set from the JSON in populateProfile.
     */
    boolean hasInvited=false,unBlocked=false;
    /**
     * Shared by both buttons of the ban confirmation in banUser; only the positive answer acts,
     * any other button does nothing.
     */
    DialogInterface.OnClickListener banListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    banAccount();
                    break;
            }
        }
    };
    /**
     * Same pattern as banListener: only a positive answer leads to sendInvite.
     */
    DialogInterface.OnClickListener inviteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    sendInvite();
                    break;
            }
        }
    };
    /**
     * Answers the pending request from this profile's user, true on accept and false on block,
     * from the two long-press handlers in onCreate; username must already be set by
     * populateProfile.
     */
    private void setRequestAccepted(final Boolean accepted) {
        final Map params = new HashMap();
        params.put("to_username", username);
        params.put("from_username", loggedUsername);
        params.put("accepted",accepted);
        ApiClient.request(this,params,"update_list_requests");
    }
    /**
     * Sends only the viewed username to the ban_account endpoint; reached after a positive answer
     * in the banUser dialog.
     */
    private void banAccount() {
        final Map params = new HashMap();

        params.put("username", username);
        ApiClient.request(this,params,"ban_account");
    }
    /**
     * Own profile: name, gender, vote counts and picture come from SharedPreferences, and the JSON
     * feeds only the four optBoolean flags. Other profile: fields come from the JSON through
     * getString, getBoolean and getInt, so a missing key throws JSONException and the rest of the
     * setup, title included, is skipped.
     */
    private void populateProfile(JSONObject data) {
        try {
            CollapsingToolbarLayout collapsingToolbarLayout =findViewById(R.id.collapsing_toolbar);
            FloatingActionButton btnEdit=findViewById(R.id.btnEdit);

            hasRelationship=data.optBoolean("hasRelationship",false);
            isInvisible=data.optBoolean("isInvisible",false);
            isBlocked=data.optBoolean("isBlocked",false);
            hasBlockedYou=data.optBoolean("hasBlockedYou",false);
            ImageView backDrop=findViewById(R.id.backdrop);
            String appBarTitle="";
            String gender="";
            if (isAccountProfile){
                username=preferences.getString("usernameUser","");
                name=preferences.getString("nameUser","");
                gender=preferences.getString("genderUser","male");
                numLikes=preferences.getInt("likesUser",0);
                numDislikes=preferences.getInt("dislikesUser",0);
                String pictureUser=preferences.getString("pictureUser","");
                appBarTitle=name;
                // The picture loader gets the net vote count, e.g. 12 likes and 5 dislikes give 7,
                // plus the stored gender, which defaults to "male".
                AppUtils.loadPictureInto(pictureUser,ProfileDetailActivity.this,backDrop,numLikes-numDislikes,gender);
                // The edit-button tutorial runs once: the flag is written right after showTutorial
                // posts its work, so later visits skip it.
                if (!preferences.getBoolean("isDoneTutoProfile",false)){
                    showTutorial();
                    SharedPreferences.Editor editor=preferences.edit();
                    editor.putBoolean("isDoneTutoProfile",true);
                    editor.apply();
                }
            }else{
                name=data.getString("name");
                picture=data.getString("picture");
                username=data.getString("username");

                disliked=data.getBoolean("disliked");
                liked=data.getBoolean("liked");
                numDislikes=data.getInt("numDislikes");numLikes=data.getInt("numLikes");
                canVote=data.getBoolean("canVote");
                posList=data.optInt("posList",-1);
                // Another user's profile cannot be edited, so the edit button is hidden.
                btnEdit.hide();


                // The title is passed through AppUtils.decodeBase64, while the name field keeps
                // the value as received.
                appBarTitle=AppUtils.decodeBase64(name);
                int numOfVotes=numLikes-numDislikes;
                AppUtils.loadPictureInto(picture,ProfileDetailActivity.this,backDrop,numOfVotes,data.getString("gender"));
                String loggedGender=preferences.getString("genderUser","");
                boolean isLoggedFemale= loggedGender.equals("female");
                // Relationship buttons appear only when the logged user is not "admin" and no
                // relationship exists. The first match wins, in this order: invite already sent,
                // invite received (accept and block buttons), blocked by us, blocked us, else
                // invite unless the profile is invisible.
                if (!loggedUsername.equals("admin")&&!hasRelationship){

                    hasInvited=data.optBoolean("hasInvited",false);
                    boolean wasInvited=data.optBoolean("wasInvited",false);
                    if(hasInvited){
                        FloatingActionButton btnHasInvited=findViewById(R.id.btnHasInvited);
                        btnHasInvited.show();
                    }
                    else if (wasInvited){
                        FloatingActionButton btnAcceptRequest=findViewById(R.id.btnAcceptRequest);
                        btnAcceptRequest.show();
                        // Accept is tinted green and block red so the pair can be told apart.
                        btnAcceptRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.gnt_ad_green)));
                        FloatingActionButton btnBlock=findViewById(R.id.btnBlock);
                        btnBlock.show();
                        btnBlock.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),R.color.red)));
                    }
                    else if (isBlocked){
                        FloatingActionButton btnUnblock=findViewById(R.id.btnUnblock);
                        btnUnblock.show();
                    }
                    else if (hasBlockedYou){
                        FloatingActionButton btnBlockedYou=findViewById(R.id.btnBlockedYou);
                        btnBlockedYou.show();
                    }
                    else if (!isInvisible){
                        FloatingActionButton btnInvite=findViewById(R.id.btnInvite);
                        btnInvite.show();
                    }
                }
            }
            collapsingToolbarLayout.setTitle(appBarTitle);
            // The ban button shows only when the admin views a profile other than admin's own.
            if (!username.equals("admin")){
                if (loggedUsername.equals("admin")){
                    FloatingActionButton btnBan=findViewById(R.id.btnBan);
                    btnBan.show();
                }
            }
        } catch (JSONException e) {
        }
    }
    /**
     * Sends the invitation from the logged user to this profile's user through the sendRequest
     * endpoint.
     */
    private void sendRequest() {
        final Map params = new HashMap();
        params.put("to_username",username);
        params.put("from_username",loggedUsername);
        ApiClient.request(this,params,"sendRequest");
    }
    /**
     * Loads asynchronously: interstitialAd stays null until onAdLoaded fires and is reset to null
     * on failure, which showInterstitialAd checks before showing.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_ad_profile), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        interstitialAd = null;
                    }
                });
    }
    private void showReportDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        // The empty listener just makes both buttons exist; the negative one closes the dialog by
        // default.
        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        builder.setView(input);
        builder.setMessage(getString(R.string.writeReason))
                .setPositiveButton(getString(R.string.report),listener).setNegativeButton(getString(R.string.cancel),listener);
        final AlertDialog dialog = builder.create();
        // The positive button is rebound so the dialog stays open while the reason is too short
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button=((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String textMsg=input.getText().toString();
                        // Fewer than 10 characters, e.g. "spam" at 4, opens the Alert activity and
                        // leaves the dialog open. Ten or more reports to the admin and dismisses it with a toast.
                        if (textMsg.length()<10){
                            Intent intent=new Intent(ProfileDetailActivity.this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("title","");intent.putExtra("message",getString(R.string.atLeast10chars));
                            startActivity(intent);
                        }else{
                            // The report text starts with the reported username, e.g. "user1:
                            // keeps sending spam".
                            AppUtils.notifyAdmin(ProfileDetailActivity.this, username+": "+textMsg);
                            Toast toast = Toast.makeText(ProfileDetailActivity.this, ProfileDetailActivity.this.getString(R.string.successfulReport), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }
    /**
     * Shows the toast, sends the request and swaps the invite icon for a check mark. Setting
     * hasInvited makes later plain taps on invite show alertHasInvited. Nothing here checks
     * hasInvited, so each long press sends another request.
     */
    private void sendInvite() {
        Toast.makeText(getApplicationContext(), R.string.requestSent, Toast.LENGTH_LONG).show();
        sendRequest();
        FloatingActionButton btnInvite=findViewById(R.id.btnInvite);
        btnInvite.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_done_white_24dp));
        hasInvited=true;
    }
    /**
     * Does nothing when no ad has loaded yet or ads are switched off in AdsConfig.
     */
    private void showInterstitialAd(){
        if (interstitialAd == null||AdsConfig.adsDisabled) {
            return;
        }
        interstitialAd.show(this);
    }
    /**
     * Two fixed pages, both built once in the constructor and stored in the activity's fields;
     * both fragments get the same Bundle holding the profile JSON as text and the isAccountProfile
     * flag.
     */
    public class ProfileDetailPagerAdapter extends FragmentPagerAdapter {

        public ProfileDetailPagerAdapter(FragmentManager fm,JSONObject jsonObj) {
            super(fm);
            infoFragment = new ProfileInfoFragment();
            commentsFragment = new CommentsFragment();

            Bundle args = new Bundle();
            // When no data extra was passed, jsonObj is empty and the text is "{}".
            args.putString("data",jsonObj.toString());
            args.putBoolean("isAccountProfile",isAccountProfile);
            commentsFragment.setArguments(args);
            infoFragment.setArguments(args);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Info";

                case 1:
                    // The comments title is formatted with a count of 0 here.
                    return getString(R.string.comments_count, 0);
            }

            return null;
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentPosition = position;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return infoFragment;
                case 1:
                    return commentsFragment;
                default:
                    break;
            }
            // Positions other than 0 and 1 give null; getCount of 2 keeps the pager from asking
            // for them.
            return null;
        }
    }
    @Override
    public void onBackPressed() {
        // Shows the ad if ready, then finishToMain either restarts PrincipalTabs or broadcasts the
        // result, and finishes.
        showInterstitialAd();
        finishToMain();
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences= PreferenceManager.getDefaultSharedPreferences(this.getApplication());
        // getExtras() must not be null: the activity has to be started with extras, at least
        // isAccountProfile.
        isAccountProfile=getIntent().getExtras().getBoolean("isAccountProfile");
        currentPosition=getIntent().getExtras().getInt("mCurPosition",0);
        // Starts empty so populateProfile and the pager still get an object when there is no data
        // extra or it fails to parse.
        JSONObject jsonObj = new JSONObject();
        setContentView(R.layout.profile_detail);
        Toolbar toolbar=findViewById(R.id.toolbarProfile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppBarLayout appBarLayout=findViewById(R.id.appbar);
        // Hides the status bar while the header is mostly expanded
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int flags;
                // Example: an offset of -100 is above -350, so the status bar is hidden; at -400
                // it shows again.
                if (verticalOffset>-350)
                    flags=View.SYSTEM_UI_FLAG_FULLSCREEN;
                else flags= View.SYSTEM_UI_FLAG_VISIBLE;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        });
        // Must be read before populateProfile, which compares it with "admin".
        loggedUsername=preferences.getString("usernameUser","");
        if (getIntent().hasExtra("data")){
            String data=getIntent().getExtras().getString("data");
            try {
                jsonObj = new JSONObject(data);
                // The profile counts as the account's own when its username matches the logged
                // username; this overrides the extra.
                isAccountProfile=jsonObj.getString("username").equals(loggedUsername);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // populateProfile runs first so username and the flags are set; the adapter only passes
        // the JSON on.
        populateProfile(jsonObj);
        pagerAdapter = new ProfileDetailPagerAdapter(getSupportFragmentManager(),jsonObj);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // On the own profile, tab index 1 from getPosition() cancels notification 4.
                if (tab.getPosition()==1)
                if (isAccountProfile){
                    AppUtils.cancelNotification(getApplication(),4);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        // Restores the page from the mCurPosition extra, 0 if absent.
        pager.setCurrentItem(currentPosition);
        // Loaded early so an ad may be ready by the time the screen is left.
        loadInterstitialAd();
        // The actions themselves sit on long presses; the public click methods such as invite and
        // unblock only show hint toasts.
        FloatingActionButton btnInvite=findViewById(R.id.btnInvite);
        btnInvite.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                sendInvite();
                return true;
            }
        });
        FloatingActionButton btnUnblock=findViewById(R.id.btnUnblock);
        btnUnblock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                unblockPerson();
                return true;
            }
        });
        FloatingActionButton btnAcceptRequest=findViewById(R.id.btnAcceptRequest);
        btnAcceptRequest.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setRequestAccepted(true);
                Toast toast = Toast.makeText(getApplicationContext(), R.string.acceptedFriend, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                FloatingActionButton btnAcceptRequest=findViewById(R.id.btnAcceptRequest);
                // Both answer buttons are disabled after either is used, so the request cannot be
                // answered twice from this screen.
                btnAcceptRequest.setEnabled(false);
                btnAcceptRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.blue_light)));
                FloatingActionButton btnBlock=findViewById(R.id.btnBlock);
                btnBlock.setEnabled(false);
                // newInvAdded goes out at once; updateListContacts follows 800 ms later through a
                // Handler on the main thread.
                Intent intent=new Intent("newInvAdded");
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intent);
                Intent intentLst = new Intent("updateListContacts");
                new Handler().postDelayed(()->LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intentLst),800);
                return true;
            }
        });
        FloatingActionButton btnBlock=findViewById(R.id.btnBlock);
        btnBlock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Blocking is sent as a refused request.
                setRequestAccepted(false);
                Toast toast = Toast.makeText(getApplicationContext(), ProfileDetailActivity.this.getResources().getQuantityText(R.plurals.usersWasBlocked,1), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                FloatingActionButton btnBlock=findViewById(R.id.btnBlock);
                btnBlock.setEnabled(false);
                btnBlock.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.blue_light)));
                FloatingActionButton btnAcceptRequest=findViewById(R.id.btnAcceptRequest);
                btnAcceptRequest.setEnabled(false);
                Intent intent=new Intent("newInvAdded");
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intent);
                Intent intentLst = new Intent("updateListContacts");
                new Handler().postDelayed(()->LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intentLst),800);
                return true;
            }
        });
        // Registered here and unregistered in onDestroy; any "closeActivity" local broadcast
        // finishes this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("closeActivity"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The report menu is inflated only for another user's profile and only when the stored
        // username equals this literal; returning true keeps the menu, empty otherwise.
        if (!isAccountProfile&& preferences.getString("usernameUser","").equals("googleuser")){
            getMenuInflater().inflate(R.menu.menu_profile,menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static XmppConnectionManager.lastUsername to empty whenever this screen is
        // destroyed, whichever way it was left.
        XmppConnectionManager.lastUsername="";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                showInterstitialAd();
                // Up does what back does apart from super.onBackPressed: the ad if ready, then
                // finishToMain.
                finishToMain();
                return true;
            case R.id.reportMenu:
                showReportDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Opens the editor for a later edit and finishes this screen, so returning from the editor
     * does not land back here.
     */
    public void openEdit(View view) {
        Intent intent = new Intent(ProfileDetailActivity.this,EditProfileActivity.class);
        intent.putExtra("isFirstEdit",false);
        startActivity(intent);
        finish();

    }
    /**
     * If PrincipalTabs is not active and no chat is open, it is restarted so leaving does not end
     * the app. Otherwise listeners get profileResult. idChat must be non-null.
     */
    public void finishToMain(){
        if (!PrincipalTabs.active&&ChatActivity.idChat.isEmpty())
            startActivity(new Intent(this, PrincipalTabs.class));
        else sendProfileResult();
        finish();
    }
    public void unblock(View view) {
        Toast toast = Toast.makeText(this, this.getString(R.string.infoUnblockPerson), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public void invite(View view) {
        // Before an invite only a hint is shown; after one, the already-invited toast.
        if (!hasInvited){
            Toast toast = Toast.makeText(this, this.getString(R.string.infoSendRequest), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else alertHasInvited();
    }
    public void acceptRequest(View view) {
        Toast toast = Toast.makeText(this, this.getString(R.string.infoAcceptRequest), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public void blockPerson(View view) {
        Toast toast = Toast.makeText(this, this.getString(R.string.infoBlockRequest), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public void alertHasInvited() {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.alerthasInvited, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public void alerthasInvited(View view) {
        alertHasInvited();
    }
    public void alertWasBlocked(View view) {
        Toast toast = Toast.makeText(view.getContext(), R.string.alertWasBlocked, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * Kept in a field so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    public void banUser(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons use banListener, which acts only on the positive one.
        builder.setMessage(getString(R.string.areYouSureBanAccount)).setPositiveButton(getString(R.string.yes),banListener).setNegativeButton("No",banListener).show();
    }
    public void showTutorial(){
        // Posted to the main content view so it runs after layout and the edit button has a
        // position for the spotlight to anchor on.
        findViewById(R.id.main_content).post(new Runnable() {
            @Override
            public void run() {
                ViewGroup overlay = (RelativeLayout) ProfileDetailActivity.this.getLayoutInflater().inflate(R.layout.target_tutorial,null);

                List<Target> targets = new ArrayList<>();

                TextView textTutorial=overlay.findViewById(R.id.text_tutorial);
                textTutorial.setText(R.string.infoEditProfileButton);
                Button nextTarget=overlay.findViewById(R.id.next_target);
                // With a single target the overlay button reads finish, and its click calls
                // next(), which moves past the only target.
                nextTarget.setText(R.string.finish);
                // A circle of radius 50 centred on the edit button.
                targets.add(new Target.Builder()
                        .setAnchor(findViewById(R.id.btnEdit)).setShape(new Circle(50f))
                        .setOverlay(overlay)
                        .build());

                final Spotlight spotlight = new Spotlight.Builder(ProfileDetailActivity.this).setBackgroundColor(R.color.spotlightBackground).setDuration(1000L).setAnimation(new DecelerateInterpolator(2f)).setTargets(targets)
                        .setOnSpotlightListener(new OnSpotlightListener() {
                            @Override
                            public void onEnded() {

                            }

                            @Override
                            public void onStarted() {

                            }
                        }).build();
                spotlight.start();
                View.OnClickListener closeTuto = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spotlight.next();
                    }
                };
                overlay.findViewById(R.id.next_target).setOnClickListener(closeTuto);
            }
        });
    }
    /**
     * Reports what changed here to whoever opened the profile. For the own profile, posList stays
     * at its default of -1.
     */
    public void sendProfileResult(){
        Intent intent=new Intent("profileResult");
        intent.putExtra("posList",posList);
        intent.putExtra("hasInvited",hasInvited);
        intent.putExtra("unBlocked",unBlocked);
        // wasDisliked carries the disliked value read from the JSON, and stays false on the own
        // profile, where it is never set.
        intent.putExtra("wasDisliked",disliked);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Hides the button, sets unBlocked and shows the alert before sending the request, so
     * unBlocked does not depend on the request's outcome.
     */
    private void unblockPerson() {
        Intent intent=new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message",getString(R.string.unblockedFriend));
        startActivity(intent);
        FloatingActionButton btnUnblock=findViewById(R.id.btnUnblock);
        btnUnblock.setVisibility(View.GONE);
        btnUnblock.hide();
        unBlocked=true;
        final Map params = new HashMap();
        params.put("to_username", username);
        params.put("from_username", loggedUsername);
        ApiClient.request(this,params,"unblockPerson");
    }
}
