/*
 * Covers friend features: searching by phone or user id, sending and accepting requests, the
 * contact list, a friend's card, deleting a friend and people nearby. Relations are set up through
 * server calls (addUserChat, agreeUserChat). The UI is then driven from MainActivity's contacts
 * tab, and results are checked on screen and by reading getMyUserChat back through relation. A
 * relation row carries a status that these tests expect as "W" for a pending request and "A" for
 * an accepted one.
 */
package com.ralberen.tiexincha.activity;

import static com.ralberen.tiexincha.activity.ChatTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends on the stand-in server: finding, requests, accepting, the contact list, deleting, people nearby. */
public class FriendsTest extends AppTestBase {

    /** `other`'s row in the server's getMyUserChat reply for `me`, or null. */
    private static JSONObject relation(int me, int other) throws Exception {
        // Fetches all of me's relation rows and scans them in order for other's userId. A null
        // result means no row on that side, which the delete test uses on both sides.
        JSONArray rows = call("getMyUserChat", new JSONObject().put("userId", me)).getJSONArray("datas");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("userId") == other) return rows.getJSONObject(i);
        }
        return null;
    }

    private static void request(int from, int to, String msg) throws Exception {
        // Creates only a pending request, with its message. The receiver's row for the sender then
        // shows status "W" and that message.
        call("addUserChat", new JSONObject().put("userId", from).put("friendUserId", to).put("msg", msg));
    }

    private static void befriend(int a, int b) throws Exception {
        request(a, b, "加个好友");
        // The agreement is sent as b, the receiver, naming a as the friend; a is the one who
        // asked.
        call("agreeUserChat", new JSONObject().put("userId", b).put("friendUserId", a));
    }

    /** MainActivity's contacts tab, its add-friend icon → ChatAddFriendActivity. */
    private static ChatAddFriendActivity findScreen() {
        MainActivity main = launchMain();
        conversations(main);
        // The right text on the contacts title opens the add-friend screen.
        click(main, R.id.right_text);
        return follow(main, ChatAddFriendActivity.class);
    }

    private static ChatUserInfoActivity search(ChatAddFriendActivity find, String number) {
        type(find, R.id.search_number, number);
        click(find, R.id.search_btn);
        // The search runs asynchronously. peekNextStartedActivity leaves the intent in place, so
        // follow can still take it once a start is recorded.
        waitFor(() -> shadowOf(find).peekNextStartedActivity() != null);
        return follow(find, ChatUserInfoActivity.class);
    }

    /** ContactListFragment (the contacts tab's right tab) lists the one friend; its card. */
    private static ChatUserInfoActivity friendsCard() {
        MainActivity main = launchMain();
        conversations(main);
        // tab_right shows the contact list, which a logged-out user never gets (see the first
        // test).
        click(main, R.id.tab_right);
        ListView list = (ListView) main.findViewById(R.id.contact_list);
        // Waits for the adapter and exactly one row, so callers must have made exactly one friend
        // beforehand.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        return follow(main, ChatUserInfoActivity.class);
    }

    @Test
    public void theContactsSideSendsALoggedOutUserToLogIn() {
        MainActivity main = launchMain();
        conversations(main);
        click(main, R.id.tab_right);
        // Logged out, the right tab starts LoginActivity instead, and contact_list is never
        // inflated, so findViewById returns null.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(main.findViewById(R.id.contact_list));
    }

    @Test
    public void findsAUserByPhoneOrAppNumberWithTheRelation() throws Exception {
        UserInfo me = loggedInUser();
        String phone = newPhone();
        int stranger = account(phone, "老王");
        int asked = account(newPhone(), "老李"), friend = account(newPhone(), "老张");
        request(me.userId, asked, "我是小明");
        befriend(friend, me.userId);

        ChatAddFriendActivity find = findScreen();
        // The same stranger is found by phone and again by the numeric user id; both cards offer
        // add-friend.
        ChatUserInfoActivity card = search(find, phone);
        assertEquals("老王", text(card, R.id.user_name));
        assertEquals(card.getString(R.string.add_the_friend), text(card, R.id.button));
        card = search(find, String.valueOf(stranger));
        assertEquals("老王", text(card, R.id.user_name));
        card = search(find, String.valueOf(asked));
        // With my request still pending, the card shows the waiting label and disables the button.
        assertEquals(card.getString(R.string.add_the_friend_waiting), text(card, R.id.button));
        assertFalse(card.findViewById(R.id.button).isEnabled());
        card = search(find, String.valueOf(friend));
        // An accepted friend's card offers to send a message instead.
        assertEquals(card.getString(R.string.send_msg), text(card, R.id.button));
    }

    @Test
    public void aBadNumberIsRefusedAndAnUnknownOneReported() throws Exception {
        loggedInUser();
        ChatAddFriendActivity find = findScreen();
        // A seven-digit number is refused on the screen with a toast before any search is sent.
        type(find, R.id.search_number, "1390000");
        click(find, R.id.search_btn);
        assertEquals(find.getString(R.string.input_number_not_enough), ShadowToast.getTextOfLatestToast());

        type(find, R.id.search_number, "13000000000");
        click(find, R.id.search_btn);
        // A progress dialog appears first. The wait lasts until the latest dialog has a text view,
        // whose text must be the server's "no user found" reply.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null); // after the progress one
        assertEquals("no user found",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void addingAFriendSendsARequestWithAMessage() throws Exception {
        UserInfo me = loggedInUser();
        String phone = newPhone();
        int other = account(phone, "老王");
        ChatUserInfoActivity card = search(findScreen(), phone);
        click(card, R.id.button);
        // The card starts the validation screen for a result, passing the other user's id as the
        // int extra "id".
        Intent add = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(other, add.getIntExtra("id", 0));
        // The validation screen is launched with the captured intent; its result is later handed
        // back to the card by hand.
        ChatAddFriendValidateActivity validate = launch(ChatAddFriendValidateActivity.class, add);
        // Sending with an empty message is refused with a toast and sends no request.
        click(validate, R.id.send); // nothing typed
        assertEquals(validate.getString(R.string.add_friend_validate_empty_tip), ShadowToast.getTextOfLatestToast());

        type(validate, R.id.message, "我是小明");
        click(validate, R.id.send);
        waitFor(validate::isFinishing);
        // Giving the card the validation screen's result code makes the card finish, as it would
        // on a real return.
        shadowOf(card).receiveResult(add, shadowOf(validate).getResultCode(), null);
        assertEquals(true, card.isFinishing());
        // The request is stored on the receiver's side, so other's row for me holds "W" and the
        // typed message.
        JSONObject row = relation(other, me.userId);
        assertEquals("W", row.getString("status"));
        assertEquals("我是小明", row.getString("msg"));
    }

    @Test
    public void newFriendsListsRequestsAndAcceptsOne() throws Exception {
        UserInfo me = loggedInUser();
        // One incoming request (asker to me) and one outgoing (me to asked); the new-friend list
        // is expected to show both.
        int asker = account(newPhone(), "老王"), asked = account(newPhone(), "老李");
        request(asker, me.userId, "我是老王");
        request(me.userId, asked, "我是小明");

        MainActivity main = launchMain();
        conversations(main);
        click(main, R.id.tab_right);
        click(main, R.id.new_friend);
        ChatNewFriendActivity requests = follow(main, ChatNewFriendActivity.class);
        ListView list = (ListView) requests.findViewById(R.id.contact_list);
        waitFor(() -> list.getCount() == 2);
        // The incoming request is row 0, with the sender's name and message.
        assertEquals("老王", rowText(list, 0, R.id.user_name));
        assertEquals("我是老王", rowText(list, 0, R.id.msg));
        assertEquals(requests.getString(R.string.waiting_validate), rowText(list, 1, R.id.statue));
        // The outgoing row shows the waiting label, and its status view has no click listener, so
        // it cannot be accepted from here.
        assertFalse(row(list, 1).findViewById(R.id.statue).hasOnClickListeners());

        // Tapping the incoming row's status accepts it; the screen then finishes and shows the
        // success toast.
        row(list, 0).findViewById(R.id.statue).performClick();
        waitFor(requests::isFinishing);
        assertEquals(requests.getString(R.string.agree_success), ShadowToast.getTextOfLatestToast());
        // Only the accepted relation changes to "A"; my outgoing request stays "W".
        assertEquals("A", relation(me.userId, asker).getString("status"));
        assertEquals("W", relation(me.userId, asked).getString("status"));
    }

    @Test
    public void aFriendsCardOpensTheChatAndTheirHome() throws Exception {
        UserInfo me = loggedInUser();
        int friend = account(newPhone(), "老张");
        befriend(friend, me.userId);
        ChatUserInfoActivity card = friendsCard();
        assertEquals("老张", text(card, R.id.user_name));

        click(card, R.id.button);
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the friend's id as a String under "identify", while the home
        // intent carries it as an int "userId".
        assertEquals(String.valueOf(friend), chat.getStringExtra("identify"));
        click(card, R.id.info_layout);
        Intent home = shadowOf(card).getNextStartedActivity();
        assertEquals(PersonHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(friend, home.getIntExtra("userId", 0));
    }

    @Test
    public void deletingAFriendEndsTheFriendship() throws Exception {
        UserInfo me = loggedInUser();
        int friend = account(newPhone(), "老张");
        befriend(me.userId, friend);
        ChatUserInfoActivity card = friendsCard();
        click(card, R.id.right_text);
        // The title's right text opens a confirmation dialog, and its exit view confirms the
        // deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        waitFor(card::isFinishing);
        // Deleting removes the relation on both sides, so neither user has a row for the other.
        assertNull(relation(me.userId, friend));
        assertNull(relation(friend, me.userId));
    }

    @Test
    public void peopleNearbyListsWhoIsAroundWithTheRelation() throws Exception {
        // a place of its own, away from the other tests' users
        System.setProperty("baidu.location", "30.25,120.15");
        try {
            UserInfo me = loggedInUser();
            int friend = account(newPhone(), "老张"), stranger = account(newPhone(), "老王");
            befriend(friend, me.userId);
            for (int id : new int[] {friend, stranger}) {
                // Locations are updated by salesManId rather than userId, so each user's
                // salesManId is read first through getUserInfo.
                String salesMan = call("getUserInfo", new JSONObject().put("userId", String.valueOf(id)))
                        .getString("salesManId");
                call("updateUserLocation", new JSONObject().put("salesManId", salesMan)
                        .put("locX", 120.15).put("locY", 30.25 + (id == stranger ? 0.001 : 0)));
            }
            MainActivity main = launchMain();
            // near_person is looked up in the parent of the view returned by conversations(main).
            click((View) conversations(main).getParent(), R.id.near_person);
            ChatNearPersonActivity near = follow(main, ChatNearPersonActivity.class);
            RecyclerView list = (RecyclerView) near.findViewById(R.id.list);
            // At least two rows are awaited, and only the first two are checked.
            waitFor(() -> list.getChildCount() >= 2);
            assertEquals("老张", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
            assertEquals("老王", ((TextView) list.getChildAt(1).findViewById(R.id.user_name)).getText().toString());
            list.getChildAt(0).performClick();
            // The started screen gets a "type" extra that differs by relation: 1 for the friend's
            // row and 0 for the stranger's.
            assertEquals(1, shadowOf(near).getNextStartedActivity().getIntExtra("type", -1));
            list.getChildAt(1).performClick();
            assertEquals(0, shadowOf(near).getNextStartedActivity().getIntExtra("type", -1));
        } finally {
            // Cleared in finally, so a failed assertion cannot leave this position set for later
            // tests.
            System.clearProperty("baidu.location");
        }
    }
}
