/*
 * Lists friend requests with an avatar, a name, a message and a status view, and reports taps on
 * that view through AgreeListener. The adapter itself is the click listener. Rows whose
 * isOriginator is "Y" show a plain waiting text with no click handler. All other rows show an
 * agree button whose tag holds the user id, and onClick reads that tag back and hands it to the
 * listener set through setListener. Items are appended or replaced in bulk through ArrayAdapter's
 * list.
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

public class NewFriendAdapter extends ArrayAdapter<UserInfo> implements View.OnClickListener {
    private ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private Context context;
    /**
     * Optional; with none set, taps on the agree button are ignored.
     */
    private AgreeListener listener;

    public NewFriendAdapter(Context context) {
        super(context, 0);

        this.context = context;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onClick(View v) {
        if(listener != null){
            // The tag is an Integer user id put there by getView, and only agree buttons get this
            // adapter as their click listener.
            Integer id = (Integer)v.getTag();
            listener.onAgree(id);
        }
    }

    public interface AgreeListener {
        void onAgree(int id);
    }
    public void setListener(AgreeListener listener) {
        this.listener = listener;
    }

    /**
     * ArrayAdapter.addAll notifies on its own unless notify-on-change was turned off, so the
     * explicit call ensures a redraw either way.
     */
    public void addItems(List<UserInfo> items){
        this.addAll(items);
        this.notifyDataSetChanged();
    }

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
        NewFriendViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_new_friend_list_item, parent, false);
            holder = new NewFriendViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.message= (TextView) convertView.findViewById(R.id.msg);
            holder.statue =  (TextView) convertView.findViewById(R.id.statue);
            convertView.setTag(holder);
        } else {
            holder = (NewFriendViewHolder) convertView.getTag();
        }

        UserInfo info = this.getItem(position);
        ProductImage avatarImage = info.avatar;
        if(avatarImage != null) {
            imageLoader.displayImage(avatarImage.fullPath, holder.avatar);
        }
        holder.name.setText(info.userName);
        holder.message.setText(info.msg);
        // Rows are recycled, so each branch sets text colour, background, text and click listener
        // in full. Otherwise a row could keep the look or the click handler of the other state.
        if("Y".equals(info.isOriginator)){
            holder.statue.setTextColor(context.getResources().getColor(R.color.text_black_second));
            holder.statue.setBackground(null);
            holder.statue.setText(R.string.waiting_validate);
            holder.statue.setOnClickListener(null);

        }else{
            holder.statue.setTextColor(context.getResources().getColor(R.color.white));
            holder.statue.setBackground(context.getResources().getDrawable(R.drawable.btn_common));
            holder.statue.setText(R.string.agree);
            holder.statue.setOnClickListener(this);
            // The tag is refreshed on each bind, so onClick reports the id of the user most
            // recently bound to this row.
            holder.statue.setTag(info.userId);
        }

        return convertView;

    }

    private class NewFriendViewHolder {
        ImageView avatar;
        TextView name;
        TextView message;
        TextView statue;

    }
}
