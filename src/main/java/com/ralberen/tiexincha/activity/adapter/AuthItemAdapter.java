/*
 * Lists AuthImageParser entries as rows with an image, a title, a status text and a summary.
 * setItems replaces the whole list and redraws. getView inflates a row once, stores an
 * AuthItemViewHolder as its tag, and on every bind hands that holder the item for the position.
 * The holder loads the first image through the process-wide ImageLoader instance, which does the
 * fetching and caching.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.AuthImageParser;
import com.ralberen.tiexincha.model.ProductImage;

import java.util.List;

public class AuthItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private List<AuthImageParser> items;

    public AuthItemAdapter(Context context) {
        super();

        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<AuthImageParser> items){
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AuthItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.auth_item_layout, parent, false);
            holder = new AuthItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AuthItemViewHolder) convertView.getTag();
        }

        // getItem gives null while no list is set, but getCount is 0 then, so this cast only runs
        // for rows that exist.
        holder.bind((AuthImageParser)this.getItem(position));
        return convertView;
    }

    /**
     * An inner (non-static) class, so each holder reaches the adapter's imageLoader. Its
     * constructor is private, so only the adapter creates holders.
     */
    public class AuthItemViewHolder {
        private ImageView authImage;
        private TextView title;
        private TextView status;
        private TextView summary;

        private AuthItemViewHolder(final View view) {
            authImage = (ImageView)view.findViewById(R.id.auth_image);
            title = (TextView) view.findViewById(R.id.auth_title);
            status = (TextView) view.findViewById(R.id.auth_status);
            summary = (TextView) view.findViewById(R.id.auth_summery);
        }

        public void bind(AuthImageParser item) {
            // Only the first image of an item is shown. With no images the drawable is cleared, so
            // a reused row drops the picture of the item it showed before.
            if(item.hasImages()){
                List<ProductImage> images = item.getImages();
                imageLoader.displayImage(images.get(0).fullPath, authImage);
            } else {
                authImage.setImageDrawable(null);
            }
            title.setText(item.getTitle());
            status.setText(item.getStatusText());
            summary.setText(item.getSummary());
        }
    }
}
