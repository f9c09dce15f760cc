/*
 * Fills the shop description, address, phone and opening hours from a ShopInfo into its layout,
 * with a prefix string before each of the last three. bindShopInfo runs both from setShopInfo and
 * from onActivityCreated, so the data shows whichever arrives first, the info or the view.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ShopInfo;

/**
 * 店铺的信息tab
 */
public class ShopInfoFragment extends Fragment {

    private ShopInfo shopInfo;

    public void setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
        bindShopInfo();
    }

    private void bindShopInfo() {
        View view = getView();
        // Either half may still be missing: a call before the view exists or before setShopInfo
        // does nothing, and the other caller fills the fields later.
        if (view == null || shopInfo == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.shop_description)).setText(shopInfo.remark);
        ((TextView) view.findViewById(R.id.shop_address)).setText(getString(R.string.pre_address) + shopInfo.address);
        ((TextView) view.findViewById(R.id.shop_phone)).setText(getString(R.string.pre_phone) + shopInfo.phoneNo);
        ((TextView) view.findViewById(R.id.shop_hours)).setText(getString(R.string.pre_opening_time)
                + shopInfo.openTime + "-" + shopInfo.closeTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindShopInfo();
    }
}
