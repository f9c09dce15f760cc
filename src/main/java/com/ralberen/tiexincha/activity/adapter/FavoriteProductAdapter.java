/*
 * Lists favourite products and can switch into a select mode that shows a tick icon per row. Items
 * live in ArrayAdapter's list and are added or replaced in bulk. The ticked products are kept
 * separately in selected, which the caller fills through setSelected. Each row's item is checked
 * against it with contains, so ticking depends on how Product defines equality. enterSelectMode
 * and exitSelectMode only flip a flag and redraw, and getView reads that flag on every bind to
 * show or hide the icon.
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
import com.ralberen.tiexincha.model.Product;

import java.util.ArrayList;
import java.util.List;

public class FavoriteProductAdapter extends ArrayAdapter<Product> {
    private Context context;
    private ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private boolean selectMode;
    /**
     * The adapter's own copy of the caller's selection. setSelected clears and refills it, so
     * later changes to the caller's list do not reach it.
     */
    private List<Product> selected = new ArrayList<>();

    public FavoriteProductAdapter(Context context) {
        super(context, 0);
        this.context = context;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    public void enterSelectMode() {
        selectMode = true;
        notifyDataSetChanged();
    }

    public void addItems(List<Product> items) {
        // A null list is ignored, so replaceItems(null) simply empties the adapter.
        if (items != null) {
            this.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    public void exitSelectMode() {
        selectMode = false;
        notifyDataSetChanged();
    }

    public void replaceItems(List<Product> items) {
        this.clear();
        addItems(items);
    }

    public void setSelected(List<Product> selected) {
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
        FavoriteProductViewHolder holder;
        // Only a recycled LinearLayout is reused. Any other recycled view is replaced by a freshly
        // inflated row with a new holder.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            convertView = inflater.inflate(R.layout.favorites_product_list_item, parent, false);
            holder = new FavoriteProductViewHolder();
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
            holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
            holder.productName = (TextView) convertView.findViewById(R.id.product_name);
            holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
            holder.productDistance = (TextView) convertView.findViewById(R.id.product_distance);
            holder.productType = (TextView) convertView.findViewById(R.id.product_type);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteProductViewHolder) convertView.getTag();
        }

        Product item = this.getItem(position);
        // A row whose product is null or has an empty name skips the image and text binding and
        // keeps what it showed before.
        if (item != null && !TextUtils.isEmpty(item.productName)) {
            imageLoader.displayImage(item.mainImgPath, holder.productImage);
            holder.productName.setText(item.productName);
            // For example, unit "kg" turns the price text into the formatted price followed by
            // "/kg". An empty or null unit leaves the formatted price alone.
            String unit = "";
            if(!TextUtils.isEmpty(item.unit)) {
                unit = "/" + item.unit;
            }
            holder.productPrice.setText(item.formatPrice(context) + unit);

            holder.productType.setText(item.productTypeName);
            holder.productDistance.setText(AppUtils.formatDistance(context, item.distance));
        }

        // The select icon is handled after the content block, so it is updated even for items that
        // skipped binding above.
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

    public class FavoriteProductViewHolder {
        ImageView selectIcon;
        ImageView productImage;
        TextView productName;
        TextView productPrice;
        TextView productType;
        TextView productDistance;
    }
}
