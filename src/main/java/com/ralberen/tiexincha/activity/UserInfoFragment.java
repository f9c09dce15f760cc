/*
 * Displays profile fields of the current user, read again from UserInfo.getCurrent on every
 * resume, while newInstance stores two strings in the arguments that onCreate copies into
 * argument1 and argument2.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;

/**
 * 资料tab
 */
public class UserInfoFragment extends Fragment {

    private String argument1;
    private String argument2;
    private View rootView;

    /**
     * Values go through the arguments Bundle rather than constructor parameters, so they survive
     * the framework recreating the fragment with the empty constructor.
     */
    public static UserInfoFragment newInstance(String param1, String param2) {
        UserInfoFragment fragment = new UserInfoFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public UserInfoFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootView is set in onCreateView, which runs before onResume; the userId is joined with
        // an empty string so setText receives text.
        UserInfo userInfo = UserInfo.getCurrent(getActivity());
        ((TextView) rootView.findViewById(R.id.sex)).setText(userInfo.sex);
        ((TextView) rootView.findViewById(R.id.shidiquan_id)).setText(userInfo.userId + "");
        ((TextView) rootView.findViewById(R.id.user_QQ)).setText(userInfo.qq);
        ((TextView) rootView.findViewById(R.id.user_weixin)).setText(userInfo.weixin);
    }
}
