/*
 * Shows one service from the "service_info" extra, with a header of seller info, price and address
 * scrolling above a list of its pictures. On each resume it registers on EventBus, gets a location
 * fix and sends a detail request with the user id and coordinates; the getServiceDetail reply
 * replaces the service and rebinds the header. The bottom buttons collect or uncollect, open a
 * chat or dial the seller. Collect replies arrive as events that flip isCollected and restyle the
 * button. Share opens a dialog built from the name, remark, a link with productId and the first
 * picture.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.TIMConversationType;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CancelCollectRequest;
import com.ralberen.tiexincha.request.ServiceCollectRequest;
import com.ralberen.tiexincha.request.ServiceDetailRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PersonalServiceInfoActivity extends ToolbarActivity implements View.OnClickListener {
    private ServiceProduct service;

    private TextView titleView, priceView, typeView, addressView, distanceView;
    private TextView remarkView;
    private Button collectButton;
    private ImageView headIcon;

    private TextView userNameView;
    private TextView favoriteCountView, viewCountView;
    private View certificationView, picTitleView;
    /**
     * Filled only in onCreate from the extra's images via AppUtils.toImageUri; bindData does not
     * touch it, and it feeds both PicsAdapter and the share image.
     */
    private List<String> picUrls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_service_info);

        initToolbar();
        setTitleRes(R.string.detail_page);
        setBackVisible(true);
        resetToolbarStyle();
        setRightText(R.drawable.share_icon_gray, 0);
        setRightClickListener(shareClickListener);

        // The extra must be present, because onCreate, bindData and every click read service.
        service = getIntent().getParcelableExtra("service_info");

        // Without images picUrls stays empty, so the adapter shows no rows and share falls back to
        // the default icon.
        if (service.images != null && service.images.size() > 0) {
            for (ProductImage image : service.images) {
                picUrls.add(AppUtils.toImageUri(image.fullPath));
            }
        }
        ListView listView = (ListView) findViewById(R.id.pics_list);
        // The details are a list header so they scroll together with the pictures.
        View header = LayoutInflater.from(this).inflate(R.layout.personal_service_info, null);
        listView.addHeaderView(header);
        listView.setAdapter(new PicsAdapter(this));

        headIcon = (ImageView) header.findViewById(R.id.head_icon);
        userNameView = (TextView) header.findViewById(R.id.user_name);
        certificationView = header.findViewById(R.id.certification);
        favoriteCountView = (TextView) header.findViewById(R.id.favorite_count);
        viewCountView = (TextView) header.findViewById(R.id.view_count);
        distanceView = (TextView) header.findViewById(R.id.distance);

        titleView = (TextView) header.findViewById(R.id.title);
        typeView = (TextView) header.findViewById(R.id.type);
        priceView = (TextView) header.findViewById(R.id.price);
        remarkView = (TextView) header.findViewById(R.id.remark);
        addressView = (TextView) header.findViewById(R.id.address);

        picTitleView = header.findViewById(R.id.pic_title);
        collectButton = (Button) findViewById(R.id.collect);
        collectButton.setOnClickListener(this);
        findViewById(R.id.send_sms).setOnClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);

        bindData();
    }

    /**
     * One row per picUrls entry, each an ImageView filled by ImageLoader.
     */
    private class PicsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public PicsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return picUrls == null ? 0 : picUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return picUrls == null ? null : picUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view;
            // Reuses a recycled row when given one; the inflated layout's root must be an
            // ImageView for these casts.
            if (convertView == null) {
                view = (ImageView) inflater.inflate(R.layout.product_image_item, parent, false);
            } else {
                view = (ImageView) convertView;
            }
            ImageLoader.getInstance().displayImage(picUrls.get(position), view);
            return view;
        }
    }

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareDialogFragment shareDialog = new ShareDialogFragment();
            // The share link is productId appended to a fixed service path, and the image is the
            // first picture or a default icon.
            String targetUrl = "http://www.service-share.example/app/h5/webService/service/"
                    + service.productId;
            String img = picUrls.size() == 0 ? "http://www.service-share.example/sdq/resources//images/share_default_icon.png" : picUrls.get(0);
            shareDialog.setShareContent(service.productName, service.remark, targetUrl, img);

            // Shown through an explicit transaction with an open transition under the tag "share".
            FragmentTransaction transaction = PersonalServiceInfoActivity.this.getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            shareDialog.show(transaction, "share");
        }
    };

    /**
     * Sends the logged-in user's id with the service id and coordinates; the reply comes to
     * onEvent as getServiceDetail. No handle is kept, so onPause does not cancel it.
     */
    private void recordView(String serviceId, double longitude, double latitude) {
        ServiceDetailRequest request = new ServiceDetailRequest(
                AppUtils.getUserId(this), serviceId, longitude, latitude);
        ApiClient.getInstance(this).send(request);
    }

    /**
     * Locates again on every resume, and the detail request is sent only once the fix arrives.
     */
    private void startLocating() {
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                recordView(service.productId, longitude, latitude);
            }
        });
    }

    /**
     * Runs from onCreate with the extra and again after each detail reply, setting each header
     * field from the current service.
     */
    private void bindData() {
        ImageLoader.getInstance().displayImage(service.userImagePath, headIcon);
        userNameView.setText(service.userName);
        certificationView.setVisibility(service.userAuthenticated ? View.VISIBLE : View.GONE);
        // Appending "" gives setText text to show rather than a number it could take as a resource
        // id.
        favoriteCountView.setText(service.collectCount + "");
        viewCountView.setText(service.viewCount + "");
        distanceView.setText(AppUtils.formatDistance(this, service.distance));

        titleView.setText(service.productName);
        typeView.setText(service.serviceName);
        // Without a unit the price shows as amount plus currency; otherwise "/unit" follows.
        if (TextUtils.isEmpty(service.unit)) {
            priceView.setText(AppUtils.formatPrice(service.salePrice) + getString(R.string.rmb_unit));
        } else {
            priceView.setText(AppUtils.formatPrice(service.salePrice) + getString(R.string.rmb_unit) + "/" + service.unit);
        }
        remarkView.setText(service.remark);
        // The picture title depends on the current service's images, while the picture list itself
        // keeps what onCreate built.
        if (service.images != null && service.images.size() > 0) {
            picTitleView.setVisibility(View.VISIBLE);
        } else {
            picTitleView.setVisibility(View.GONE);
        }
        if (service.address != null) {
            // Example: "Province City District" splits on runs of spaces into 3 parts and shows
            // "City/District"; a one-part address shows as it is.
            String[] datas = service.address.split(" +");
            int len = datas.length;
            if (len >= 2) {
                addressView.setText(datas[len - 2] + "/" + datas[len - 1]);
                addressView.setVisibility(View.VISIBLE);
            } else if (len == 1) {
                addressView.setText(datas[len - 1]);
                addressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors isCollected in both the selected state and the label; it is called after collect
     * replies and after a detail reload.
     */
    private void updateCollectButton() {
        if (service.isCollected) {
            collectButton.setSelected(true);
            collectButton.setText(R.string.has_collect);
        } else {
            collectButton.setSelected(false);
            collectButton.setText(R.string.favorites);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collect:
                // Collecting needs login, but here a logged-out user only gets a toast, not the
                // login screen.
                if (!AppUtils.isLoggedIn(this)) {
                    AppUtils.showToast(this, R.string.hint_login_first);
                    return;
                }
                // An already collected service sends a cancel request for a one-item list; the
                // state flips only when the cancelCollect reply arrives.
                if (service.isCollected) {
                    List<ServiceProduct> services = new ArrayList<ServiceProduct>();
                    services.add(service);
                    CancelCollectRequest cancelRequest = CancelCollectRequest.createForServices(services, AppUtils.getUserId(this));
                    ApiClient.getInstance(this).send(cancelRequest);
                    return;
                }
                ServiceCollectRequest request = new ServiceCollectRequest(service.productId, AppUtils.getUserId(this));
                ApiClient.getInstance(this).send(request);
                break;
            case R.id.send_sms:
                if (!AppUtils.isLoggedIn(this)) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                    return;
                }
                // Opens a one-to-one chat whose peer id is the seller's userId as text.
                ChatActivity.start(this, service.userId + "", TIMConversationType.C2C);
                break;
            case R.id.call:
                // Calling needs no login; a missing number only shows a toast.
                String userPhone = service.phoneNo;
                if (TextUtils.isEmpty(userPhone)) {
                    AppUtils.showToast(this, R.string.no_phone_number);
                    return;
                }
                AppUtils.callPhone(this, userPhone);
                break;
        }
    }

    /**
     * Handles every ServerResult while registered; any non-zero status shows the server's message,
     * including failed detail requests.
     */
    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if (result.status == 0) {
                if ("serviceCollect".equals(result.code)) {
                    AppUtils.showToast(this, result.message);
                    // The flag changes only after the server confirms, so the button never shows a
                    // state the server rejected.
                    service.isCollected = true;
                    updateCollectButton();
                } else if ("cancelCollect".equals(result.code)) {
                    AppUtils.showToast(this, R.string.cancel_collect);
                    service.isCollected = false;
                    updateCollectButton();
                } else if ("getServiceDetail".equals(result.code)) {
                    // Replaces the whole service with the parsed detail, so later collect, chat,
                    // call and share use the refreshed data.
                    service = ServiceProduct.fromNestedServiceInfo(result.data);
                    bindData();
                    updateCollectButton();
                }
            } else {
                AppUtils.showToast(this, result.message);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so events are handled only while the screen is
        // resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Each return to the screen refreshes the counts and collect state through a new location
        // fix and detail request.
        startLocating();
    }
}
