/*
 * Feeds a RecyclerView with recommended shop cards showing a logo, a name and a formatted payment
 * total. The shop list is held by reference and is replaced with setShops or extended with
 * appendShops. Neither method calls a notify method, so the caller must refresh the view
 * afterwards. Taps on a card go through the holder's click handler to the ItemClickListener given
 * at construction, with the card's layout position, which getShop maps back to a shop.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.ShopSummary;

import java.util.List;

public class RecommendShopAdapter extends RecyclerView.Adapter {

    private List<ShopSummary> shops;
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private ItemClickListener itemClickListener;

    public RecommendShopAdapter(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return shops == null ? 0 : shops.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShopHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindShop(((RecommendShopViewHolder) holder), position);
    }

    /**
     * Skips null shops and shops with an empty name, and requests the logo only when its path is
     * non-empty. The amount is allFee formatted by AppUtils.formatMoney and inserted into the
     * money_show string.
     */
    public void bindShop(RecommendShopViewHolder holder, int position) {
        ShopSummary shop = shops.get(position);
        if (shop == null || TextUtils.isEmpty(shop.shopName)) {
            return;
        }

        String logoImgFullPath = shop.logoImgFullPath;
        if (!TextUtils.isEmpty(logoImgFullPath)) {
            imageLoader.displayImage(logoImgFullPath, holder.shopIcon);
        }

        holder.shopName.setText(shop.shopName);
        String pay = AppUtils.formatMoney(shop.allFee);

        holder.payAmount.setText(context.getString(R.string.money_show, pay));
    }

    /**
     * A different list replaces the old one after the old one is emptied; passing the held list
     * again leaves it untouched.
     */
    public void setShops(List<ShopSummary> shops) {
        // the list handed in may be the one held already; it must not be emptied
        if (this.shops != null && this.shops != shops) {
            this.shops.clear();
            this.shops = null;
        }

        this.shops = shops;
    }

    /**
     * Needs setShops to have set a non-null list first.
     */
    public void appendShops(List<ShopSummary> shops) {
        this.shops.addAll(shops);
    }

    public RecommendShopViewHolder createShopHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.recommend_shop_item, parent, false);
        return new RecommendShopViewHolder(view);
    }

    public ShopSummary getShop(int position) {
        return this.shops.get(position);
    }

    /**
     * As an inner class it reads the adapter's itemClickListener at click time, so taps are
     * ignored while that listener is null.
     */
    class RecommendShopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView shopIcon;
        TextView shopName;
        TextView payAmount;

        public RecommendShopViewHolder(View v) {
            super(v);

            shopIcon = (ImageView) v.findViewById(R.id.shop_icon);
            shopName = (TextView) v.findViewById(R.id.shop_name);
            payAmount = (TextView) v.findViewById(R.id.shop_pay_amt);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getLayoutPosition());
            }
        }
    }
}
