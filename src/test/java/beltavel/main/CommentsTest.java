/*
 * Robolectric test of the comments tab on a friend's profile. It uses ProfileTest's static helpers
 * and its shared `peer`, which setUp replaces for each test. Accounts are made friends through
 * befriend, and 41 other friends comment first so the list needs three pages. The logged-in user
 * then pages through the comments, is refused an empty comment, saves and removes their own, and
 * opens an author's profile. `comments` and `count` read the server and the tab title that the
 * checks compare.
 */
package beltavel.main;

import static beltavel.main.ProfileTest.call;
import static beltavel.main.ProfileTest.find;
import static beltavel.main.ProfileTest.open;
import static beltavel.main.ProfileTest.save;
import static beltavel.main.ProfileTest.text;
import static beltavel.main.ProfileTest.toast;
import static beltavel.main.ProfileTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.util.AppUtils;
import beltavel.main.profile.ProfileDetailActivity;

/** The comments tab on a friend's profile: pages, writing, the empty comment, removing, authors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class CommentsTest {

    @Before
    public void setUp() throws Exception {
        // ProfileTest's call, save and open use this static peer, so it must be set before any of
        // them run.
        ProfileTest.peer = new PeerDevice("comments" + System.nanoTime());
        ProfileTest.freshBroadcasts();
    }

    @After
    public void tearDown() {
        // The peer closes before the app's services stop.
        ProfileTest.peer.close();
        AppHost.stopServices();
    }

    /** The owner accepts the other's request and keeps them in the friends list. */
    static void befriend(String owner, String other) throws Exception {
        call("sendRequest", "from_username", other, "to_username", owner);
        call("update_list_requests", "from_username", owner, "to_username", other, "accepted", true);
        // The owner's view of the other's profile gives the id that change_list moves into the
        // "friend" list.
        Object id = call("get_info_profile", "from_username", owner, "to_username", other).get("idFriend");
        call("change_list", "username", owner, "idsContacts", List.of(String.valueOf(id)), "newList", "friend");
    }

    static String comments(String owner) throws Exception {
        // The owner's first comments page as a string, searched with contains.
        return call("get_comments", "ownerAccount", owner, "friendUsername", owner, "page", 1).get("data").toString();
    }

    static String count(ProfileDetailActivity pda) {
        // The count is in the second tab's title, e.g. "Comments (41)".
        return ((TabLayout) pda.findViewById(R.id.sliding_tabs)).getTabAt(1).getText().toString();
    }

    @Test
    public void friendWritesAndRemovesACommentAmongPagedOnes() throws Exception {
        // a views b's profile; `last` ends as the 41st commenter, whose comment is the newest.
        String a = ProfileTest.peer.signUp("ca"), b = ProfileTest.peer.signUp("cb"), last = null;
        save(b, "Bea", "female", "Madrid", "");
        befriend(b, a);
        // 41 friends have commented already: one more than two pages.
        for (int i = 1; i <= 41; i++) {
            last = ProfileTest.peer.signUp("cc");
            befriend(b, last);
            call("save_comment", "username", last, "friendUsername", b, "comment", "note " + i);
        }
        AppHost.logIn(a, "pw1");
        ProfileDetailActivity pda = open(b, a, -1);
        assertEquals("⭐ You are friends with Bea", text(pda, R.id.youAreFriend));
        assertEquals("Comments (41)", count(pda));
        RecyclerView list = pda.findViewById(R.id.recyclerview);
        RecyclerView.Adapter rows = list.getAdapter();
        // 41 comments give 21 rows on the first page.
        AppHost.waitUntil("first page", () -> rows.getItemCount() == 21);
        // The last row bound again before the next page arrives asks for that page only once.
        RecyclerView.ViewHolder lastRow = rows.createViewHolder(list, rows.getItemViewType(19));
        rows.bindViewHolder(lastRow, 19);
        rows.bindViewHolder(lastRow, 19);
        // After the second page, 41 rows; scrolling to 39 brings the single remaining comment,
        // giving 42.
        AppHost.waitUntil("second page", () -> rows.getItemCount() == 41);
        list.scrollToPosition(39);
        AppHost.waitUntil("third page", () -> rows.getItemCount() == 42);

        EditText comment = pda.findViewById(R.id.comment);
        comment.setText("  ");
        // A blank comment is refused with a toast, and the count stays at 41.
        pda.findViewById(R.id.b_save).performClick();
        assertEquals(pda.getString(R.string.blankComment), toast());
        comment.setText("great @bea");
        pda.findViewById(R.id.b_save).performClick();
        assertEquals(pda.getString(R.string.savedComment), toast());
        // Saving raises the tab count to 42 with no reload.
        assertEquals("Comments (42)", count(pda));
        // The owner sees it and its count.
        until("saved", () -> comments(b).contains(AppUtils.encodeBase64("great @bea").trim()));
        assertEquals(42, call("get_info_profile", "from_username", b, "to_username", b).get("totalComments"));

        // Removing deletes a's own comment: the count drops back to 41 and the server no longer
        // mentions a.
        pda.findViewById(R.id.b_remove).performClick();
        assertEquals(pda.getString(R.string.deletedComment), toast());
        assertEquals("Comments (41)", count(pda));
        until("removed", () -> !comments(b).contains(a));

        // A comment opens its author's profile.
        list.scrollToPosition(0);
        AppHost.waitUntil("top", () -> find(list, "note 41") != null);
        View newest = find(list, "note 41");
        while (!(newest.getParent() instanceof RecyclerView)) newest = (View) newest.getParent();
        newest.performClick();
        // The started profile's "data" extra names the comment's author, the last commenter.
        assertTrue(AppHost.waitForStart(ProfileDetailActivity.class).getStringExtra("data").contains("\"username\":\"" + last + "\""));
    }
}
