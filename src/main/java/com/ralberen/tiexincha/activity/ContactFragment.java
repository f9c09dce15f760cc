package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.List;

/**
 * 联系人tab: shows one at a time of the fragments the host activity provides.
 * Support r7 has no child fragment manager, so they go into this view's container through the activity's one.
 */
public class ContactFragment extends Fragment {

    /**
     * The host activity must implement this: onCreate casts getActivity() to it, so any other host
     * fails there with a ClassCastException.
     */
    public interface TabProvider {
        List<TabItem> getTabFragments();
    }

    /**
     * One tab: the fragment class to create, its arguments, and a tag that is combined with the
     * tab's position.
     */
    public static class TabItem {
        public String tag;
        public Class fragment;
        public Bundle args;

        public TabItem(String tag, Class fragment, Bundle args) {
            this.tag = tag;
            this.fragment = fragment;
            this.args = args;
        }
    }

    private List<TabItem> tabs;
    private Fragment[] fragments;
    private int current = 0;

    /**
     * The index must be within the tab list. Picking the contact list while logged out starts
     * login and leaves the current tab as it was. Before the view exists, only the index is
     * recorded, and onActivityCreated shows it.
     */
    public void switchTab(int index) {
        // 联系人 needs a user, as the chat tab's other login-only entries do
        if (tabs.get(index).fragment == ContactListFragment.class && !AppUtils.isLoggedIn(getActivity())) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 0);
            return;
        }
        current = index;
        if (getView() != null) {
            showTab();
        }
    }

    // the tabs may share a tag, so each one is kept apart by its position
    private void showTab() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.size(); i++) {
            TabItem item = tabs.get(i);
            if (fragments[i] == null) {
                // For example, tag "list" at position 2 is looked up as "list2". This recovers a
                // fragment the manager already holds, so the tab is not created twice.
                fragments[i] = getFragmentManager().findFragmentByTag(item.tag + i);
            }
            if (fragments[i] != null) {
                // detached and attached again, so that its view goes into this fragment's present view
                ft.detach(fragments[i]);
                if (i == current) {
                    ft.attach(fragments[i]);
                }
            } else if (i == current) {
                // A fragment is created only when its tab is first shown, so tabs never visited
                // are never instantiated.
                fragments[i] = Fragment.instantiate(getActivity(), item.fragment.getName(), item.args);
                ft.add(R.id.contact_content, fragments[i], item.tag + i);
            }
        }
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabs = ((TabProvider) getActivity()).getTabFragments();
        // This array has the same length and order as tabs; slot i holds tab i's fragment or null.
        fragments = new Fragment[tabs.size()];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showTab();
    }
}
