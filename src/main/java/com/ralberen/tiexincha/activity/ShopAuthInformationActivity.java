/*
 * Lists a shop's authorization images with their titles. The list comes either from the intent's
 * authList extra or, when that is absent, from a request keyed by the shopId extra and answered
 * through onEvent. The adapter reads the activity's authList field directly, so replacing the
 * field and calling notifyDataSetChanged is enough to refresh the list. The request is sent from
 * onResume only while the list is still null.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.model.AuthImageParser;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetShopAuthImagesRequest;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ShopAuthInformationActivity extends ToolbarActivity {

    /**
     * May be null until the intent extra or a server reply supplies it; the adapter treats null as
     * an empty list.
     */
    private List<ProductImage> authList;
    private AuthAdapter adapter;
    private RequestHandle requestHandle;

    private class AuthAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public AuthAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list gives 0 rows, so the list view asks for no items before data arrives.
            return authList != null ? authList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return authList != null ?
                    authList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AuthViewHolder holder;
            // Standard view recycling: a new row is inflated only when there is none to reuse, and
            // its holder rides on the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.shop_auth_item, parent, false);
                holder = new AuthViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AuthViewHolder) convertView.getTag();
            }

            ProductImage image = (ProductImage) getItem(position);
            holder.bind(image);

            return convertView;
        }

        /**
         * 授权项目
         */
        public class AuthViewHolder {

            private ImageView imageView;
            private TextView titleView;

            private AuthViewHolder(View itemView) {
                imageView = (ImageView) itemView.findViewById(R.id.auth_image);
                titleView = (TextView) itemView.findViewById(R.id.auth_title);
            }

            public void bind(ProductImage image) {
                imageLoader.displayImage(image.fullPath, imageView);
                titleView.setText(image.imageTitle);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_auth_information);

        // When this extra is present, no request is ever sent, because onResume only fetches while
        // the list is null.
        authList = getIntent().getParcelableArrayListExtra("authList");

        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.shop_auth_information);
        ListView listView = (ListView) findViewById(R.id.auth_list);
        adapter = new AuthAdapter(this);

        listView.setAdapter(adapter);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ApiClient.cancelHandle(requestHandle);
    }

    /*
     * 事件回调
     */
    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if (result.status == 0) {
                if ("getShopAuthImages".equals(result.code)) {
                    dismissProgress();
                    // Replaces the whole list. A null parse result leaves an empty list on screen,
                    // and a later resume then requests again.
                    authList = AuthImageParser.parseImages(result.data);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Any failed result dismisses the progress dialog and shows the server message,
                // whatever its code.
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Rechecked on every resume, so a missing list is fetched again each time the screen
        // returns. Without a shopId extra nothing is requested and the list stays empty.
        if (authList == null) {
            String shopId = getIntent().getStringExtra("shopId");
            if (shopId != null) {
                showProgress(0);

                GetShopAuthImagesRequest request = new GetShopAuthImagesRequest(
                        shopId);
                // The handle is kept so onDismiss can cancel this request.
                requestHandle = ApiClient.getInstance(this).send(request);
            }
        }
    }
}
