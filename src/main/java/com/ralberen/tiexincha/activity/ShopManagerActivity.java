/*
 * Management hub for the user's own shop. Each onResume requests a location fix, then fetches the
 * shop detail with those coordinates and shows the name, logo, service end date and counts. All
 * menu buttons share one click listener. Authentication and tag editing open only once the detail
 * has loaded and isServiceAvailable is set; otherwise a dialog offers the open-service screen. The
 * toolbar's right text asks to cancel the shop, and on a cancelShop reply the stored shop fields
 * are cleared and the screen closes.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CancelShopRequest;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.LocationHelper;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 商家管理中心 页面
 */
public class ShopManagerActivity extends ToolbarActivity {

    private ImageView shopPicView;
    private TextView shopNameView;
    private TextView vipDueDateView;//会员有效期
    private TextView viewedNumView;
    private TextView productNumView;
    private TextView collectNumView;

    /**
     * Re-read on every onResume, before the location callback uses it.
     */
    private UserInfo account;
    /**
     * Null until the first getShopDetail reply; the menu checks it before using any field.
     */
    private ShopInfo shopDetail;

    /**
     * Holds the shop-detail request sent from the location callback, not the location lookup
     * itself.
     */
    private RequestHandle locationRequest;
    private RequestHandle cancelRequest;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.product_pulic:
                    // Ignored until the detail has loaded, since shopTypeId comes from it.
                    if (shopDetail != null) {
                        Intent intent1 = new Intent(ShopManagerActivity.this, PublicProductActivity.class);
                        intent1.putExtra("shopTypeId",shopDetail.shopTypeId);
                        startActivity(intent1);
                    }
                    break;
                case R.id.product_manager:
                    startActivity(new Intent(ShopManagerActivity.this, ProductManagerActivity.class));
                    break;
                case R.id.business_info:
                    Intent intent = new Intent(ShopManagerActivity.this, ShopActivity.class);
                    intent.putExtra("isEditor", true);
                    // Uses the account's shop id, so this works before the detail has loaded.
                    intent.putExtra("shopId", account.shopId);
                    startActivity(intent);
                    break;
                case R.id.shop_vip:
                    startActivity(new Intent(ShopManagerActivity.this, OpenServiceActivity.class));
                    break;
                case R.id.shop_authentication:
                    // A detail that has not loaded counts as unavailable and shows the dialog with
                    // flag 0.
                    if (shopDetail != null && shopDetail.isServiceAvailable) {
                        Intent intent2 = new Intent(ShopManagerActivity.this, ShopAuthenticationActivity.class);
                        if (shopDetail.authImages != null) {
                            // The raw cast requires authImages to be an ArrayList at runtime;
                            // tagServices below has the same requirement.
                            intent2.putParcelableArrayListExtra("authList", (ArrayList) shopDetail.authImages);
                        }
                        startActivity(intent2);
                    } else {
                        showOpenServiceDialog(0);
                    }
                    break;
                case R.id.edit_tag:
                    if (shopDetail != null && shopDetail.isServiceAvailable) {
                        Intent intent3 = new Intent(ShopManagerActivity.this, TagListActivity.class);
                        if (shopDetail.tagServices != null) {
                            intent3.putParcelableArrayListExtra("tagList", (ArrayList) shopDetail.tagServices);
                        }
                        startActivity(intent3);
                    } else {
                        // Flag 1 selects the tag image in showOpenServiceDialog.
                        showOpenServiceDialog(1);
                    }
                    break;
                // The toolbar's right text uses this listener through setRightClickListener in
                // onCreate.
                case R.id.right_text:
                    showCancelShopDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 显示打开服务框
     */
    private void showOpenServiceDialog(int flag) {
        final Dialog dialog = new Dialog(this,R.style.open_service_dialog);
        dialog.setContentView(R.layout.open_service_dialog_layout);
        ImageView img = (ImageView) dialog.findViewById(R.id.img);
        int[] resource = {R.drawable.open_service_auth,R.drawable.open_service_tag};
        // The flag indexes the array: 0 shows the auth image and 1 the tag image; any other value
        // throws ArrayIndexOutOfBoundsException.
        img.setImageResource(resource[flag]);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openServicePage();
            }
        });
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ApiClient.cancelHandle(locationRequest);
        ApiClient.cancelHandle(cancelRequest);
    }

    private void showShopInfo() {
        if (shopDetail != null) {
            if (!TextUtils.isEmpty(shopDetail.shopName)) {
                shopNameView.setText(shopDetail.shopName);
            }
            // 0 means no end time, and the field keeps its layout text; other values are read as
            // epoch milliseconds.
            if (shopDetail.servicePackEndTime != 0L) {
                // Formats the date as year-month-day using the default time zone, so the end time
                // becomes text such as "2020-01-31".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String date = sdf.format(new Date(shopDetail.servicePackEndTime));
                vipDueDateView.setText(getString(R.string.business_vip_due_date) + date);
            }

            if (!TextUtils.isEmpty(shopDetail.logoImgPath)){
                ImageLoader.getInstance().displayImage(shopDetail.logoImgPath,shopPicView);
            }
            // Appending "" turns each count into a String, so setText shows the number itself.
            viewedNumView.setText(shopDetail.viewCount + "");
            productNumView.setText(shopDetail.productsCount + "");
            collectNumView.setText(shopDetail.collectCount + "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_manager);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.me_shop_manager);
        // Right text offers shop cancellation; the shared menu listener routes its click to
        // showCancelShopDialog.
        setRightText(0, R.string.cancel_shop);
        setRightClickListener(menuClickListener);

        shopPicView = (ImageView) findViewById(R.id.shop_pic);
        shopNameView = (TextView) findViewById(R.id.shop_name);
        vipDueDateView = (TextView) findViewById(R.id.vip_due_date);
        viewedNumView = (TextView) findViewById(R.id.viewed_num);
        productNumView = (TextView) findViewById(R.id.product_num);
        collectNumView = (TextView) findViewById(R.id.collect_num);

        findViewById(R.id.product_pulic).setOnClickListener(menuClickListener);
        findViewById(R.id.product_manager).setOnClickListener(menuClickListener);
        findViewById(R.id.business_info).setOnClickListener(menuClickListener);
        findViewById(R.id.shop_vip).setOnClickListener(menuClickListener);
        findViewById(R.id.shop_authentication).setOnClickListener(menuClickListener);
        findViewById(R.id.edit_tag).setOnClickListener(menuClickListener);
    }

    private void showCancelShopDialog() {
        final Dialog dialog = new Dialog(this,R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.confirm_pay_dialog_layout);
        // Not cancelable, so only the cancel or confirm button closes it.
        dialog.setCancelable(false);
        TextView text1 = (TextView) dialog.findViewById(R.id.text1);
        text1.setText(R.string.cancel_shop);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestCancelShop();
            }
        });
        dialog.show();
    }

    private void requestCancelShop() {
        showProgress(0);
        UserInfo user = UserInfo.getCurrent(this);
        // The cancel request carries only the user id.
        CancelShopRequest request = new CancelShopRequest(user.userId);
        cancelRequest = ApiClient.getInstance(this).send(request);
    }

    private void openServicePage(){
        startActivity(new Intent(this,OpenServiceActivity.class));
    }

    public void onEvent(Object object){
        if (object instanceof ServerResult){
            ServerResult result = (ServerResult) object;
            if (result.status == 0) {
                if ("getShopDetail".equals(result.code)) {
                    // Also ends the progress that onResume started before the location lookup.
                    dismissProgress();
                    shopDetail = ShopInfo.parseShop(result.data);
                    showShopInfo();
                } else if ("cancelShop".equals(result.code)) {
                    AppUtils.showToast(this, result.message);
                    UserInfo user = UserInfo.getCurrent(this);
                    // Clears the shop name and id and saves the user, so the stored account no
                    // longer carries a shop.
                    user.shopName = "";
                    user.shopId = "";
                    user.save(this);
                    dismissProgress();
                    finish();
                }
            }else {
                // Any nonzero status ends the progress and shows the server's message.
                dismissProgress();
                AppUtils.showToast(this,result.message);
            }
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        account = UserInfo.getCurrent(this);
        // Progress stays up until the detail reply or an error arrives through onEvent.
        showProgress(0);
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                double lng = bdLocation.getLongitude();
                double lat = bdLocation.getLatitude();
                // Uses the fix's coordinates and the current account; because this runs on every
                // resume, the page refreshes after returning from any sub-screen.
                GetShopDetailRequest request = new GetShopDetailRequest(account.userId, account.shopId, lng, lat);
                locationRequest = ApiClient.getInstance(ShopManagerActivity.this).send(request);
            }
        });
    }
}
