/*
 * Shows a list of Company entries, each with an avatar, name, duty, distance and aim text, through
 * a BaseAdapter. setRenmaiList empties the previously held list, adopts the new one by reference
 * and refreshes. Rows reuse a RenmaiViewHolder stored in the view's tag, and bind fills it from
 * getRenmai.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.Company;

import java.util.List;

public class RenmaiAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private List<Company> renmaiList;

    public RenmaiAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns null only while no list has been set; a position outside the list throws from
     * List.get.
     */
    public Company getRenmai(int position) {
        return renmaiList == null ? null : renmaiList.get(position);
    }

    /**
     * The old list is cleared in place, so any caller still holding it sees it emptied.
     */
    public void setRenmaiList(List<Company> list) {
        if (this.renmaiList != null) {
            this.renmaiList.clear();
        }

        this.renmaiList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return renmaiList == null ? 0 : renmaiList.size();
    }

    @Override
    public Object getItem(int position) {
        return getRenmai(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RenmaiViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.renmai_info_item, parent, false);
            viewHolder = new RenmaiViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RenmaiViewHolder) convertView.getTag();
        }

        viewHolder.bind(getRenmai(position));

        return convertView;
    }

    class RenmaiViewHolder {

        ImageView icon;
        TextView name;
        TextView position;
        TextView distance;
        TextView aim;

        RenmaiViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.renmai_icon);
            name = (TextView) v.findViewById(R.id.renmai_name);
            position = (TextView) v.findViewById(R.id.renmai_position);
            distance = (TextView) v.findViewById(R.id.renmai_distance);
            aim = (TextView) v.findViewById(R.id.renmai_aim);
        }

        /**
         * Expects a non-null item. The avatar is requested only when its path is non-empty, and
         * the distance goes through AppUtils.formatDistance as in the product lists.
         */
        void bind(Company item) {

            if (!TextUtils.isEmpty(item.userImgPath)) {
                imageLoader.displayImage(item.userImgPath, icon);
            }

            name.setText(item.userName);
            position.setText(item.duty);
            distance.setText(AppUtils.formatDistance(context, item.distance));
            aim.setText(item.aim);
        }
    }
}
