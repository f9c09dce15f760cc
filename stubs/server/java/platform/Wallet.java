// Stand-in for the app's platform server: fee orders, commissions, withdrawals and agents (nothing is paid for real).
package platform;

import static platform.PlatformServer.now;
import static platform.PlatformServer.required;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps fee orders and a commission ledger in memory only: openFee checks the price and returns
 * payment parameters, an order counts as paid only after markPaid is called, and checkTransaction
 * then extends the shop's pack or the payer's VIP period once and credits referrer and agent
 * commissions.
 */
class Wallet {
    static class Order {
        String no, feesCode;
        Accounts.User payer;
        Market.Shop shop;
        int months, amt;
        boolean paid, settled;
        long end;
    }

    private record Entry(Accounts.User user, int amt, String type, String name, long at, int status, String statusText) {}

    /** Package prices in fen by months, as the app's package pages offer them. */
    private static final Map<String, Map<Integer, Integer>> PRICES = Map.of(
            "SERVICE_PACK", Map.of(1, 4000, 3, 11000, 6, 20000, 12, 40000),
            "SERVICE_VIP_USER", Map.of(1, 1200, 6, 6000, 12, 10000));
    private static final int SALESMAN_PERCENT = 30, AGENT_PERCENT = 10;
    private final PlatformServer s;
    private final Map<String, Order> orders = new HashMap<>();
    private final List<Entry> ledger = new ArrayList<>();

    Wallet(PlatformServer s) {
        this.s = s;
    }

    JSONObject openFee(JSONObject d) throws JSONException {
        Order o = new Order();
        o.feesCode = d.optString("feesCode");
        o.months = d.optInt("months");
        o.amt = d.optInt("amt");
        Map<Integer, Integer> prices = PRICES.get(o.feesCode);
        if (prices == null) throw new PlatformServer.Fail("unknown fee: " + o.feesCode);
        if (!Objects.equals(prices.get(o.months), o.amt)) throw new PlatformServer.Fail("no package of " + o.months + " months at " + o.amt);
        o.payer = s.accounts.user(d.optInt("userId"));
        if (o.feesCode.equals("SERVICE_PACK")) o.shop = s.market.shop(d.optString("shopId"));
        o.no = s.newId("T");
        orders.put(o.no, o);
        String nonce = Long.toHexString(PlatformServer.RANDOM.nextLong()), time = String.valueOf(now() / 1000);
        // The sign is just a hex String hash of order number, nonce and time, not a signature made
        // with a merchant key as WeChat Pay requires, and the appid and partnerid are fixed
        // placeholder values.
        return new JSONObject().put("appid", "wx-stand-in").put("partnerid", "stand-in").put("prepayid", "prepay-" + o.no)
                .put("noncestr", nonce).put("timestamp", time).put("package", "Sign=WXPay")
                .put("sign", Integer.toHexString((o.no + nonce + time).hashCode())).put("transactionNo", o.no).put("feesCode", o.feesCode);
    }

    void markPaid(String transactionNo) {
        Order o = orders.get(transactionNo);
        if (o == null) throw new IllegalArgumentException("no such order: " + transactionNo);
        o.paid = true;
    }

    JSONObject checkTransaction(JSONObject d) throws JSONException {
        Order o = orders.get(d.optString("transactionNo"));
        if (o == null || !o.feesCode.equals(d.optString("feesCode"))) throw new PlatformServer.Fail("no such order");
        if (!o.paid) throw new PlatformServer.Fail(2, "the order is not paid yet");
        if (!o.settled) {
            o.settled = true;
            if (o.shop != null) {
                o.end = o.shop.packEnd = plusMonths(o.shop.packEnd, o.months);
                o.shop.paid += o.amt;
                credit(o.shop.referrer, o.amt * SALESMAN_PERCENT / 100, "Promotion commission", o.shop.name);
                credit(agentOf(o.shop), o.amt * AGENT_PERCENT / 100, "Agent commission", o.shop.name);
            } else {
                o.end = o.payer.vipEnd = plusMonths(o.payer.vipEnd, o.months);
            }
        }
        return new JSONObject().put("transactionNo", o.no).put("feesCode", o.feesCode).put("endDateStamp", o.end / 1000)
                .put("endDate", Market.date(o.end));
    }

    private static long plusMonths(long end, int months) {
        return Instant.ofEpochMilli(Math.max(end, now())).atZone(ZoneId.systemDefault()).plusMonths(months).toInstant().toEpochMilli();
    }

    private void credit(Accounts.User u, int amt, String type, String name) {
        if (u != null && amt > 0) ledger.add(0, new Entry(u, amt, type, name, now(), 0, "Credited"));
    }

    /** An agent serves the shops in the city (first two area ids) of the area they applied for. */
    private static String city(String areaId) {
        String[] p = areaId.split("-");
        return p.length < 2 ? "?" + areaId : p[0] + "-" + p[1];
    }

    private Accounts.User agentOf(Market.Shop sh) {
        for (Accounts.User u : s.accounts.users.values()) {
            s.accounts.settle(u);
            if (u.agentStatus == 20 && city(u.areaId).equals(city(sh.areaId))) return u;
        }
        return null;
    }

    private List<Market.Shop> shops(Accounts.User u, boolean asAgent) {
        List<Market.Shop> out = new ArrayList<>();
        for (Market.Shop sh : s.market.shops.values())
            if (sh.active && (asAgent ? u.agentStatus == 20 && city(u.areaId).equals(city(sh.areaId)) : sh.referrer == u)) out.add(sh);
        return out;
    }

    private int sum(Accounts.User u, String type) {
        return ledger.stream().filter(e -> e.user == u && (type == null || e.type.equals(type))).mapToInt(Entry::amt).sum();
    }

    JSONObject income(JSONObject d) throws JSONException {
        Accounts.User u = s.accounts.user(d.optInt("userId"));
        s.accounts.settle(u);
        List<Market.Shop> mine = shops(u, false), area = shops(u, true);
        int sales = sum(u, "Promotion commission"), agent = sum(u, "Agent commission");
        return new JSONObject().put("allIncome", sales + agent).put("salesManIncome", sales).put("agentIncome", agent)
                .put("myBalance", sum(u, null)).put("sellerCount", mine.size())
                .put("sellerPayCount", mine.stream().filter(sh -> sh.paid > 0).count()).put("agentSellerCount", area.size())
                .put("agentSellerPayCount", area.stream().filter(sh -> sh.paid > 0).count()).put("agentId", u.agentId)
                .put("areaId", u.areaId).put("areaName", s.catalog.areaName(u.areaId)).put("agentStatus", u.agentStatus)
                .put("userAuthStatus", u.authStatus == 20 ? 1 : 0).put("level", Accounts.level(u)).put("isVip", Accounts.isVip(u) ? 1 : 0);
    }

    JSONObject incomeDetail(JSONObject d) throws JSONException {
        Accounts.User u = s.accounts.user(d.optInt("userId"));
        List<JSONObject> out = new ArrayList<>();
        for (Entry e : ledger)
            if (e.user == u) out.add(new JSONObject().put("transAmt", e.amt).put("transType", e.type).put("transName", e.name)
                    .put("transDate", e.at).put("transStatus", e.status).put("transStatusText", e.statusText));
        return PlatformServer.page(new JSONObject(), out, d);
    }

    JSONObject feeSellers(JSONObject d) throws JSONException {
        boolean asAgent = d.optString("salesManId").isEmpty();
        Accounts.User u = asAgent ? null : s.accounts.bySalesMan(d.optString("salesManId"));
        for (Accounts.User a : s.accounts.users.values()) if (asAgent && a.agentId.equals(d.optString("agentId"))) u = a;
        if (u == null) throw new PlatformServer.Fail("no such agent: " + d.optString("agentId"));
        if (asAgent && !city(u.areaId).equals(city(d.optString("areaId")))) throw new PlatformServer.Fail("not your area: " + d.optString("areaId"));
        List<JSONObject> out = new ArrayList<>();
        for (Market.Shop sh : shops(u, asAgent))
            out.add(new JSONObject().put("shopId", sh.id).put("shopName", sh.name).put("logoImgIdFullPath", s.url(sh.logo)).put("allFee", sh.paid));
        return PlatformServer.page(new JSONObject(), out, d);
    }

    JSONObject withdraw(JSONObject d) throws JSONException {
        Accounts.User u = s.accounts.user(d.optInt("userId"));
        int amt = d.optInt("amt");
        if (amt <= 0 || amt > sum(u, null)) throw new PlatformServer.Fail("the amount is more than your balance");
        String name = required(d, "targetName"), account = required(d, "targetAccount");
        s.accounts.useCode("W", d);
        ledger.add(0, new Entry(u, -amt, "Withdrawal to Alipay", name + " " + account, now(), 1, "Processing"));
        return new JSONObject().put("myBalance", sum(u, null));
    }

    JSONObject registAgent(JSONObject d) throws JSONException {
        Accounts.User u = s.accounts.user(d.optInt("userId"));
        if (u.agentStatus == 10 || u.agentStatus == 20) throw new PlatformServer.Fail("you have applied already");
        String area = required(d, "areaId");
        required(d, "name");
        required(d, "contactNumber");
        u.areaId = area;
        u.agentId = s.newId("A");
        u.agentStatus = 10;
        return new JSONObject().put("agentId", u.agentId).put("agentStatus", u.agentStatus);
    }
}
