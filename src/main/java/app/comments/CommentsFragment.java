/*
 * Shows the comments left on a profile as a paged list, and lets the viewer save or remove their
 * own comment there. onCreate reads the profile from the fragment arguments and the viewer's
 * username from the default shared preferences. onCreateView then picks which cards to show, wires
 * the save and remove buttons, builds the list and requests the first page through ApiClient.
 * commentsReceiver listens for the local action "getListComments", stores the reply in the adapter
 * and unregisters itself on each delivery. For that reason bindComment registers it again before
 * each next-page request. totalComments drives the label of the host activity's second tab and is
 * adjusted on local saves and removals.
 */
package app.comments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.EmojiEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.xmpp.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;

public class CommentsFragment extends androidx.fragment.app.Fragment {

    private final String countryKey = "coutry";
    private final String birthdayKey = "birthday";
    private final String pictureKey = "picture";
    private final String videoKey = "video";
    private final String statusKey = "status";
    private final String nameKey = "NAME";
    private final String genderKey = "gender";
    private final String dislikesKey = "dislikes";
    private final String likesKey = "likes";
    private final String tcommentsKey = "tcomments";
    /**
     * A value of -1 cannot clash with comment rows, because getItemViewType gives those rows their
     * non-negative positions.
     */
    private final int footerViewType = -1;
    private RecyclerView recyclerView;
    private LinearLayout rootView;
    /**
     * Set when the arguments carry an existing comment or after a save, and cleared by a removal.
     * It keeps a second save from counting the same comment again.
     */
    private boolean hasComment = false;
    /**
     * The page number sent as "page" starts at 1. It is advanced only in bindComment and reset in
     * setupRecyclerView.
     */
    private int currentPage = 1;
    /**
     * Stays 0 until a reply is parsed, so no next page is asked for before then.
     */
    private int totalPages;
    private int totalComments;
    private CommentAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Holds the layout manager's scroll state in a field, not in the Bundle, so it only helps when
     * the same fragment instance rebuilds its view.
     */
    private Parcelable listState;
    private EmojiEditText commentEditText;
    /**
     * Set on every text change and cleared after a save, so an unchanged field cannot be saved
     * twice.
     */
    private boolean commentEdited;
    private String name;
    private String username;
    private String friendUsername;
    private Boolean isAccountProfile;
    private String comment;
    private boolean isAFriend;
    /**
     * Handles one page reply per registration and unregisters itself before anything else.
     */
    private BroadcastReceiver commentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
            String list = intent.getStringExtra("list");
            hideProgress();
            // Clearing the flag lets binding the last row request another page.
            adapter.isLoading = false;
            try {
                totalPages = new JSONObject(list).getInt("totalPages");
                // AppUtils.copyJsonObjects builds the new row list from the reply's "data" array
                // and the current rows, and its result replaces adapter.comments.
                adapter.comments = AppUtils.copyJsonObjects(new JSONObject(list).getJSONArray("data"), adapter.comments);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The list is redrawn even after a parse error, so the footer row is rebound either
            // way.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Rows are the comments followed by one progress footer. The footer's view type is footerViewType,
     * and every comment row uses its own position as its view type.
     */
    public class CommentAdapter extends RecyclerView.Adapter {
        /**
         * Comment objects in display order. Each one is read by its key in bindComment.
         */
        private JSONArray comments;
        /**
         * True while a next-page request is waiting for its broadcast.
         */
        private boolean isLoading = false;
        /**
         * Added to the comment count in getItemCount, so with 1 the footer takes the last
         * position.
         */
        private int footerCount = 1;

        public CommentAdapter(JSONArray comments) {
            this.comments = comments;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CommentViewHolder holder;
            if (viewType == footerViewType) {
                // The footer's progress bar is stored in the fragment's progressBar field, so
                // showProgress and hideProgress act on the most recently created footer. Until one
                // exists, both do nothing.
                progressBar = (ProgressBar) LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_progress, parent, false);
                holder = new CommentViewHolder(progressBar, viewType);
            } else {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comments, parent, false);
                holder = new CommentViewHolder(item, viewType);
            }
            return holder;
        }

        public void bindComment(CommentViewHolder holder, int position) {
            // Footer rows bind nothing, and their progress bar keeps whatever visibility was last
            // set.
            if (getItemViewType(position) != footerViewType) {
                try {
                    // Any missing key throws JSONException, and the row's views are then left as
                    // inflated.
                    String avatar = this.comments.getJSONObject(position).getString("fromP__profile_picture");
                    String gender = this.comments.getJSONObject(position).getString("fromP__gender");
                    int reputation = this.comments.getJSONObject(position).getInt("reputation");
                    String timeStr = this.comments.getJSONObject(position).getString("time_str");

                    try {
                        // Turns the server form yyyy/MM/dd into abbreviated month, day and year in
                        // the default locale. If parsing fails, the raw server string is shown
                        // instead.
                        DateFormat serverFormat = new SimpleDateFormat("yyyy/MM/dd");
                        Date date = serverFormat.parse(timeStr);
                        timeStr = (new SimpleDateFormat("MMM dd, yyyy")).format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The commenter's name and the comment text arrive Base64-encoded and are
                    // decoded through AppUtils.
                    String commenterName = AppUtils.decodeBase64(this.comments.getJSONObject(position).getString("fromP__name"));
                    String comment = AppUtils.decodeBase64(this.comments.getJSONObject(position).getString("content"));
                    String accountUsername = this.comments.getJSONObject(position).getString("fromP__user__username");

                    holder.datetimeText.setText(timeStr);
                    holder.usernameText.setText(commenterName);
                    holder.avatar.setDisableCircularTransformation(true);
                    holder.commentText.setText(comment);

                    AppUtils.loadPictureInto(avatar, getActivity(), holder.avatar, reputation, gender);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Opens the commenter's profile, passing the viewer's username, then
                            // stops listening so no later page reply updates this list.
                            AppUtils.requestProfile(accountUsername, username, getActivity());
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
                        }
                    });

                    // Reaching the last comment loads the next page, if there is one and no page
                    // is still on its way
                    if (position == comments.length() - 1 && currentPage < totalPages && !isLoading) {
                        // The receiver is registered before the request is sent, so the reply can
                        // be delivered. Setting isLoading stops rebinds of the last row from
                        // sending a second request. Example: with 10 comments, currentPage 1 and
                        // totalPages 3, binding position 9 asks for page 2.
                        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
                        isLoading = true;
                        currentPage++;
                        loadComments();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindComment((CommentViewHolder) holder, position);
        }

        // The last row is the progress footer while footerCount is 1
        @Override
        public int getItemViewType(int position) {
            // Example: with 10 comments, getItemCount is 11. Position 10 returns -1 for the
            // footer, and positions 0 to 9 return themselves. onCreateViewHolder inflates the
            // comment layout for every type except -1.
            return position == getItemCount() - 1 && footerCount == 1 ? footerViewType : position;
        }

        @Override
        public int getItemCount() {
            return comments.length() + footerCount;
        }

        public class CommentViewHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public CircleImageView avatar;
            public TextView usernameText;
            public TextView datetimeText;
            public TextView commentText;

            /**
             * For the footer, avatar and the text views stay null, and bindComment never touches
             * them.
             */
            public CommentViewHolder(final View itemView, int type) {
                super(itemView);
                this.itemView = itemView;
                if (type != footerViewType) {
                    this.avatar = itemView.findViewById(R.id.img);
                    this.usernameText = itemView.findViewById(R.id.username);
                    this.datetimeText = itemView.findViewById(R.id.datetime);
                    this.commentText = itemView.findViewById(R.id.comment);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isAccountProfile = getArguments().getBoolean("isAccountProfile");
            JSONObject friend = null;
            try {
                // If "data" is not valid JSON, friend stays null.
                friend = new JSONObject(getArguments().getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The viewer's username defaults to an empty string when none is stored.
            username = sp.getString("usernameUser", "");

            try {
                // On the viewer's own profile, the name and count come from preferences, and
                // friendUsername is the viewer's own username, so every request targets this
                // profile.
                if (isAccountProfile) {
                    name = sp.getString("nameUser", "");
                    friendUsername = username;
                    try {
                        // The count is stored as a string. A value that is not a number counts as
                        // 0.
                        totalComments = Integer.parseInt(sp.getString("tCommentsUser", "0"));
                    } catch (NumberFormatException e) {
                        totalComments = 0;
                    }
                } else {
                    friendUsername = friend.getString("username");
                    name = AppUtils.decodeBase64(friend.getString("name"));
                    totalComments = Integer.parseInt(friend.optString("totalComments", "0"));
                }

                // Both branches read these from friend. comment is the viewer's existing comment
                // on this profile, Base64-decoded, and empty when absent.
                isAFriend = friend.optBoolean("isAFriend", false);
                comment = AppUtils.decodeBase64(friend.optString("comment", ""));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_comments, container, false);

        TextView tvLeaveComment = rootView.findViewById(R.id.leaveComment);
        tvLeaveComment.setText(getString(R.string.leaveComment, name));

        TextView tvNoComments = rootView.findViewById(R.id.tvNoComments);
        TextView tvYouShouldBeFriend = rootView.findViewById(R.id.tvShouldBeAFriend);

        CardView cardNoComments = rootView.findViewById(R.id.cardNoComments);
        CardView cardLeaveComments = rootView.findViewById(R.id.cardLeaveComment);
        CardView cardYouShouldBeFriend = rootView.findViewById(R.id.cardYouShouldBeFriend);

        Button bRemove = rootView.findViewById(R.id.b_remove);

        // The own profile shows only the no-comments card, and only when the count is 0. Any other
        // profile except "admin" also gets either the leave-comment card or the should-be-friend
        // card. For "admin", none of the cards is made visible here.
        if (isAccountProfile) {
            if (totalComments == 0) {
                tvNoComments.setText(getString(R.string.noCommentsOwner));
                cardNoComments.setVisibility(View.VISIBLE);
            }
        } else {
            if (!friendUsername.equals("admin")) {

                if (totalComments == 0) {
                    cardNoComments.setVisibility(View.VISIBLE);
                    tvNoComments.setText(getString(R.string.noComments, name));
                }

                if (isAFriend) {
                    cardLeaveComments.setVisibility(View.VISIBLE);
                } else {
                    cardYouShouldBeFriend.setVisibility(View.VISIBLE);
                    tvYouShouldBeFriend.setText(getString(R.string.shouldBeFriend, name));
                }
            }
        }

        Button bSave = rootView.findViewById(R.id.b_save);
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String savedComment = commentEditText.getText().toString().trim();
                Toast toast;
                // Example: typing only spaces trims to an empty string and shows the blank-comment
                // toast. Pressing save twice without typing in between shows that same toast the
                // second time, because commentEdited was cleared.
                if (!TextUtils.isEmpty(savedComment) && commentEdited && savedComment.length() > 0) {
                    toast = Toast.makeText(view.getContext(), R.string.savedComment, Toast.LENGTH_LONG);
                    saveComment(savedComment);
                    commentEdited = false;

                    // Only the first save adds to the count. Later saves replace the same comment.
                    if (!hasComment) {
                        totalComments++;
                        updateCommentsCount();
                    }

                    hasComment = true;
                } else {
                    toast = Toast.makeText(view.getContext(), R.string.blankComment, Toast.LENGTH_LONG);
                }

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        bRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is always cleared, which sets commentEdited through the watcher. The
                // count, the request and the toast happen only when a comment exists.
                String savedComment = commentEditText.getText().toString();
                commentEditText.getText().clear();
                if (hasComment) {
                    totalComments--;
                    updateCommentsCount();
                    removeComment();
                    hasComment = false;
                    Toast toast = Toast.makeText(view.getContext(), R.string.deletedComment, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        setupCommentInput();

        commentEdited = false;
        recyclerView = rootView.findViewById(R.id.recyclerview);
        setupRecyclerView();

        if (listState != null) {
            // The saved scroll state is reapplied to the newly created layout manager.
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        updateCommentsCount();
        loadComments();
        return rootView;
    }

    private void updateCommentsCount() {
        // Casts the host to ProfileDetailActivity, so any other host throws ClassCastException.
        // Tab index 1 carries the count.
        TabLayout.Tab tab = ((ProfileDetailActivity) (getActivity())).tabLayout.getTabAt(1);
        if (tab != null) {
            tab.setText(getString(R.string.comments_count, totalComments));
        }
    }

    /**
     * Shows the footer's progress bar and sends the page request. Rows are only added when
     * commentsReceiver gets the reply.
     */
    private void loadComments() {
        showProgress();
        Map<String, Object> params = new HashMap<>();

        params.put("ownerAccount", username);
        params.put("friendUsername", friendUsername);
        params.put("page", currentPage);

        // Sends the owner username, the profile username and currentPage, which is 1-based, under
        // the "get_comments" action.
        ApiClient.sendRequest(getContext(), params, "get_comments");
    }

    private void setupCommentInput() {
        commentEditText = rootView.findViewById(R.id.comment);
        commentEditText.clearFocus();
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                commentEdited = true;
            }
        });

        commentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // A comment that came with the arguments means the viewer already has one, so the first
        // save will not raise the count.
        if (!TextUtils.isEmpty(comment)) {
            hasComment = true;
        }

        // This setText also fires afterTextChanged, which sets commentEdited.
        commentEditText.setText(comment);
    }

    /**
     * Sends the trimmed comment for this profile. No reply is handled here, and the local count
     * was already updated by the caller.
     */
    private void saveComment(String comment) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("friendUsername", friendUsername);
        params.put("comment", comment);
        ApiClient.sendRequest(getContext(), params, "save_comment");
    }

    private void removeComment() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("friendUsername", friendUsername);
        // Sent without a comment body. The caller has already lowered the count and cleared the
        // field.
        ApiClient.sendRequest(getContext(), params, "remove_comment");
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with an empty array, so the list shows only the footer until the
        // first reply arrives.
        adapter = new CommentAdapter(new JSONArray());
        // A new view starts from the first page, since its adapter holds no comments yet.
        currentPage = 1;
        recyclerView.setAdapter(adapter);
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters in case a page request is still waiting when the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (recyclerView != null) {
            // The state is saved only once the view exists, which is why the null check is needed.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        // Registered on every start so the first page reply, requested in onCreateView, can reach
        // the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
        super.onStart();
    }
}
