/*
 * Lists conversations with a name, an avatar, the last message summary, its formatted time and an
 * unread badge. Rows are inflated from the caller's layout id, and their views are kept in a
 * ConversationViewHolder tag. The fields view and holder are shared by all getView calls and only
 * hold the row currently being bound. The badge is hidden for counts of zero or less. It uses one
 * background below ten and another from ten up, and above 99 it shows a fixed string instead of
 * the number.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.TimeFormatter;
import com.ralberen.tiexincha.model.ConversationBase;
import com.ralberen.tiexincha.view.CircleImageView;

import java.util.List;

public class ConversationAdapter extends ArrayAdapter<ConversationBase> {
    private int layoutResId;
    private ConversationViewHolder holder;
    private View view;

    public ConversationAdapter(Context context, int textViewResourceId, List<ConversationBase> objects) {
        super(context, textViewResourceId, objects);
        this.layoutResId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            view = convertView;
            holder = (ConversationViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(layoutResId, null);

            holder = new ConversationViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.avatar = (CircleImageView) view.findViewById(R.id.avatar);
            holder.lastMessage = (TextView) view.findViewById(R.id.last_message);
            holder.messageTime = (TextView) view.findViewById(R.id.message_time);
            holder.unreadNum = (TextView) view.findViewById(R.id.unread_num);

            view.setTag(holder);
        }

        ConversationBase conversationBase = getItem(position);
        holder.name.setText(conversationBase.getName());
        // A null URL falls back to the bundled default avatar, which also replaces any image left
        // over from a reused row.
        if(conversationBase.getAvatarUrl() != null){
            ImageLoader.getInstance().displayImage(conversationBase.getAvatarUrl(), holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }
        holder.lastMessage.setText(conversationBase.getSummary());
        holder.messageTime.setText(TimeFormatter.format(conversationBase.getLastTime()));

        long unreadNum = conversationBase.getUnreadCount();
        // INVISIBLE rather than GONE, so the badge still takes its space and the row layout keeps
        // the same shape with or without unread messages.
        if (unreadNum <= 0) {
            holder.unreadNum.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadNum.setVisibility(View.VISIBLE);
            String num = String.valueOf(unreadNum);
            // For example, 7 gives point1 with "7", 42 gives point2 with "42", and 150 gives
            // point2 with the time_more string in place of the digits.
            if (unreadNum < 10) {
                holder.unreadNum.setBackground(getContext().getResources().getDrawable(R.drawable.point1));
            } else {
                holder.unreadNum.setBackground(getContext().getResources().getDrawable(R.drawable.point2));
                if (unreadNum > 99) {
                    num = getContext().getResources().getString(R.string.time_more);
                }
            }
            holder.unreadNum.setText(num);
        }

        return view;
    }

    public class ConversationViewHolder {
        public TextView name;
        public CircleImageView avatar;
        public TextView lastMessage;
        public TextView messageTime;
        public TextView unreadNum;
    }
}
