/*
 * Builds the "me" tab: a profile header, a shop entry and links to account screens. onResume
 * redraws the header, the toolbar title and the shop entry by login state each time the page
 * returns. onClick sends taps to the matching screen, and while logged out it opens login for all
 * rows except service, contact and settings. The invite row has its own listener that opens a
 * share screen with fixed extras.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;

public class MeFragment extends Fragment implements View.OnClickListener {
	private View infoView;

	/**
	 * Only one of these two shows at a time, chosen in onResume from login state and hasShop.
	 */
	private View shopManagerView;
	private View newShopView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.me_fragment_layout, container, false);

		infoView = root.findViewById(R.id.me_info);
		root.findViewById(R.id.me_icon).setOnClickListener(this);
		root.findViewById(R.id.person_info).setOnClickListener(this);
		root.findViewById(R.id.me_favorites).setOnClickListener(this);
		root.findViewById(R.id.me_wallet).setOnClickListener(this);
		root.findViewById(R.id.personal_service).setOnClickListener(this);
		root.findViewById(R.id.contact_us).setOnClickListener(this);
		root.findViewById(R.id.me_settings).setOnClickListener(this);
		// A separate listener keeps the invite row outside the login check in onClick, so sharing
		// works when logged out too.
		root.findViewById(R.id.invite_friends).setOnClickListener(shareListener);
		root.findViewById(R.id.make_money).setOnClickListener(this);

		shopManagerView = root.findViewById(R.id.me_shop_manager);
		newShopView = root.findViewById(R.id.me_new_shop);

		return root;
	}

	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareApp();
		}
	};

	/**
	 * Hands ShareActivity title, summary, url and img_url extras with fixed values.
	 */
	private void shareApp() {
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra("title", "我正在使用实地圈");
        intent.putExtra("summary", "国内最好的产品和服务技能最全的APP在这里，点击立即下载");
        intent.putExtra("url", "http://www.shop-share.example/");
        intent.putExtra("img_url", "http://www.shop-share.example/app/resources/images/share_default_icon.png");
        startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MeFragment");
		// Login is checked again on every resume, so returning from login or from shop creation
		// redraws the page.
		if (AppUtils.isLoggedIn(getActivity())) {
			UserInfo info = UserInfo.getCurrent(getActivity());
			((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(info.userName);
			((TextView) infoView.findViewById(R.id.show_name)).setText(info.userName);
			((TextView) infoView.findViewById(R.id.show_info)).setText(info.remark);
			// Falls back to the default avatar when there is no avatar or its path is empty, which
			// also clears any image a previous resume loaded.
			if (info.avatar != null && !TextUtils.isEmpty(info.avatar.fullPath)) {
				ImageView view = ((ImageView) infoView.findViewById(R.id.me_icon));
				ImageLoader.getInstance().displayImage(info.avatar.fullPath, view);
			} else {
				((ImageView) infoView.findViewById(R.id.me_icon)).setImageResource(R.drawable.default_avatar);
			}
			// The click listener is set only on the entry being shown.
			if (info.hasShop()) {
				shopManagerView.setVisibility(View.VISIBLE);
				newShopView.setVisibility(View.GONE);
				shopManagerView.setOnClickListener(this);
			} else {
				shopManagerView.setVisibility(View.GONE);
				newShopView.setVisibility(View.VISIBLE);
				newShopView.setOnClickListener(this);
			}
			// Shows the name and remark text and hides the login prompt; the logged-out branch
			// does the reverse.
			infoView.findViewById(R.id.person_info_text).setVisibility(View.VISIBLE);
			infoView.findViewById(R.id.click_to_login).setVisibility(View.GONE);
		} else {
			((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(R.string.tab_me);
			((ImageView) infoView.findViewById(R.id.me_icon)).setImageResource(R.drawable.default_avatar_no_login);
			infoView.findViewById(R.id.person_info_text).setVisibility(View.GONE);
			infoView.findViewById(R.id.click_to_login).setVisibility(View.VISIBLE);
			shopManagerView.setVisibility(View.GONE);
			newShopView.setVisibility(View.VISIBLE);
			newShopView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Login state is read at tap time, so a session that ended after the last resume still
		// leads to login.
		if (AppUtils.isLoggedIn(getActivity())) {
			switch (id) {
			case R.id.me_icon:
			case R.id.person_info:
				startActivity(new Intent(getActivity(), UserInfoActivity.class));
				break;
			case R.id.me_shop_manager:
				startActivity(new Intent(getActivity(), ShopManagerActivity.class));
				break;
			case R.id.me_new_shop:
				if (AppUtils.isLoggedIn(getActivity())) {
					startActivity(new Intent(getActivity(), NewShopActivity.class));
				} else {
					AppUtils.showToast(getActivity(), R.string.hint_login_first);
				}
				break;
			case R.id.me_favorites:
				startActivity(new Intent(getActivity(), FavoritesActivity.class));
				break;
			case R.id.me_wallet:
				startActivity(new Intent(getActivity(), MeWalletActivity.class));
				break;
			case R.id.personal_service:
				startActivity(new Intent(getActivity(), PersonalServiceActivity.class));
				break;
			case R.id.contact_us:
				startActivity(new Intent(getActivity(), ContactCustomServiceActivity.class));
				break;
			case R.id.make_money:
				startActivity(new Intent(getActivity(), MutuallyBeneficialActivity.class));
				break;
			case R.id.me_settings:
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				break;
			}
		} else {
			switch (id) {
			case R.id.personal_service:
				startActivity(new Intent(getActivity(), PersonalServiceActivity.class));
				break;
			case R.id.contact_us:
				startActivity(new Intent(getActivity(), ContactCustomServiceActivity.class));
				break;
			case R.id.me_settings:
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				break;
			default:
				// Any other row, such as the icon, favorites, wallet, new shop or make money,
				// opens login with request code 0; the page redraws in onResume after login
				// closes.
				startActivityForResult(new Intent(getActivity(), LoginActivity.class), 0);
				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the page tracking started in onResume.
		MobclickAgent.onPageEnd("MeFragment");
	}
}
