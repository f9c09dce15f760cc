/*
 * Shows the user's favorites as three swipeable pages (products, shops, services) under a tab
 * strip. The toolbar's right-hand text toggles edit mode on whichever page is currently shown.
 * Switching to another page drops any open edit mode. onCreate must look up or create the three
 * fragments before it builds the adapter, because getItem only hands back those stored instances.
 * It must also fill pageTitles before the pager asks for a title. The activity listens to the
 * pager itself and passes every page event on to the tab strip.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.view.ViewPagerTabs;

public class FavoritesActivity extends ToolbarActivity implements ViewPager.OnPageChangeListener {
    private String[] pageTitles;
    private ViewPager viewPager;
    private ViewPagerTabs viewPagerTabs;
    private FavoritesProductFragment productFragment;
    private FavoritesShopFragment shopFragment;
    private FavoritesServiceFragment serviceFragment;

    /**
     * The adapter never builds fragments itself. It returns the instances that onCreate put in the
     * fields, so the pager and the edit-mode code always work on the same objects.
     */
    private class FavoritesPagerAdapter extends FragmentPagerAdapter {
        public FavoritesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment = null;
            switch (index) {
                case 0:
                    fragment = productFragment;
                    break;
                case 1:
                    fragment = shopFragment;
                    break;
                case 2:
                    fragment = serviceFragment;
                    break;
                default:
                    // Only positions 0 to 2 are valid, and getCount keeps the pager inside that
                    // range.
                    throw new IllegalStateException("No fragment at position " + index);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This count must match the switch cases above and the length of pageTitles.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads from the array filled in onCreate, so the array must be set before the adapter
            // is attached.
            return pageTitles[position];
        }
    }

    // Leave edit mode when another page is selected
    @Override
    public void onPageSelected(int position) {
        // The tab strip is told first so its indicator follows the new page.
        viewPagerTabs.onPageSelected(position);
        // The checks run in page order, and only the first fragment found in edit mode is made to
        // leave it.
        if (productFragment.isEditMode()) {
            productFragment.exitEditMode();
        } else if (shopFragment.isEditMode()) {
            shopFragment.exitEditMode();
        } else if (serviceFragment.isEditMode()) {
            serviceFragment.exitEditMode();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The tab strip gets scroll progress so its indicator can move along with a swipe.
        viewPagerTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        viewPagerTabs.onPageScrollStateChanged(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.favorites);
        // The button starts with the "edit" label, because no page is in edit mode yet.
        setRightText(0, R.string.editor);
        setRightClickListener(editClickListener);
        // a recreated activity gets back the pages the pager had added, under the pager's own tags
        FragmentManager fm = getSupportFragmentManager();
        productFragment = (FavoritesProductFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // A new fragment is made only when none was restored under that page's tag. The same
        // pattern follows for the other two pages.
        if (productFragment == null) {
            productFragment = new FavoritesProductFragment();
        }
        shopFragment = (FavoritesShopFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        if (shopFragment == null) {
            shopFragment = new FavoritesShopFragment();
        }
        serviceFragment = (FavoritesServiceFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        if (serviceFragment == null) {
            serviceFragment = new FavoritesServiceFragment();
        }
        // Titles are indexed by page position, matching the order of the fragments in getItem.
        pageTitles = new String[3];
        pageTitles[0] = getResources().getString(R.string.product);
        pageTitles[1] = getResources().getString(R.string.shop);
        pageTitles[2] = getResources().getString(R.string.services);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter goes in only after all three fragment fields are set, since getItem reads
        // them.
        viewPager.setAdapter(new FavoritesPagerAdapter(getSupportFragmentManager()));
        viewPagerTabs = (ViewPagerTabs) findViewById(R.id.pager_tabs);
        viewPagerTabs.setViewPager(viewPager);
        // The activity takes the pager's listener slot and forwards scroll and selection events to
        // the tabs itself.
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Puts back the "edit" label on the right-hand toolbar text.
     */
    public void showEditLabel() {
        setRightText(0, R.string.editor);
    }

    /**
     * Switches the right-hand toolbar text to the "complete" label.
     */
    public void showCompleteLabel() {
        setRightText(0, R.string.complete);
    }

    /**
     * Flips edit mode only on the fragment of the current page. The label is not changed here.
     */
    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the right-hand text view is handled; clicks from any other id do nothing.
            switch (view.getId()) {
                case R.id.right_text: {
                    int position = viewPager.getCurrentItem();
                    if (position == 0) {
                        if (productFragment.isEditMode()) {
                            productFragment.exitEditMode();
                        } else {
                            productFragment.enterEditMode();
                        }
                    } else if (position == 1) {
                        if (shopFragment.isEditMode()) {
                            shopFragment.exitEditMode();
                        } else {
                            shopFragment.enterEditMode();
                        }
                    } else if (position == 2) {
                        if (serviceFragment.isEditMode()) {
                            serviceFragment.exitEditMode();
                        } else {
                            serviceFragment.enterEditMode();
                        }
                    }
                    break;
                }
            }
        }
    };
}
