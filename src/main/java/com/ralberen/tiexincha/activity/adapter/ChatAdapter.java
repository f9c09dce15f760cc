/*
 * Renders chat messages in a list, one row per MessageItem, from a layout id chosen by the caller.
 * On first inflation getView builds a ChatMessageViewHolder that gathers the left, right and
 * system parts of the row, and stores it in the row's tag. On reuse it reads the holder back.
 * Drawing is left to the message itself: renderContent receives the holder and the context and
 * decides which parts to fill and show.
 */
package com.ralberen.tiexincha.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.MessageItem;
import com.ralberen.tiexincha.view.CircleImageView;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<MessageItem> {
    /**
     * The same id passed to ArrayAdapter as its resource; it is inflated here as the whole row.
     */
    private int layoutResId;
    /**
     * view and holder are fields shared by every getView call. Each call overwrites them, so they
     * only describe the row being bound by the current call.
     */
    private View view;
    private ChatMessageViewHolder holder;

    public ChatAdapter(Context context, int textViewResourceId, List<MessageItem> items) {
        super(context, textViewResourceId, items);
        this.layoutResId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView != null) {
            view = convertView;
            holder = (ChatMessageViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(layoutResId, null);

            holder = new ChatMessageViewHolder();
            holder.leftMessage = (RelativeLayout) view.findViewById(R.id.leftMessage);
            holder.rightMessage = (RelativeLayout) view.findViewById(R.id.rightMessage);
            holder.leftPanel = (RelativeLayout) view.findViewById(R.id.leftPanel);
            holder.rightPanel = (RelativeLayout) view.findViewById(R.id.rightPanel);
            holder.sending = (ProgressBar) view.findViewById(R.id.sending);
            holder.sendError = (ImageView) view.findViewById(R.id.sendError);
            holder.sender = (TextView) view.findViewById(R.id.sender);
            holder.rightDesc = (TextView) view.findViewById(R.id.rightDesc);
            holder.systemMessage = (TextView) view.findViewById(R.id.systemMessage);
            holder.leftAvatar = (CircleImageView) view.findViewById(R.id.leftAvatar);
            holder.rightAvatar = (CircleImageView) view.findViewById(R.id.rightAvatar);

            view.setTag(holder);
        }

        // A position at or past the current count is not bound. That row is returned with whatever
        // message it last showed.
        if(position < getCount()) {
            MessageItem item = getItem(position);
            item.renderContent(holder, getContext());
        }

        return view;
    }

    /**
     * A plain bag of the row's views, public so that MessageItem.renderContent can set them
     * directly.
     */
    public class ChatMessageViewHolder {
        public RelativeLayout leftMessage;
        public RelativeLayout rightMessage;
        public RelativeLayout leftPanel;
        public RelativeLayout rightPanel;
        public ProgressBar sending;
        public ImageView sendError;
        public TextView sender;
        public TextView rightDesc;
        public TextView systemMessage;
        public CircleImageView leftAvatar;
        public CircleImageView rightAvatar;
    }
}
