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

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.event.ApiResultEvent;
import com.ralberen.tiexincha.model.AuthImageParser;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetShopAuthImagesRequest;
import com.ralberen.tiexincha.util.CommonUtils;

import java.util.List;

public class ShopAuthInformationActivity extends ToolbarActivity {

    private List<ProductImage> authList;
    private AuthAdapter adapter;
    private com.a.a.a.p requestHandle;

    private class AuthAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private com.b.a.b.d_2 imageLoader = com.b.a.b.d_2.a();

        public AuthAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return authList != null ? authList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return authList != null ?
                    authList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AuthViewHolder holder;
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
                imageLoader.a(image.imageUrl, imageView);
                titleView.setText(image.title);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_auth_information);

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
        if (event instanceof ApiResultEvent) {
            ApiResultEvent result = (ApiResultEvent) event;
            if (result.status == 0) {
                if ("getShopAuthImages".equals(result.code)) {
                    dismissProgress();
                    authList = AuthImageParser.parse(result.data);
                    adapter.notifyDataSetChanged();
                }
            } else {
                dismissProgress();
                CommonUtils.showToast(this, result.message);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        b.a.a.c_2.a().b(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        b.a.a.c_2.a().a(this);

        if (authList == null) {
            String shopId = getIntent().getStringExtra("shopId");
            if (shopId != null) {
                showProgress(0);

                GetShopAuthImagesRequest request = new GetShopAuthImagesRequest(
                        shopId);
                requestHandle = ApiClient.getInstance(this).send(request);
            }
        }
    }
}
