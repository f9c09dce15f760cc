/*
 * Offers two choices after a shop is created: enter referee details, or go straight to shop
 * management. Each button opens the matching screen and closes the host activity.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberen.tiexincha.R;

public class NewShopSuccessFragment extends Fragment implements View.OnClickListener {
    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////OnClickListener

    @Override
    public void onClick(View v) {
        // The host activity is finished right after the next screen starts, so going back does not
        // return to this step.
        switch (v.getId()) {
            case R.id.input_reference_info:
                startActivity(new Intent(getActivity(), RefereeInfoActivity.class));
                getActivity().finish();
                break;
            case R.id.no_reference:
                startActivity(new Intent(getActivity(), ShopManagerActivity.class));
                getActivity().finish();
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_shop_success, container, false);
        // Both buttons route to onClick, which tells them apart by view id.
        view.findViewById(R.id.input_reference_info).setOnClickListener(this);
        view.findViewById(R.id.no_reference).setOnClickListener(this);
        return view;
    }
}
