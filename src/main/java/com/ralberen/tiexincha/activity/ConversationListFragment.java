/*
 * Shows the signed-in user's chat conversations as a list and keeps it current through the
 * ConversationView callbacks from ConversationPresenter. onViewCreated builds the adapter over the
 * conversations list and, only when logged in, creates the presenter and asks it to load
 * conversations. onConversationsLoaded then fills the list, onNewMessage moves or adds the
 * message's conversation, and onConversationRemoved drops one, with the list re-sorted by
 * Collections.sort and the adapter redrawn after changes. Long-pressing a row asks for
 * confirmation before deleting it. Three header buttons open profile, contacts and nearby-people
 * screens, two of them behind a login check.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMGroupCacheInfo;
import com.tencent.TIMMessage;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ConversationAdapter;
import com.ralberen.tiexincha.model.ConversationBase;
import com.ralberen.tiexincha.model.ConversationItem;
import com.ralberen.tiexincha.model.CustomMessage;
import com.ralberen.tiexincha.model.MessageItemFactory;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.presentation.presenter.ConversationPresenter;
import com.ralberen.tiexincha.presentation.view.ConversationView;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConversationListFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ConversationView {
    ///////////////////////////////////////////////////////////////////////////
    // fields

    private ListView listView;
    private ConversationAdapter adapter;
    /**
     * Rows passed to the adapter; every entry added in this class is a ConversationItem, and the
     * list is re-sorted by ConversationBase's natural ordering after each insert.
     */
    private List<ConversationBase> conversations = new LinkedList<ConversationBase>();
    /**
     * Stays null unless the user was logged in when the view was created; onDestroyView checks for
     * null before destroying it.
     */
    private ConversationPresenter presenter;

    ///////////////////////////////////////////////////////////////////////////
    // private methods

    private void showDeleteConversationDialog(final ConversationItem item) {
        // The dialog is not cancelable, so it closes only through its cancel or confirm button.
        final Dialog dialog = new Dialog(getActivity(), R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.cancel_edit_dialog_layout);
        dialog.setCancelable(false);
        String hint = getString(R.string.delete_the_conversation_tip);
        ((TextView) dialog.findViewById(R.id.text)).setText(hint);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button button = (Button) dialog.findViewById(R.id.exit);
        button.setText(R.string.confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed from the local list first so the list updates at once, then
                // the presenter is asked to delete the conversation of that type and key.
                onConversationRemoved(item.getKey());
                presenter.deleteConversation(item.getType(), item.getKey());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////ConversationView

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onGroupInfoUpdated(TIMGroupCacheInfo info) {

    }

    /**
     * A null message only redraws the current rows. Messages from the "admin" sender, from system
     * conversations, or that MessageItemFactory turns into a CustomMessage are ignored and leave
     * the list unchanged.
     */
    @Override
    public void onNewMessage(TIMMessage msg) { // 接收新消息
        if (msg == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        // 不显示系统会话
        if ("admin".equals(msg.getSender()))
            return;
        if (msg.getConversation().getType() == TIMConversationType.System) {
            return;
        }
        if (MessageItemFactory.create(msg) instanceof CustomMessage) {
            return;
        }

        // A fresh item is built for the message's conversation, but if an equal entry is already
        // listed, that existing object is reused so its state carries over; it is taken out here
        // and re-added below, keeping one entry per conversation.
        ConversationItem item = new ConversationItem(msg.getConversation());
        Iterator<ConversationBase> iterator = conversations.iterator();
        while (iterator.hasNext()) {
            ConversationBase old = iterator.next();
            if (item.equals(old)) {
                item = (ConversationItem) old;
                iterator.remove();
                break;
            }
        }
        // For example, a message in a conversation already listed last: it is removed, given the
        // new last message, appended, and the sort then places it by ConversationBase ordering.
        item.setLastMessage(MessageItemFactory.create(msg));
        conversations.add(item);
        Collections.sort(conversations);
        refreshList();
    }

    @Override
    public void onConversationRemoved(String identifier) { // 会话被删除
        // Only the first entry whose key matches is removed; entries with a null key never match,
        // and when nothing matches the adapter is not notified.
        Iterator<ConversationBase> iterator = conversations.iterator();
        while (iterator.hasNext()) {
            ConversationBase conversation = iterator.next();
            String id = conversation.getKey();
            if (id != null && id.equals(identifier)) {
                iterator.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onConversationsLoaded(List<TIMConversation> list) { // 会话列表加载完毕
        // The list is rebuilt from scratch on each load. The adapter is not notified here; the
        // rows appear once refreshList runs, as it does in onResume.
        conversations.clear();
        for (TIMConversation conversation : list) {
            switch (conversation.getType()) {
                case C2C:
                case Group:
                    // A C2C or group conversation whose peer is "admin" is deleted through the
                    // presenter instead of listed; system conversations are left out.
                    if ("admin".equals(conversation.getPeer())) {
                        presenter.deleteConversation(conversation.getType(), conversation.getPeer());
                    } else {
                        conversations.add(new ConversationItem(conversation));
                    }
                    break;
                case System:
                    break;
            }
        }
    }

    @Override
    public void refreshList() { // 会话列表刷新
        // Sorting before notifying keeps the displayed order matching the list's natural order.
        Collections.sort(conversations);
        adapter.notifyDataSetChanged();
    }
    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////View.OnClickListener

    @Override
    public void onClick(View v) {
        // The profile and nearby-people buttons need a login and otherwise open LoginActivity for
        // a result with request code 0; the contacts button opens its screen directly.
        switch (v.getId()) {
            case R.id.person_home: // 个人主页
                if (AppUtils.isLoggedIn(getActivity())) {
                    UserInfo userInfo = UserInfo.getCurrent(getActivity());
                    Intent intent = new Intent(getActivity(), PersonHomeActivity.class);
                    // The profile screen receives the current user's id under the "userId" extra.
                    intent.putExtra("userId", userInfo.userId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.my_renmai: // 人脉管理
                startActivity(new Intent(getActivity(), RenmaiMainActivity.class));
                break;
            case R.id.near_person: // 附近的人
                if (AppUtils.isLoggedIn(getActivity())) {
                    Intent intent = new Intent(getActivity(), ChatNearPersonActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, 0);
                }
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.person_home).setOnClickListener(this);
        view.findViewById(R.id.my_renmai).setOnClickListener(this);
        view.findViewById(R.id.near_person).setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.msg_list);
        // 初始化会话列表
        conversations.clear();
        // The list field outlives the view, so it is cleared first and a recreated view starts
        // empty until loading fills it again.
        adapter = new ConversationAdapter(getActivity(), R.layout.item_conversation, conversations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Without a login no presenter exists, so the list stays empty and no presenter callbacks
        // arrive.
        if (AppUtils.isLoggedIn(getActivity())) {
            // 初始化会话presenter
            presenter = new ConversationPresenter(this);
            presenter.loadConversations();
        }
    }

    /**
     * Re-sorts and redraws on every resume, which also shows entries added by
     * onConversationsLoaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 刷新界面会话列表
        refreshList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is destroyed with the view because onViewCreated creates a new one each
        // time.
        if (presenter != null) {
            presenter.destroy();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the fragment's own list by position, relying on it matching the adapter's order,
        // and lets the conversation open its own screen.
        ConversationBase conversation = conversations.get(position);
        conversation.open(getActivity());
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////OnItemLongClickListener

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press so a normal item click does not also fire.
        showDeleteConversationDialog((ConversationItem) parent.getAdapter().getItem(position));
        return true;
    }
}
