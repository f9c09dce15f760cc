/*
 * Robolectric tests that drive the wallet screens end to end against AppTestBase's server. The
 * helpers build on one another: walletWithIncome logs in, earns 12.00 through
 * MakeMoneyTest.referredShop and opens the wallet from the me tab; accountScreen goes on to enter
 * an amount; codeScreen then fills in the Alipay name and account and reaches the code screen.
 * Each path sets the field me, which balance() uses to ask the server for the stored balance, so
 * withdrawals are checked on the server as well as on screen.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.MyIncomeRequest;

import java.time.Year;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The wallet: balance, the withdrawal flow (amount, Alipay account, code, success) and the paged records. */
public class WalletTest extends AppTestBase {
    /**
     * Set by walletWithIncome or directly by a test; balance() reads its ids, so it must be set
     * before balance() is called.
     */
    private UserInfo me;

    /** A logged-in promoter with 12.00 earned on one paid shop, whose wallet is opened from MeFragment. */
    private MeWalletActivity walletWithIncome() throws Exception {
        me = loggedInUser();
        MakeMoneyTest.referredShop(me.salesManId, null, "钱包小店", true);
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_me");
        idle();
        click(main, R.id.me_wallet);
        MeWalletActivity wallet = follow(main, MeWalletActivity.class);
        waitFor(() -> text(wallet, R.id.total_change).endsWith("12.00"));
        return wallet;
    }

    /**
     * Goes from the wallet to the amount screen and on to the Alipay account screen. The amount
     * must pass the withdrawal screen's checks (given, and no more than the 12.00 balance), or
     * follow finds no started activity.
     */
    private MeWalletCashWithdrawalMethodInfoEditorActivity accountScreen(String amount) throws Exception {
        MeWalletActivity wallet = walletWithIncome();
        click(wallet, R.id.cash_withdrawal);
        MeWalletCashWithdrawalActivity withdrawal = follow(wallet, MeWalletCashWithdrawalActivity.class);
        type(withdrawal, R.id.withdrawal_amount, amount);
        click(withdrawal, R.id.apply_withdrawal);
        return follow(withdrawal, MeWalletCashWithdrawalMethodInfoEditorActivity.class);
    }

    private MeWalletVerifyIdentityActivity codeScreen(String amount) throws Exception {
        MeWalletCashWithdrawalMethodInfoEditorActivity account = accountScreen(amount);
        type(account, R.id.name, "张三");
        // On the account screen, the Alipay account is typed into the view with the id
        // withdrawal_amount.
        type(account, R.id.withdrawal_amount, "zhangsan@alipay.example");
        click(account, R.id.submit);
        MeWalletVerifyIdentityActivity verify = follow(account, MeWalletVerifyIdentityActivity.class);
        // The code screen shows the logged-in user's phone as the account the code is sent to.
        assertEquals(me.phone, text(verify, R.id.account));
        return verify;
    }

    /**
     * Asks the server directly, bypassing the screens. The asserts show the value is in cents:
     * 12.00 earned reads as 1200, and after 5 is withdrawn it reads 700.
     */
    private int balance() throws Exception {
        return call(new MyIncomeRequest(me.salesManId, me.userId, null)).getInt("myBalance");
    }

    @Test
    public void aWithdrawalGoesToAlipayAndShowsInTheRecords() throws Exception {
        MeWalletVerifyIdentityActivity verify = codeScreen("5");
        click(verify, R.id.btn_get_vaild_code);
        // After the request, the code field fills in its six-digit code, so the test confirms
        // without typing one.
        waitFor(() -> text(verify, R.id.v_code).length() == 6);
        click(verify, R.id.confirm);
        waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
        MeWalletSubmitSuccessActivity success = follow(verify, MeWalletSubmitSuccessActivity.class);
        // 1200 − 500 = 700: the 5.00 left the balance once the withdrawal was confirmed.
        assertEquals(700, balance());

        click(success, R.id.viewing_withdrawal_records);
        MeWalletDetailsActivity details = follow(success, MeWalletDetailsActivity.class);
        ListView list = (ListView) details.findViewById(R.id.detail_list);
        // Two records, the 12.00 income and the withdrawal, with the withdrawal at position 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View withdrawal = list.getAdapter().getView(0, null, list);
        assertEquals("-5.00", ((TextView) withdrawal.findViewById(R.id.trans_amt)).getText().toString());
        String date = ((TextView) withdrawal.findViewById(R.id.trans_date)).getText().toString();
        // Only the year is checked, so the test passes on any day.
        assertTrue(date, date.contains(String.valueOf(Year.now().getValue())));

        // right_text on the success screen leads back to the wallet, which must then show 12.00 −
        // 5.00 = 7.00.
        click(success, R.id.right_text);
        MeWalletActivity again = follow(success, MeWalletActivity.class);
        waitFor(() -> text(again, R.id.total_change).endsWith("7.00"));
    }

    @Test
    public void theRecordsComeInPages() throws Exception {
        me = loggedInUser();
        // Eleven paid shops give eleven income records, one more than the at least ten that the
        // first load must show.
        for (int i = 0; i < 11; i++) MakeMoneyTest.referredShop(me.salesManId, null, "分页小店" + i, true);
        MeWalletDetailsActivity details = launch(MeWalletDetailsActivity.class);
        ListView list = (ListView) details.findViewById(R.id.detail_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 10);
        // Selecting row 9, the tenth, brings the end of the first page into view; the list must
        // then grow to all eleven records.
        list.setSelection(9);
        waitFor(() -> list.getAdapter().getCount() == 11);
    }

    @Test
    public void theAmountMustBeGivenAndWithinTheBalance() throws Exception {
        MeWalletActivity wallet = walletWithIncome();
        click(wallet, R.id.cash_withdrawal);
        MeWalletCashWithdrawalActivity withdrawal = follow(wallet, MeWalletCashWithdrawalActivity.class);
        click(withdrawal, R.id.apply_withdrawal);
        assertEquals(wallet.getString(R.string.apply_withdrawal_tip), ShadowToast.getTextOfLatestToast());
        type(withdrawal, R.id.withdrawal_amount, ".");
        // Clearing the toasts makes the next assert prove that "." raised a new toast, not the one
        // left over from the empty amount.
        ShadowToast.reset();
        click(withdrawal, R.id.apply_withdrawal);
        assertEquals(wallet.getString(R.string.apply_withdrawal_tip), ShadowToast.getTextOfLatestToast());
        type(withdrawal, R.id.withdrawal_amount, "12.01");
        click(withdrawal, R.id.apply_withdrawal);
        // 12.01 is one cent over the 12.00 balance, so it is refused and nothing starts.
        assertEquals(wallet.getString(R.string.change_balance_not_enough_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(withdrawal).getNextStartedActivity());
        // An amount equal to the whole balance is accepted.
        type(withdrawal, R.id.withdrawal_amount, "12");
        click(withdrawal, R.id.apply_withdrawal);
        follow(withdrawal, MeWalletCashWithdrawalMethodInfoEditorActivity.class);
    }

    @Test
    public void withdrawTappedBeforeTheBalanceCameInWaitsForIt() throws Exception {
        me = loggedInUser();
        MeWalletActivity wallet;
        synchronized (server) { // a slow server: the balance is not in yet
            wallet = launch(MeWalletActivity.class);
            click(wallet, R.id.cash_withdrawal);
        }
        // A tap made while the balance is still unknown starts no activity.
        assertNull(shadowOf(wallet).getNextStartedActivity());
        waitFor(() -> text(wallet, R.id.total_change).endsWith("0.00"));
        click(wallet, R.id.cash_withdrawal);
        MeWalletCashWithdrawalActivity withdrawal = follow(wallet, MeWalletCashWithdrawalActivity.class);
        // A new user has 0.00, which the withdrawal screen shows with the currency unit appended.
        assertEquals("0.00" + wallet.getString(R.string.rmb_unit), text(withdrawal, R.id.change_balance));
    }

    @Test
    public void theAlipayNameAndAccountMustBeGiven() throws Exception {
        MeWalletCashWithdrawalMethodInfoEditorActivity account = accountScreen("1");
        click(account, R.id.submit);
        assertEquals(account.getString(R.string.toast_no_pay_name), ShadowToast.getTextOfLatestToast());
        type(account, R.id.name, "张三");
        click(account, R.id.submit);
        assertEquals(account.getString(R.string.toast_no_pay_account), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void aMissingOrWrongCodeIsRefusedAndTheBalanceKept() throws Exception {
        MeWalletVerifyIdentityActivity verify = codeScreen("5");
        click(verify, R.id.confirm);
        assertEquals(verify.getString(R.string.toast_vaildate_code_invalid), ShadowToast.getTextOfLatestToast());
        click(verify, R.id.btn_get_vaild_code);
        waitFor(() -> text(verify, R.id.v_code).length() == 6);
        String code = text(verify, R.id.v_code);
        // Types a code that must differ from the issued one: 000000, or 000001 if 000000 was the
        // issued code.
        type(verify, R.id.v_code, code.equals("000000") ? "000001" : "000000");
        click(verify, R.id.confirm);
        waitForToast("wrong or expired validation code");
        assertNull(shadowOf(verify).getNextStartedActivity());
        // The balance stays at 1200 because nothing was withdrawn.
        assertEquals(1200, balance());
    }
}
