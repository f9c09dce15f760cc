/*
 * Drives the area picker from each screen that opens it for a result: a contact card, a shop
 * editor and a service form, and also drives it when it is launched on its own. The helpers chain
 * screens by hand. open clicks a view and launches the activity that the click started for a
 * result. pick selects a named row in an area list. returnTo hands a finished screen's result code
 * and intent back to its caller. The tests check what the picker shows when it opens, the area id
 * and address it returns, and the street part that is typed in or tuned on the map. They also
 * check that all four levels must be picked, from the top down.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AreaPickerTest extends AppTestBase {

    /** Hands the result of {@code step}, which {@code from} started for a result, back to {@code from}. */
    private static void returnTo(Activity from, Intent started, Activity step) {
        // The step must already have called finish, or its result code and intent may not be final
        // yet.
        assertTrue(step.isFinishing());
        ShadowActivity result = shadowOf(step);
        // Robolectric does not pass results between activities launched on their own, so the
        // caller's result handler is invoked by hand with the original request intent.
        shadowOf(from).receiveResult(started, result.getResultCode(), result.getResultIntent());
        // Runs the queued main-looper work, so whatever the caller does with the result has
        // happened before the next assertion.
        idle();
    }

    /** Clicks {@code id} on {@code from} and launches the screen it starts for a result. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        click(from, id);
        // Peeks rather than takes, so the request stays queued; pick and the tests take it
        // afterwards to pass to returnTo.
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        // Launches with the very intent the caller built, so the new screen gets the caller's
        // extras.
        return launch(cls, next.intent);
    }

    /** Picks {@code name} from the area list that {@code id} opens on the area picker. */
    private static void pick(AreaSelectActivity select, int id, String name) {
        AreaListActivity list = open(select, id, AreaListActivity.class);
        ListView areas = (ListView) list.findViewById(R.id.area_list);
        // The area list loads in the background, so the loop below would see no rows until at
        // least one has arrived.
        waitFor(() -> areas.getCount() > 0);
        for (int i = 0; i < areas.getCount(); i++) {
            // Matches on each item's toString and does not stop at the first match. If no row
            // matches, nothing is clicked, the list never finishes and returnTo's assertion fails.
            if (name.equals(areas.getAdapter().getItem(i).toString())) {
                areas.performItemClick(null, i, i);
            }
        }
        // This consumes the request that open only peeked at.
        returnTo(select, shadowOf(select).getNextStartedActivityForResult().intent, list);
    }

    /**
     * Goes from the top level down, because a level's list opens only once the level above it is
     * set.
     */
    private static void pickShenzhenStreet(AreaSelectActivity select) {
        pick(select, R.id.area_province, "广东省");
        pick(select, R.id.area_city, "深圳市");
        pick(select, R.id.area_area, "南山区");
        pick(select, R.id.area_street, "粤海街道");
    }

    private static BaiduMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.map_view)).getMap();
    }

    @Test
    public void aContactCardGetsTheAreaAndTheLocatedStreet() throws Exception {
        loggedInUser();
        RenmaiEditActivity card = launch(RenmaiEditActivity.class);
        AreaSelectActivity select = open(card, R.id.address_layout, AreaSelectActivity.class);
        // Taken after open has already launched the picker from the peeked copy; kept here to hand
        // the picker's result back later.
        Intent started = shadowOf(card).getNextStartedActivityForResult().intent;
        // no position given: the picker locates the user and shows the spot
        assertEquals(1, map(select).getOverlays().size());

        pickShenzhenStreet(select);
        assertEquals("粤海街道", text(select, R.id.area_street));
        click(select, R.id.right_text);
        Intent picked = shadowOf(select).getResultIntent();
        // Four hyphen-joined codes, one for each level picked.
        assertEquals("440000-440300-440305-440305001", picked.getStringExtra("area_id"));
        returnTo(card, started, select);
        // The card joins the four level names and the located street with single spaces.
        assertEquals("广东省 深圳市 南山区 粤海街道 深南大道1号", text(card, R.id.address));
    }

    @Test
    public void aShopKeepsItsSpotAndStreetWhenItsAreaIsPicked() throws Exception {
        UserInfo user = loggedInUser();
        user.shopId = openShop(user.userId, "选区小店");
        user.save(app);
        ShopInfoEditorActivity editor = launch(ShopInfoEditorActivity.class);
        // Waits for the shop's details to load, so the picker is opened with the shop's street and
        // spot.
        waitFor(() -> text(editor, R.id.shop_address).equals("深南大道"));
        AreaSelectActivity select = open(editor, R.id.address_layout, AreaSelectActivity.class);
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        // the shop's own spot and street are shown, nothing is located
        assertEquals("深南大道", text(select, R.id.address));
        // The map centres on the shop's stored longitude; the 1e-9 delta allows only for
        // floating-point rounding.
        assertEquals(114.0579, map(select).getMapStatus().target.longitude, 1e-9);

        pickShenzhenStreet(select);
        click(select, R.id.right_text);
        returnTo(editor, started, select);
        // The editor gets the level names followed by the street the shop already had, because the
        // picker kept it.
        assertEquals("广东省 深圳市 南山区 粤海街道 深南大道", text(editor, R.id.shop_address));
        // picked again, the picker shows only the street part of the address
        assertEquals("深南大道", text(open(editor, R.id.address_layout, AreaSelectActivity.class), R.id.address));
    }

    @Test
    public void theStreetAddressCanBeTypedIn() throws Exception {
        loggedInUser();
        AreaSelectActivity select = launch(AreaSelectActivity.class,
                new Intent(app, AreaSelectActivity.class).putExtra("address", ""));
        InputActivity input = open(select, R.id.address_layout, InputActivity.class);
        // The padding and the double space are typed on purpose: the picker must trim the ends and
        // collapse runs of spaces to one, as the next assertions expect.
        type(input, R.id.input_edit, "  科技园  南区 8号 ");
        click(input, R.id.right_text);
        returnTo(select, shadowOf(select).getNextStartedActivityForResult().intent, input);
        assertEquals("科技园 南区 8号", text(select, R.id.address));
        pickShenzhenStreet(select);
        click(select, R.id.right_text);
        // The returned address puts the four level names before the typed street, joined with
        // single spaces.
        assertEquals("广东省 深圳市 南山区 粤海街道 科技园 南区 8号",
                shadowOf(select).getResultIntent().getStringExtra("address"));
    }

    @Test
    public void theSpotIsFineTunedOnTheMap() throws Exception {
        AreaSelectActivity select = launch(AreaSelectActivity.class,
                new Intent(app, AreaSelectActivity.class).putExtra("address", ""));
        AreaSelectLocationCalibrationActivity calibration =
                open(select, R.id.map_view_cover, AreaSelectLocationCalibrationActivity.class);
        // the user drags the map
        map(calibration).setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(new LatLng(22.54, 113.93)).zoom(18).build()));
        idle();
        click(calibration, R.id.confirm);
        returnTo(select, shadowOf(select).getNextStartedActivityForResult().intent, calibration);
        // The picker's camera target and its first overlay both take the calibrated longitude,
        // 113.93, from the returned result.
        assertEquals(113.93, map(select).getMapStatus().target.longitude, 1e-9);
        assertEquals(113.93, map(select).getOverlays().get(0).getPosition().longitude, 1e-9);

        // the spot has no street yet: the picker asks for one
        pickShenzhenStreet(select);
        click(select, R.id.right_text);
        // A toast and a screen that is not finishing together show that confirm was refused and no
        // result was sent back.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.hint_input_shop_address_tip)));
        assertFalse(select.isFinishing());
    }

    @Test
    public void aServiceGetsTheAreaWithoutStreetOrMap() throws Exception {
        loggedInUser();
        PublishPersonalServiceActivity publish = launch(PublishPersonalServiceActivity.class);
        AreaSelectActivity select = open(publish, R.id.address_layout, AreaSelectActivity.class);
        Intent started = shadowOf(publish).getNextStartedActivityForResult().intent;
        // The service form hides the whole street-and-map panel.
        assertEquals(View.GONE, select.findViewById(R.id.address_panel).getVisibility());
        pickShenzhenStreet(select);
        click(select, R.id.right_text);
        // The same four-part id as the contact card gets, even without a street.
        assertEquals("440000-440300-440305-440305001", shadowOf(select).getResultIntent().getStringExtra("area_id"));
        returnTo(publish, started, select);
        assertEquals("广东省 深圳市 南山区 粤海街道", text(publish, R.id.address));
    }

    @Test
    public void allFourLevelsAreNeededAndEachLevelOpensOnlyBelowTheOneAbove() throws Exception {
        AreaSelectActivity select = launch(AreaSelectActivity.class,
                new Intent(app, AreaSelectActivity.class).putExtra("type", true));
        click(select, R.id.area_city);
        // A null here means tapping the city before a province has been chosen starts nothing.
        assertNull(shadowOf(select).getNextStartedActivityForResult());
        // Each confirm names the highest level still missing: first the province, then the city,
        // the area and the street in turn.
        click(select, R.id.right_text);
        assertEquals(app.getString(R.string.select_province_tip), ShadowToast.getTextOfLatestToast());
        pick(select, R.id.area_province, "广东省");
        click(select, R.id.right_text);
        assertEquals(app.getString(R.string.select_city_tip), ShadowToast.getTextOfLatestToast());
        pick(select, R.id.area_city, "深圳市");
        click(select, R.id.right_text);
        assertEquals(app.getString(R.string.select_area_tip), ShadowToast.getTextOfLatestToast());
        pick(select, R.id.area_area, "南山区");
        click(select, R.id.right_text);
        assertEquals(app.getString(R.string.select_street_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());

        // another province clears the levels below it
        pick(select, R.id.area_street, "粤海街道");
        // The street was set just before, so this checks that changing the province clears the
        // levels under it.
        pick(select, R.id.area_province, "北京市");
        assertEquals("", text(select, R.id.area_city));
        assertEquals("", text(select, R.id.area_street));
        click(select, R.id.right_text);
        // With the city cleared, confirm asks for the city again, not the street.
        assertEquals(app.getString(R.string.select_city_tip), ShadowToast.getTextOfLatestToast());
    }
}
