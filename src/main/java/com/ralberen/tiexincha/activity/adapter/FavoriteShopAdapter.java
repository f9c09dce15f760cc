/*
 * Lists favourite shops with a logo, name, type and distance, and can switch into a select mode
 * that shows a tick icon per row. The constructor's list becomes ArrayAdapter's backing store, and
 * addItems and replaceItems change it in bulk and redraw. The ticked shops are kept separately in
 * selected, filled by setSelected, and matched per row with contains, so ticking depends on
 * ShopInfo equality. The mode flag is read on every bind to show or hide the icon.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.ShopInfo;

import java.util.ArrayList;
import java.util.List;

public class FavoriteShopAdapter extends ArrayAdapter<ShopInfo> {
    private Context context;
    private ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private boolean selectMode;
    /**
     * The adapter's own copy of the caller's selection. setSelected clears and refills it on each
     * call.
     */
    private List<ShopInfo> selected = new ArrayList<>();

    /**
     * ArrayAdapter keeps the given list as its backing store, so later add and clear calls also
     * change the caller's list.
     */
    public FavoriteShopAdapter(Context context, List<ShopInfo> items) {
        super(context, 0, items);

        this.context = context;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    public void enterSelectMode() {
        selectMode = true;
        notifyDataSetChanged();
    }

    public void addItems(List<ShopInfo> items) {
        this.addAll(items);
        this.notifyDataSetChanged();
    }

    public void exitSelectMode() {
        selectMode = false;
        notifyDataSetChanged();
    }

    public void replaceItems(List<ShopInfo> items) {
        this.clear();
        addItems(items);
    }

    public void setSelected(List<ShopInfo> selected) {
        this.selected.clear();
        this.selected.addAll(selected);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavoriteShopViewHolder holder;
        // Only a recycled LinearLayout is reused. Any other recycled view is replaced by a freshly
        // inflated row with a new holder.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            convertView = inflater.inflate(R.layout.favorites_shop_list_item, parent, false);
            holder = new FavoriteShopViewHolder();
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
            holder.shopIcon = (ImageView) convertView.findViewById(R.id.shop_icon);
            holder.shopName = (TextView) convertView.findViewById(R.id.shop_name);
            // Kept as plain View because only their visibility is changed.
            holder.certificationIcon = convertView.findViewById(R.id.certification_icon);
            holder.certificationTitle = convertView.findViewById(R.id.certification_title);
            holder.shopType = (TextView) convertView.findViewById(R.id.shop_type);
            holder.shopDistance = (TextView) convertView.findViewById(R.id.shop_distance);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteShopViewHolder) convertView.getTag();
        }

        ShopInfo item = this.getItem(position);
        if (item != null && !TextUtils.isEmpty(item.shopName)) {

            // Both a null and an empty path take the else branch.
            if(item.logoImgPath != null && !TextUtils.isEmpty(item.logoImgPath)){
                imageLoader.displayImage(item.logoImgPath, holder.shopIcon);
            } else {
                // a recycled row must not keep, or still receive, the logo of the shop it showed before
                imageLoader.cancelDisplayTask(holder.shopIcon);
                holder.shopIcon.setImageResource(R.drawable.image_loading);
            }

            holder.shopName.setText(item.shopName);
            holder.shopType.setText(item.shopTypeName);
            holder.shopDistance.setText(AppUtils.formatDistance(context, item.distance));
            // Both branches hide the certification icon and title, so neither shows for any shop.
            if(item.isSellerAuth) {
                holder.certificationIcon.setVisibility(View.GONE);
                holder.certificationTitle.setVisibility(View.GONE);
            } else {
                holder.certificationIcon.setVisibility(View.GONE);
                holder.certificationTitle.setVisibility(View.GONE);
            }
        }

        // For example, in select mode a shop found in selected shows select_ok and any other shop
        // shows select. Outside select mode the icon is GONE and takes no space.
        if (selectMode) {
            if (selected.contains(item)) {
                holder.selectIcon.setImageResource(R.drawable.select_ok);
            } else {
                holder.selectIcon.setImageResource(R.drawable.select);
            }
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Created only in getView and stored as the row's tag.
     */
    private class FavoriteShopViewHolder {
        ImageView selectIcon;
        ImageView shopIcon;

        TextView shopName;
        TextView shopType;
        View certificationIcon;
        View certificationTitle;
        TextView shopDistance;

    }
}
