/*
 * Shows contacts as rows with an avatar and a user name, backed by ArrayAdapter's own list.
 * Callers append with addItems or swap the whole list with replaceItems, which clears first and
 * then appends. Both end with a redraw. getView keeps the two child views in a ContactViewHolder
 * tag so they are looked up once per inflated row.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;

import java.util.List;

public class ContactListAdapter extends ArrayAdapter<UserInfo> {
    private ImageLoader imageLoader;
    private final LayoutInflater inflater;

    public ContactListAdapter(Context context) {
        super(context, 0);

        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * ArrayAdapter.addAll already notifies unless notify-on-change was turned off, so the explicit
     * call ensures a redraw either way.
     */
    public void addItems(List<UserInfo> items){
        this.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Clearing before adding means the adapter ends up holding only the new items, in the given
     * order.
     */
    public void replaceItems(List<UserInfo> items){
        this.clear();
        addItems(items);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_contact_list_item, parent, false);
            holder = new ContactViewHolder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.user_avatar);
            holder.name =  (TextView) convertView.findViewById(R.id.user_name);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        UserInfo info = this.getItem(position);
        ProductImage avatarImage = info.avatar;
        // A load starts only for contacts that have an avatar image. Otherwise the avatar view is
        // not touched here.
        if(avatarImage != null) {
            imageLoader.displayImage(avatarImage.fullPath, holder.avatar);
        }
        holder.name.setText(info.userName);
        return convertView;

    }

    private class ContactViewHolder {
        ImageView avatar;
        TextView name;
    }
}
