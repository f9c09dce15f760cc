/*
 * Exercises one-to-one chat over the Tencent IM SDK as the tests run it. This covers the
 * conversation list on the main screen's contact tab; sending text, emoticons, voice and images;
 * loading earlier history; drafts; and resending or deleting a message that failed to send. The
 * fixtures create named accounts through direct server calls, log in through the real login
 * screen, and open a ChatActivity for a peer id. Several of them are package-visible so other
 * tests can reuse them. A login screen opened later would take a pending reply as its own, so
 * login and chat each wait for their own background requests to finish before they return.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.imlisten.ImSessionHelper;
import com.ralberen.tiexincha.imsdk.IMManager;
import com.ralberen.tiexincha.model.MessageItem;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.util.FileUtil;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversationType;
import com.tencent.TIMElemType;
import com.tencent.TIMManager;
import com.tencent.TIMMessageStatus;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Chat through the Tencent IM stand-in: conversations, sending, history, draft, resend. */
public class ChatTest extends AppTestBase {

    // ---- fixtures (FriendsTest uses them too) ----

    /** A new account with a name; returns its userId. */
    static int account(String phone, String name) throws Exception {
        // Every account uses the same password, which login types in.
        int id = register(phone, "secret1").getInt("userId");
        // Sets the name that conversation rows and chat titles show for this account.
        call("updateUserInfo", new JSONObject().put("userId", id).put("userName", name));
        return id;
    }

    /** Logs an account in through LoginActivity: the app's session and the IM login. */
    static void login(String phone) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.account, phone);
        type(login, R.id.password, "secret1");
        // Created before the click so it records the replies that the login sets off.
        Replies replies = new Replies();
        click(login, R.id.done);
        // A finishing login screen means the login succeeded.
        waitFor(login::isFinishing);
        // its location report goes on after it; a login screen opened next would take that reply as its own
        waitFor(() -> replies.codes.contains("updateUserLocation"));
    }

    static ActivityController<ChatActivity> chat(int peer) {
        // The peer is identified by its user id as a string, in a one-to-one (C2C) conversation.
        Intent intent = new Intent().putExtra("identify", String.valueOf(peer))
                .putExtra("type", TIMConversationType.C2C);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ChatActivity.class)).setup();
        idle();
        // a login screen opened next would take the reply to its lookup of the peer's name (kept under the id)
        waitFor(() -> RequestCache.loadCacheByKey(String.valueOf(peer)) != null);
        // Robolectric keeps the activity's focus apart from the window's
        shadowOf(c.get()).setCurrentFocus(c.get().findViewById(R.id.input));
        return c;
    }

    static void send(ChatActivity chat, String text) {
        type(chat, R.id.input, text);
        click(chat, R.id.btn_send);
    }

    static ListView messages(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.list);
    }

    static MessageItem message(ChatActivity chat, int position) {
        return (MessageItem) messages(chat).getAdapter().getItem(position);
    }

    static ListView conversations(MainActivity main) {
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_contact");
        idle();
        return (ListView) main.findViewById(R.id.msg_list);
    }

    static View row(ListView list, int position) {
        // Makes a fresh row view without recycling, so it shows the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Logs a new account in; returns another new account's userId. */
    private static int loggedInWithPeer() throws Exception {
        String phone = newPhone();
        account(phone, "阿丙");
        login(phone);
        // Returns a second account that has never logged in; only the first one has a session.
        return account(newPhone(), "阿丁");
    }

    /** B (logged in) sends one text to a new account A; returns A's phone. */
    private String someoneWrites(String text) throws Exception {
        String phoneA = newPhone(), phoneB = newPhone();
        int a = account(phoneA, "阿甲");
        account(phoneB, "阿乙");
        login(phoneB);
        // B writes to A, and the caller logs in as A afterwards to see the message arrive.
        send(chat(a).get(), text);
        return phoneA;
    }

    // ---- conversations (ContactFragment's left tab) ----

    @Test
    public void aMessageOneUserSendsReachesTheOther() throws Exception {
        login(someoneWrites("你好，在吗"));
        MainActivity main = launchMain();
        ListView list = conversations(main);
        // Waits until there is one row and the sender's name has loaded, because both arrive
        // asynchronously.
        waitFor(() -> list.getCount() == 1 && rowText(list, 0, R.id.name).equals("阿乙"));
        assertEquals("你好，在吗", rowText(list, 0, R.id.last_message));
        assertEquals("1", rowText(list, 0, R.id.unread_num));

        // opening it shows the message; once read, the count goes
        list.performItemClick(null, 0, 0);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        assertEquals("你好，在吗", message(c.get(), 0).getSummary().toString());
        assertFalse(message(c.get(), 0).isSelf());
        // After pause and idle the row's unread count is invisible, though it still takes up
        // space.
        c.pause();
        idle();
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.unread_num).getVisibility());
    }

    @Test
    public void longPressDeletesAConversation() throws Exception {
        login(someoneWrites("删掉我"));
        ListView list = conversations(launchMain());
        waitFor(() -> list.getCount() == 1);
        // Calls the long-click listener directly; it is given no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertEquals(0, list.getCount());
        // Deletion removes the conversation from the IM SDK as well as from the list.
        assertEquals(0, TIMManager.getInstance().getConversationCount());
    }

    @Test
    public void theConversationListListensOnlyWhileItIsShown() throws Exception {
        loggedInUser();
        MainActivity main = launchMain();
        conversations(main);
        // Recorded once the tab is shown. Leaving the tab and coming back must end at the same
        // count, so observers are not stacked up.
        int listening = ImSessionHelper.getInstance().countObservers();
        click(main, R.id.tab_right);
        click(main, R.id.tab_left);
        assertEquals(listening, ImSessionHelper.getInstance().countObservers());
    }

    private static Intent tap(MainActivity main, int id, Class<?> expected) {
        // The entry buttons sit in the view that holds the conversation list.
        click((View) conversations(main).getParent(), id);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void theConversationTabLeadsToMyHomeMyNetworkAndPeopleNearby() throws Exception {
        // When logged out, my home leads to the login screen instead.
        tap(launchMain(), R.id.person_home, LoginActivity.class); // logged out
        UserInfo me = loggedInUser();
        MainActivity main = launchMain();
        assertEquals(me.userId, tap(main, R.id.person_home, PersonHomeActivity.class).getIntExtra("userId", 0));
        tap(main, R.id.my_renmai, RenmaiMainActivity.class);
        tap(main, R.id.near_person, ChatNearPersonActivity.class);
    }

    // ---- ChatActivity ----

    @Test
    public void sendsTextWithAnEmoticonAndNothingWhenEmpty() throws Exception {
        ChatActivity chat = chat(loggedInWithPeer()).get();
        View sendButton = chat.findViewById(R.id.btn_send);
        // The send button is hidden while the input is empty.
        assertEquals(View.GONE, sendButton.getVisibility());
        click(chat, R.id.btnEmoticon);
        ViewGroup panel = (ViewGroup) chat.findViewById(R.id.emoticonPanel);
        ((ViewGroup) panel.getChildAt(0)).getChildAt(2).performClick();
        TextView input = (TextView) chat.findViewById(R.id.input);
        input.append("好");
        click(chat, R.id.btn_send);
        // Sending clears the input, so the button hides again.
        assertEquals(View.GONE, sendButton.getVisibility());
        MessageItem sent = message(chat, 0);
        assertEquals(TIMMessageStatus.SendSucc, sent.getMessage().status());
        // The emoticon becomes the message's first element, a face element, ahead of the text.
        assertEquals(TIMElemType.Face, sent.getMessage().getElement(0).getType());
        CharSequence shown = sent.getSummary();
        // The summary draws the emoticon as exactly one image span.
        assertEquals(1, ((android.text.Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
    }

    /** The recorder times itself by the wall clock. */
    private static void hold(View v, long ms) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The event times alone are not enough, since the recorder times itself by the clock; the
        // sleep makes the real gap of ms.
        Thread.sleep(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void holdingToTalkSendsVoice() throws Exception {
        ChatActivity chat = chat(loggedInWithPeer()).get();
        click(chat, R.id.btn_voice);
        View talk = chat.findViewById(R.id.voice_panel);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // 100 ms is too short: a toast appears and nothing is sent.
        hold(talk, 100);
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.chat_audio_too_short)));
        assertEquals(0, messages(chat).getCount());
        hold(talk, 1100);
        assertEquals(TIMElemType.Sound, message(chat, 0).getMessage().getElement(0).getType());
        assertEquals(TIMMessageStatus.SendSucc, message(chat, 0).getMessage().status());
        // 1100 ms is shown as 1", in whole seconds.
        assertEquals("1\"", ((TextView) ((ViewGroup) row(messages(chat), 0).findViewById(R.id.rightMessage))
                .getChildAt(0)).getText().toString());
    }

    @Test
    public void sendsAnImageThroughThePickerAndThePreviewAndShowsItFullScreen() throws Exception {
        // Writes a 40x30 PNG to the public pictures folder so the picker has an image to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "photo.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatActivity chat = chat(loggedInWithPeer()).get();
        click(chat, R.id.btn_image);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity picker = launch(MultiImageSelectorActivity.class, pick);
        // one tap selects, then OK
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) layout.getChildAt(0)).performItemClick(null, 0, 0);
        layout.getChildAt(1).performClick();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();

        // Choosing an image opens a preview first; the image is sent only once the preview is
        // confirmed.
        Intent previewIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        ImagePreviewActivity preview = launch(ImagePreviewActivity.class, previewIntent);
        click(preview, R.id.right_text);
        shadowOf(chat).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        idle();
        MessageItem sent = message(chat, 0);
        assertEquals(TIMElemType.Image, sent.getMessage().getElement(0).getType());
        assertEquals(TIMMessageStatus.SendSucc, sent.getMessage().status());

        row(messages(chat), 0).findViewById(R.id.rightMessage).performClick();
        ImageViewActivity view = follow(chat, ImageViewActivity.class);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // The full-screen view shows the image at its original width of 40.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aPhotoTaggedAsTurnedIsShownUpright() throws Exception {
        File photo = new File(FileUtil.getFilePath("turned.jpg"));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The tag says rotate 270, while the pixels stay 40 wide and 30 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        ImageViewActivity view = launch(ImageViewActivity.class,
                new Intent(app, ImageViewActivity.class).putExtra("filename", "turned.jpg"));
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // Rotating a 40x30 image by 270 makes it 30 wide, so the viewer applied the tag rather
        // than showing the stored pixels as they are.
        assertEquals(30, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void scrollingToTheTopLoadsEarlierMessages() throws Exception {
        String phoneA = newPhone(), phoneB = newPhone();
        int a = account(phoneA, "阿甲"), b = account(phoneB, "阿乙");
        login(phoneB);
        ChatActivity chat = chat(a).get();
        // Sends 21 messages, one more than the chat shows when it opens.
        for (int i = 1; i <= 21; i++) {
            send(chat, "第" + i + "条");
        }
        login(phoneA);
        ChatActivity read = chat(b).get();
        ListView list = messages(read);
        // Opening shows the latest 20, oldest first, so message 1 is left out.
        assertEquals(20, list.getCount());
        assertEquals("第2条", message(read, 0).getSummary().toString());
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // The first visible row is 0 and the total is 20, meaning the top is reached; the list
        // coming to rest then asks for earlier messages.
        scroll.onScroll(list, 0, 5, 20);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        // The one earlier message is added at the top.
        assertEquals(21, list.getCount());
        assertEquals("第1条", message(read, 0).getSummary().toString());
    }

    @Test
    public void whatIsLeftTypedStaysAsADraft() throws Exception {
        int b = loggedInWithPeer();
        ActivityController<ChatActivity> c = chat(b);
        type(c.get(), R.id.input, "还没写完");
        // Pausing with text still in the input saves it as a draft.
        c.pause();
        ListView list = conversations(launchMain());
        assertEquals(1, list.getCount());
        // The conversation row shows the draft behind a draft marker.
        assertEquals("[草稿]还没写完", rowText(list, 0, R.id.last_message));
        // Opening the chat again puts the draft back in the input.
        assertEquals("还没写完", text(chat(b).get(), R.id.input));
    }

    // ---- checks ----

    private static AlertDialog longPress(ChatActivity chat, int position) {
        ListView list = messages(chat);
        // getChildAt counts visible children, so it matches the message position only while every
        // row is on screen.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A callback that ignores both outcomes, for IM calls whose result the tests read some other
     * way.
     */
    static final TIMCallBack IGNORE = new TIMCallBack() {
        @Override
        public void onError(int code, String desc) {
        }

        @Override
        public void onSuccess() {
        }
    };

    @Test
    public void aFailedSendIsMarkedAndCanBeResentOrDeleted() throws Exception {
        int b = loggedInWithPeer();
        ChatActivity chat = chat(b).get();
        UserInfo me = UserInfo.getCurrent(app);
        // Logging out of IM makes the next send fail.
        IMManager.logout(IGNORE); // the IM connection is lost
        idle();
        send(chat, "发不出去");
        assertEquals(TIMMessageStatus.SendFail, message(chat, 0).getMessage().status());
        // The failed row shows its error mark.
        assertEquals(View.VISIBLE, row(messages(chat), 0).findViewById(R.id.sendError).getVisibility());

        // Logs back in with the stored signature so that the resend can succeed.
        IMManager.login(String.valueOf(me.userId), me.userSig, IGNORE);
        idle();
        AlertDialog menu = longPress(chat, 0);
        // A failed message offers two actions, with resend at index 1; once the message is sent,
        // only delete remains.
        assertEquals(2, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 1, 1); // resend
        idle();
        // Resending replaces the failed message instead of adding a second one.
        assertEquals(1, messages(chat).getCount());
        assertEquals(TIMMessageStatus.SendSucc, message(chat, 0).getMessage().status());

        menu = longPress(chat, 0);
        assertEquals(1, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 0, 0); // delete
        idle();
        assertEquals(0, messages(chat).getCount());
        // Reopening the chat loads nothing, so the deleted message is gone from the stored
        // conversation and not only from this screen.
        assertEquals(0, messages(chat(b).get()).getCount()); // gone from the conversation too
    }
}
