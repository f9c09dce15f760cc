/*
 * Lists products for editing, each row showing an image, the name and the price with unit, plus
 * edit and delete buttons. The items live in the ArrayAdapter itself: setProducts clears and
 * refills them and appendProducts adds more. setClickListener supplies the one listener shared by
 * both buttons of every row.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.Product;

import java.util.List;

public class ProductEditorAdapter extends ArrayAdapter<Product> {

    private final LayoutInflater inflater;
    private ImageLoader imageLoader;
    private View.OnClickListener clickListener;

    public ProductEditorAdapter(Context context) {
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Null is ignored; ArrayAdapter.addAll refreshes the list itself while its notify-on-change
     * setting is on, as it is by default.
     */
    public void appendProducts(List<Product> products) {
        if (products != null) {
            addAll(products);
        }
    }

    public void setProducts(List<Product> products) {
        clear();

        appendProducts(products);
    }

    /**
     * The list keeps two pools of recycled views; getItemViewType is not overridden here, so every
     * row uses the default type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public class ProductEditorViewHolder {
        ImageView image;
        TextView name;
        TextView price;
        TextView editButton;
        TextView deleteButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductEditorViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.product_editor_item, parent, false);
            viewHolder = new ProductEditorViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.product_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.product_name);
            viewHolder.price = (TextView) convertView.findViewById(R.id.product_price);
            viewHolder.editButton = (TextView) convertView.findViewById(R.id.editor);
            viewHolder.deleteButton = (TextView) convertView.findViewById(R.id.delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProductEditorViewHolder) convertView.getTag();
        }

        Product item = getItem(position);
        // The row is filled only for an item with a non-empty name. The price is built as in the
        // other lists, so unit "box" adds "/box".
        if (item != null && !TextUtils.isEmpty(item.productName)) {
            imageLoader.displayImage(item.mainImgPath, viewHolder.image);
            viewHolder.name.setText(item.productName);
            String unitString = "";

            if (!TextUtils.isEmpty(item.unit)) {
                unitString = "/" + item.unit;
            }

            viewHolder.price.setText(AppUtils.formatPrice(item.salePrice.doubleValue()) + unitString);
        }

        // Both buttons carry the row position in their tag so the shared listener can fetch the
        // product with getItem; the tag is set on every bind because recycled rows move.
        viewHolder.editButton.setOnClickListener(clickListener);
        viewHolder.editButton.setTag(position);
        viewHolder.deleteButton.setOnClickListener(clickListener);
        viewHolder.deleteButton.setTag(position);
        return convertView;
    }
}
