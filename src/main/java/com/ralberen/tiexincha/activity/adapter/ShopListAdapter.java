/*
 * Supplies shop rows to a list-style AdapterView: getView reuses or inflates a shop_list_item row,
 * keeps its ShopViewHolder in the view's tag, and binds the ShopInfo at that position. Each row
 * shows a logo, the name, the type with an authentication mark and the distance. It also shows up
 * to three system tags in fixed slots, plus custom tag views built during binding; two of those
 * show until the more button expands the rest. The shop list is shared state that setShops
 * replaces, addShops appends to and clear empties, and each of these notifies the view.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.CustomTag;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends BaseAdapter {

	/**
	 * The list starts empty rather than null, but setShops can later store null, which the readers
	 * below allow for.
	 */
	private List<ShopInfo> items = new ArrayList<>();
	private Context context;
	private final LayoutInflater inflater;
	private ImageLoader imageLoader;

	public ShopListAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * This returns null only while no list is held; an index outside the list throws.
	 */
	public ShopInfo getShopAt(int index) {
		if( this.items == null ) {
			return null;
		}

		return this.items.get(index);
	}

	public void clear() {
		if( this.items != null ) {
			this.items.clear();
			this.notifyDataSetChanged();
		}
	}

	/**
	 * This appends in place to the held list; when no list is held, the given list becomes the
	 * held list through setShops.
	 */
	public void addShops(final List<ShopInfo> items) {
		if( this.items == null ) {
			setShops(items);
			return;
		}

		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void setShops(final List<ShopInfo> items) {

		// the list handed in may be the one held already; it must not be emptied
		if( this.items != null && this.items != items ) {
			this.items.clear();
			notifyDataSetChanged();
		}

		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if( this.items == null ) {
			return 0;
		}

		return this.items.size();
	}

	@Override
	public Object getItem(int i) {
		return getShopAt(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so the ids do not tell rows apart.
		return 0;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ShopViewHolder holder;
		// A recycled view is reused only if it is a LinearLayout; any other view is replaced by a
		// freshly inflated row with a new holder in its tag.
		if( view == null || !(view instanceof LinearLayout) ) {
			view = inflater.inflate(R.layout.shop_list_item, parent, false);
			holder = new ShopViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ShopViewHolder) view.getTag();
		}
		holder.bindShop(getShopAt(position));

		return view;
	}

	/**
	 * Caches a row's child views so a recycled row can be rebound without new lookups; tagList
	 * holds the custom tag views inflated for the current shop.
	 */
	private class ShopViewHolder {

		ImageView icon;
		TextView name;
		TextView distance;
		TextView type;

		private View tagListContainer;
		TextView tags[];

		private View customTagLayout;
		LinearLayout tagList;
		ImageView tagMoreIcon;
		View tagMoreLayout;

		ShopViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.shop_icon);
			name = (TextView) view.findViewById(R.id.shop_name);
			distance = (TextView) view.findViewById(R.id.shop_distance);
			type = (TextView) view.findViewById(R.id.shop_type);

			tagListContainer = view.findViewById(R.id.system_tag_list);
			tags = new TextView[3];
			tags[0] = (TextView) view.findViewById(R.id.tag_0);
			tags[1] = (TextView) view.findViewById(R.id.tag_1);
			tags[2] = (TextView) view.findViewById(R.id.tag_2);


			customTagLayout = view.findViewById(R.id.custom_tag_layout);
			tagList = (LinearLayout) view.findViewById(R.id.tag_list);
			tagMoreIcon = (ImageView) view.findViewById(R.id.tag_more);
			tagMoreLayout = view.findViewById(R.id.tag_more_layout);
		}

		/**
		 * Inflates one custom tag item into tagList, fills in its remark, starts loading its icon,
		 * and returns the item so bindShop can set its visibility.
		 */
		View addCustomTag(CustomTag tag) {
			LinearLayout item = (LinearLayout) inflater.inflate(R.layout.custom_tag_item, tagList, false);
			ImageView tagIcon = (ImageView) item.findViewById(R.id.tag_image);
			TextView remarkView = (TextView) item.findViewById(R.id.tag_remark);
			remarkView.setText( tag.userRemark );
			imageLoader.displayImage(tag.tagIconPath, tagIcon);

			tagList.addView(item);
			return item;
		}

		void toggleExtraTags() {
			final int childCount = tagList.getChildCount();
			if( childCount <= 2 ) {
				return;
			}

			// The first two custom tags always stay visible; the rest are shown or hidden together
			final View firstExtraTag = tagList.getChildAt(2);
			// The third child's visibility stands for the whole group. With five custom tags,
			// children 2 to 4 start out GONE, so the first click shows them and turns the arrow to
			// 180, and the next click hides them and turns it back to 0.
			boolean isExtraTagsOpened = (firstExtraTag.getVisibility() == View.VISIBLE);

			int extraId = 2;
			for( ; extraId < childCount; extraId ++ ) {
				final View extraTag = tagList.getChildAt(extraId);
				if( isExtraTagsOpened ) {
					extraTag.setVisibility(View.GONE);
				} else {
					extraTag.setVisibility(View.VISIBLE);
				}
			}

			final int moreAngle = isExtraTagsOpened ? 0 : 180;
			tagMoreIcon.setRotationX(moreAngle);
		}

		void bindShop(ShopInfo shop) {
			// A shop that is null or has no name leaves the row's views as they were.
			if (shop == null || TextUtils.isEmpty(shop.shopName)) {
				return;
			}

			imageLoader.displayImage(shop.logoImgPath, icon);
			name.setText(shop.shopName);

			// Both branches set the right-hand drawable, since a recycled row may still carry the
			// mark from another shop.
			if( shop.isSellerAuth ) {
				type.setText(shop.shopTypeName);
				type.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.shop_auth, 0);
			} else {
				type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				type.setText(shop.shopTypeName + context.getString(R.string.no_auth));
			}

			distance.setText(AppUtils.formatDistance(context, shop.distance));

			// With no tags at all, both tag areas are hidden and the rest is skipped.
			if( shop.tagServices == null || shop.tagServices.size() <= 0 ) {
				tagListContainer.setVisibility(View.GONE);
				customTagLayout.setVisibility(View.GONE);
				return;
			}

			// The slots and custom views are reset before the loop, because a recycled row keeps
			// whatever the last shop put there.
			tags[0].setVisibility(View.GONE);
			tags[1].setVisibility(View.GONE);
			tags[2].setVisibility(View.GONE);
			tagList.removeAllViews();

			int sysTagPos = 0;
			int cusTagPos = 0;
			for( CustomTag t : shop.tagServices ) {
				// Unchecked tags are skipped. SYSTEM tags fill the three slots in order, and any
				// beyond three are dropped. Every other tag becomes a custom tag view, hidden from
				// the third one onward.
				if( !t.checked ) {
					continue;
				}

				if( "SYSTEM".equals(t.creator) ) {
					if( sysTagPos < 3 ) {
						tags[sysTagPos].setText(t.userRemark);
						tags[sysTagPos].setVisibility(View.VISIBLE);
						sysTagPos++;
					}

				} else {
					View tagItemView =  addCustomTag(t);

					if( cusTagPos < 2 ) {
						tagItemView.setVisibility(View.VISIBLE);
					} else {
						tagItemView.setVisibility(View.GONE);
					}

					cusTagPos++;
				}
			}

			if( sysTagPos > 0 ) {
				tagListContainer.setVisibility(View.VISIBLE);
			} else {
				tagListContainer.setVisibility(View.GONE);
			}

			if( cusTagPos > 0 ) {
				customTagLayout.setVisibility(View.VISIBLE);
				// The more button appears only with three or more custom tags. Its arrow is reset
				// to 0 to match the collapsed state just set, and its listener is replaced on each
				// bind.
				if( cusTagPos > 2 ) {
					tagMoreLayout.setVisibility(View.VISIBLE);
					tagMoreIcon.setRotationX(0);
					tagMoreLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleExtraTags();
						}
					});

				} else {
					tagMoreLayout.setVisibility(View.GONE);
				}

			} else {
				customTagLayout.setVisibility(View.GONE);
			}
		}
	}
}
