/*
 * Checks the money-making screens: the promoter's income and balance, promoters near the device,
 * an agent's own area, and the agent application with its checks. referredShop builds the server
 * state: a new owner registers a shop linked to a promoter's salesManId or to an area id, and can
 * pay for a package that is then settled. Those paid shops produce the incomes the screens later
 * show. Screens are reached from the Me tab or launched directly, and results are checked on
 * screen and through MyIncomeRequest. Tests that need a device position set a system property and
 * clear it in finally.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.IncomeInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.CheckTransactionStatusRequest;
import com.ralberen.tiexincha.request.LoginRequest;
import com.ralberen.tiexincha.request.MyIncomeRequest;
import com.ralberen.tiexincha.request.OpenFeeServiceRequest;
import com.ralberen.tiexincha.request.UpdateUserLocationRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Make money: the promoter's income, nearby promoters, the agent's area and the agent application. */
public class MakeMoneyTest extends AppTestBase {
    /**
     * Area ids in the dash-joined form that registMerch and the agent application take; GUANGZHOU
     * is used as an agent's area and BEIJING is picked in the application.
     */
    private static final String GUANGZHOU = "440000-440100-440106-440106005", BEIJING = "110000-110100-110105-110105001";

    /** A new owner opens a shop brought in by the promoter (salesManId) in the area; if it pays, a month's package is paid and settled. */
    static String referredShop(String salesManId, String areaId, String name, boolean pays) throws Exception {
        // Each call registers a new owner, so one promoter can bring in several shops.
        int owner = register(newPhone(), "secret1").getInt("userId");
        // Callers pass null for whichever link, salesManId or areaId, they are not testing.
        JSONObject shop = call("registMerch", new JSONObject().put("userId", owner).put("shopName", name)
                .put("shopTypeId", 10101).put("phoneNO", "13800000000").put("locX", 114.0579).put("locY", 22.5431)
                .put("address", "深南大道").put("areaId", areaId).put("salesManId", salesManId)
                .put("openTime", "09:00").put("closeTime", "21:00"));
        if (pays) {
            // Opens a fee-service order for the new shop and its seller, and keeps the
            // transactionNo the server returns.
            String no = call(new OpenFeeServiceRequest(shop.getString("shopId"), shop.getString("sellerId"), owner,
                    1, 4000, 1)).getString("transactionNo");
            // The order is first marked paid on the server. The status check on the number with
            // the "#SERVICE_PACK" suffix then runs, in that order, to settle it.
            server.markOrderPaid(no);
            call(new CheckTransactionStatusRequest(no + "#SERVICE_PACK"));
        }
        return shop.getString("shopId");
    }

    /** MeFragment's "make money" → MutuallyBeneficialActivity, which hosts MutuallyBeneficialFragment. */
    static MutuallyBeneficialActivity openMakeMoney() {
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_me");
        // Lets the tab switch finish before make_money is clicked.
        idle();
        click(main, R.id.make_money);
        return follow(main, MutuallyBeneficialActivity.class);
    }

    private static View row(Activity a, int listId, int nameId, String name) {
        // Scans only the list's direct children, the rows currently laid out, for one whose nameId
        // text equals name. It returns null if no row matches or a row lacks that view.
        ViewGroup list = (ViewGroup) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shopName = (TextView) list.getChildAt(i).findViewById(nameId);
            if (shopName != null && name.equals(shopName.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static void openRow(Activity a, int listId, String name, String shopId) {
        // Rows appear asynchronously, so the row is awaited before the click; the click must start
        // ShopActivity with the given shopId.
        waitFor(() -> row(a, listId, R.id.shop_name, name) != null);
        row(a, listId, R.id.shop_name, name).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(shopId, shop.getStringExtra("shopId"));
    }

    @Test
    public void makeMoneyShowsMyIncomeAndBalance() throws Exception {
        UserInfo me = loggedInUser();
        // One paid shop brought in by me, with no area id.
        referredShop(me.salesManId, null, "推广小店", true);

        MutuallyBeneficialActivity money = openMakeMoney();
        // Income loads asynchronously; once it shows 12.00, the balance is expected to show the
        // same amount.
        waitFor(() -> "12.00".equals(text(money, R.id.my_income)));
        assertEquals("12.00", text(money, R.id.my_balance));
    }

    @Test
    public void myIncomeListsTheShopsIBroughtInAndOpensTheWallet() throws Exception {
        UserInfo me = loggedInUser();
        String paid = referredShop(me.salesManId, null, "推广面馆", true);
        // The unpaid shop counts in shop_pushed_num ("2") but not in shop_pushed_cost ("1"), and
        // it leaves the income at 12.00.
        referredShop(me.salesManId, null, "未付费小店", false);
        MutuallyBeneficialActivity money = launch(MutuallyBeneficialActivity.class);
        waitFor(() -> "12.00".equals(text(money, R.id.my_income)));

        click(money, R.id.btn_goto_income);
        MutuallyBeneficialIncomeActivity income = follow(money, MutuallyBeneficialIncomeActivity.class);
        assertEquals("2", text(income, R.id.shop_pushed_num));
        assertEquals("1", text(income, R.id.shop_pushed_cost));
        // A promoter who is not an agent does not see the agency income panel.
        assertEquals(View.GONE, income.findViewById(R.id.agency_income_panel).getVisibility());
        openRow(income, R.id.list_recommend_shop, "推广面馆", paid);
        click(income, R.id.right_text);
        // The title's right text opens a ShareDialogFragment tagged "share".
        assertTrue(income.getSupportFragmentManager().findFragmentByTag("share") instanceof ShareDialogFragment);

        click(income, R.id.me_wallet);
        MeWalletActivity wallet = follow(income, MeWalletActivity.class);
        // Only the ending of the wallet total is checked, so any prefix before the amount is
        // ignored.
        assertTrue(text(wallet, R.id.total_change).endsWith("12.00"));
    }

    @Test
    public void aNearbyPromoterOpensTheirIncome() throws Exception {
        // The other promoter is registered but never logged in; the logged-in user is a separate
        // account.
        JSONObject other = register(newPhone(), "secret1");
        referredShop(other.getString("salesManId"), null, "他的小店", true);
        // Random coordinates keep other tests' promoters away from this spot, so the first
        // promoter row is expected to be this one.
        double lat = 30 + Math.random(), lng = 120 + Math.random();
        // UpdateUserLocationRequest takes longitude before latitude, while the property below is
        // written as "lat,lng".
        call(new UpdateUserLocationRequest(other.getString("salesManId"), lng, lat));
        loggedInUser();
        // The property is needed only for the launch and the first load; finally clears it even if
        // the wait times out.
        System.setProperty("baidu.location", lat + "," + lng);
        MutuallyBeneficialActivity money;
        try {
            money = launch(MutuallyBeneficialActivity.class);
            waitFor(() -> ((ViewGroup) money.findViewById(R.id.list_promotion)).getChildCount() > 0);
        } finally {
            System.clearProperty("baidu.location");
        }

        ((ViewGroup) money.findViewById(R.id.list_promotion)).getChildAt(0).performClick();
        OtherIncomeActivity theirs = follow(money, OtherIncomeActivity.class);
        waitFor(() -> "12.00".equals(text(theirs, R.id.my_income)));
        assertEquals("1", text(theirs, R.id.shop_pushed_num));
        assertEquals("1", text(theirs, R.id.shop_pushed_cost));
        click(theirs, R.id.call);
        // The call button dials the promoter's registered phone number.
        assertEquals("tel:" + other.getString("phoneNO"), shadowOf(theirs).getNextStartedActivity().getDataString());
        click(theirs, R.id.send_sms);
        Intent chat = shadowOf(theirs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void comingBackReloadsTheFirstPageOfPromoters() throws Exception {
        double lat = 30 + Math.random(), lng = 120 + Math.random();
        // A random spot with one registered promoter, so the list has at least one row to load.
        call(new UpdateUserLocationRequest(register(newPhone(), "secret1").getString("salesManId"), lng, lat));
        loggedInUser();
        System.setProperty("baidu.location", lat + "," + lng);
        try {
            ActivityController<MutuallyBeneficialActivity> money =
                    Robolectric.buildActivity(MutuallyBeneficialActivity.class).setup();
            ViewGroup list = (ViewGroup) money.get().findViewById(R.id.list_promotion);
            // Waits until the first load is done: the list has rows and the logged-in user's own
            // income shows 0.00.
            waitFor(() -> list.getChildCount() > 0 && "0.00".equals(text(money.get(), R.id.my_income)));
            // The newcomer gets a name and the same spot only after the first load, so only a
            // reload can show them.
            JSONObject newcomer = register(newPhone(), "secret1");
            call("updateUserInfo", new JSONObject().put("userId", newcomer.getInt("userId")).put("userName", "新来的推广员"));
            call(new UpdateUserLocationRequest(newcomer.getString("salesManId"), lng, lat));
            // Pausing and resuming must reload the first page of promoters; the newcomer is then
            // found by user_name.
            money.pause().resume(); // back from another screen
            waitFor(() -> row(money.get(), R.id.list_promotion, R.id.user_name, "新来的推广员") != null);
        } finally {
            System.clearProperty("baidu.location");
        }
    }

    @Test
    public void anAgentSeesTheShopsOfTheirArea() throws Exception {
        String phone = newPhone();
        int userId = register(phone, "secret1").getInt("userId");
        call("registAgent", new JSONObject().put("userId", userId).put("areaId", GUANGZHOU).put("address", "广州")
                .put("name", "李四").put("contactNumber", phone));
        // Logs in again after registering as an agent and saves that reply, so the app's saved
        // user carries the agent data.
        UserInfo.fromJson(call(new LoginRequest(phone, "secret1"))).save(app);
        // A paid shop with no promoter, placed in the agent's area.
        String shopId = referredShop(null, GUANGZHOU, "天河代理区小店", true);

        MutuallyBeneficialActivity money = launch(MutuallyBeneficialActivity.class);
        waitFor(() -> "4.00".equals(text(money, R.id.my_income)));
        click(money, R.id.btn_goto_income);
        // peekNextStartedActivity leaves the intent for follow. parcelled round-trips the
        // IncomeInfo through a Parcel with its CREATOR, and the level must come through as 2.
        IncomeInfo sent = shadowOf(money).peekNextStartedActivity().getParcelableExtra("income_info");
        assertEquals(2, parcelled(sent, IncomeInfo.CREATOR).getLevel());   // the income travels in Intents, as a Parcelable
        MutuallyBeneficialIncomeActivity income = follow(money, MutuallyBeneficialIncomeActivity.class);
        // For an agent the agency panel opens the agent income screen, which shows the region and
        // lists the area's shop.
        click(income, R.id.agency_income_panel);
        MutuallyBeneficialMyAgentIncomeActivity agent = follow(income, MutuallyBeneficialMyAgentIncomeActivity.class);
        assertTrue(text(agent, R.id.agent_regional).contains("广州市"));
        openRow(agent, R.id.shop_promotion_list, "天河代理区小店", shopId);
    }

    @Test
    public void aStrangerIsSentToLogInForIncomeAndWallet() {
        MutuallyBeneficialActivity money = launch(MutuallyBeneficialActivity.class);
        // Logged out, both buttons start LoginActivity. getNextStartedActivity takes each intent,
        // so every pass checks only its own click.
        for (int id : new int[] {R.id.btn_goto_income, R.id.me_wallet}) {
            click(money, id);
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(money).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theHiringPageTakesAnAgentApplication() throws Exception {
        UserInfo me = loggedInUser();
        MutuallyBeneficialActivity money = launch(MutuallyBeneficialActivity.class);
        click(money, R.id.promotional_person_hiring);
        PromotionalPersonHiringActivity hiring = follow(money, PromotionalPersonHiringActivity.class);
        click(hiring, R.id.contact_us);
        // The contact button dials a fixed service number.
        assertEquals("tel:4000000000", shadowOf(hiring).getNextStartedActivity().getDataString());
        click(hiring, R.id.apply);
        ApplyInfoEditorActivity apply = follow(hiring, ApplyInfoEditorActivity.class);

        click(apply, R.id.owner_regional_panel);
        // The region panel starts AreaSelectActivity for a result. The test answers it with an
        // area id and address, as that screen would.
        ShadowActivity.IntentForResult pick = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals(AreaSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(apply).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("area_id", BEIJING).putExtra("address", "北京市 北京市 朝阳区 建外街道"));
        type(apply, R.id.name, "王五");
        type(apply, R.id.contact_number, "13800001111");
        click(apply, R.id.apply);
        // The editor finishes once the application has been sent.
        waitFor(apply::isFinishing);

        // Read straight from the server: the application must be stored with the picked area and
        // agentStatus 20.
        JSONObject income = call(new MyIncomeRequest(me.salesManId, me.userId, null));
        assertEquals(BEIJING, income.getString("areaId"));
        assertEquals(20, income.getInt("agentStatus"));
    }

    @Test
    public void anApplicationNeedsNameContactAndRegion() throws Exception {
        loggedInUser();
        ApplyInfoEditorActivity apply = launch(ApplyInfoEditorActivity.class);
        // The checks run in order (name, then number, then region), and each toast names the first
        // field still missing.
        click(apply, R.id.apply);
        assertEquals(apply.getString(R.string.hint_no_real_name), ShadowToast.getTextOfLatestToast());
        type(apply, R.id.name, "王五");
        click(apply, R.id.apply);
        assertEquals(apply.getString(R.string.hint_no_number), ShadowToast.getTextOfLatestToast());
        type(apply, R.id.contact_number, "13800001111");
        click(apply, R.id.apply);
        assertEquals(apply.getString(R.string.hint_no_address), ShadowToast.getTextOfLatestToast());
        // The editor stays open while any field is missing.
        assertTrue(!apply.isFinishing());
    }

    @Test
    public void agentsAndPendingApplicantsCannotApplyAndStrangersMustLogIn() throws Exception {
        PromotionalPersonHiringActivity hiring = launch(PromotionalPersonHiringActivity.class);
        // While logged out, apply sends the user to log in first.
        click(hiring, R.id.apply);
        Intent login = shadowOf(hiring).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        UserInfo me = loggedInUser();
        // Once a user is saved and the login returns RESULT_OK, the hiring screen goes straight on
        // to the application editor.
        shadowOf(hiring).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(ApplyInfoEditorActivity.class.getName(),
                shadowOf(hiring).getNextStartedActivity().getComponent().getClassName());

        // Each agentState is paired with the toast the hiring screen shows for it: 20 with the
        // already-agent toast and 10 with the still-registering toast.
        int[] states = {20, 10};
        int[] toasts = {R.string.toast_already_agent, R.string.toast_regist_agent_ing};
        for (int i = 0; i < states.length; i++) {
            me.agentState = states[i];
            // Only the locally saved user is changed, so the screen's check works from the saved
            // state.
            me.save(app);
            click(hiring, R.id.apply);
            assertEquals(hiring.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // In both cases the screen only shows the toast and starts nothing.
            assertNull(shadowOf(hiring).getNextStartedActivity());
        }
    }
}
