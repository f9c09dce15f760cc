/*
 * Chat screen for one conversation, opened through start with a conversation id and type. A
 * ChatPresenter does the messaging work: this activity turns user actions (text, picked image,
 * voice recording, typing) into messages for the presenter, and takes its callbacks for new
 * messages, history pages, drafts and send failures. The messages list is shared with ChatAdapter
 * and kept oldest first: history pages are inserted at index 0 and new messages are appended.
 * Sending an image takes two steps: the picker returns with request code 200, then the preview
 * returns with 400. The input text is saved as a draft on every pause.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tencent.TIMConversationType;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMMessageStatus;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ChatAdapter;
import com.ralberen.tiexincha.model.CustomMessage;
import com.ralberen.tiexincha.model.ImageMessage;
import com.ralberen.tiexincha.model.MessageItem;
import com.ralberen.tiexincha.model.MessageItemFactory;
import com.ralberen.tiexincha.imlisten.ImSessionHelper;
import com.ralberen.tiexincha.mvp.presenter.ChatPresenter;
import com.ralberen.tiexincha.mvp.view.ChatCallback;
import com.ralberen.tiexincha.request.GetUserInfoRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.model.TextMessage;
import com.ralberen.tiexincha.model.SoundMessageItem;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.ChatSoundManager;
import com.ralberen.tiexincha.util.VoiceRecorder;
import com.ralberen.tiexincha.view.ChatInput;
import com.ralberen.tiexincha.view.TemplateTitle;
import com.ralberen.tiexincha.view.VoiceSendingView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面
 */
public class ChatActivity extends FragmentActivity implements ChatCallback {

    /**
     * 初始化聊天界面
     *
     * @param context        上下文
     * @param conversationId 会话id,可以为用户id也可以为群ID
     * @param type           聊天类型
     */
    public static void start(Context context, String conversationId, TIMConversationType type) {
        // The extras "identify" and "type" are read back in onCreate; the type travels as a
        // Serializable enum.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", conversationId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    private ChatPresenter chatPresenter;

    private ListView messageList;
    private ChatInput inputPanel;
    private VoiceSendingView voiceSendingView;

    private ChatAdapter messageAdapter;
    /**
     * This same list instance backs messageAdapter, so each change here must be followed by
     * notifyDataSetChanged to reach the screen.
     */
    private List<MessageItem> messages = new ArrayList<>();
    private String conversationId;
    private TIMConversationType conversationType;
    /**
     * A single recorder is reused for every recording, so getDuration and getPath describe the
     * most recent one.
     */
    private VoiceRecorder voiceRecorder = new VoiceRecorder();

    private Handler uiHandler = new Handler();
    /**
     * Clears the "typing" status in the title. onNewMessage schedules it 1000 ms after the latest
     * typing signal.
     */
    private Runnable clearTypingRunnable = new Runnable() {
        @Override
        public void run() {
            final TemplateTitle title = (TemplateTitle) findViewById(R.id.chat_title);
            title.setStatueText("");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        conversationId = getIntent().getStringExtra("identify");
        conversationType = (TIMConversationType) getIntent().getSerializableExtra("type");
        // The presenter is built first but only started at the end of onCreate, after the adapter,
        // list and input panel its callbacks touch have been set up.
        chatPresenter = new ChatPresenter(this, conversationId, conversationType);

        inputPanel = (ChatInput) findViewById(R.id.input_panel);
        inputPanel.setChatView(this);

        messageAdapter = new ChatAdapter(this, R.layout.item_message, messages);
        messageList = (ListView) findViewById(R.id.list);
        messageList.setAdapter(messageAdapter);
        // In normal transcript mode the list jumps to the bottom on data changes only when its
        // last item is already visible.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch-down on the list collapses the input panel. Returning false
                        // leaves the touch to the list, so scrolling still works.
                        inputPanel.setInputMode(ChatInput.InputMode.NONE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When scrolling stops with the top row visible, older history is requested before
                // the oldest shown message, or with null when nothing is shown. firstVisibleItem
                // starts at 0, so this can also fire before any scroll has been recorded.
                if (scrollState == SCROLL_STATE_IDLE && firstVisibleItem == 0) {
                    TIMMessage last = null;
                    if (messages.size() > 0) {
                        last = messages.get(0).getMessage();
                    }
                    chatPresenter.loadHistory(last);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
            }
        });
        registerForContextMenu(messageList);

        TemplateTitle title = (TemplateTitle) findViewById(R.id.chat_title);
        // Only one-to-one chats get a title here; other types keep the layout's title. On a cache
        // miss a user info request is sent and the raw id is shown meanwhile.
        switch (conversationType) {
            case C2C:
                //显示好友名
                RequestCache cache = RequestCache.loadCacheByKey(conversationId);
                if (cache != null) {
                    title.setTitleText(cache.key);
                } else {
                    GetUserInfoRequest.sendUserInfo(conversationId);
                    title.setTitleText(conversationId);
                }
                break;
            default:
                break;
        }

        voiceSendingView = (VoiceSendingView) findViewById(R.id.voice_sending);

        chatPresenter.start();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu position indexes messages directly, which is valid because the adapter shows
        // this same list.
        MessageItem messageItem = messages.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Menu item 1 deletes the message and item 2 resends it, offered only for messages whose
        // send failed; this menu never adds item 3.
        menu.add(0, 1, 0, R.string.chat_del);
        if (messageItem.getMessage().status() == TIMMessageStatus.SendFail) {
            menu.add(0, 2, 0, R.string.chat_resend);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        MessageItem messageItem = messages.get(info.position);
        switch (item.getItemId()) {
            case 1:
                // The message is removed from the store first, then from the local list, and the
                // adapter is refreshed.
                messageItem.remove();
                messages.remove(info.position);
                messageAdapter.notifyDataSetChanged();
                break;
            case 2:
                // The failed entry is taken out of the list and the same TIMMessage is handed to
                // the presenter again. The adapter is not notified here.
                messages.remove(messageItem);
                chatPresenter.sendMessage(messageItem.getMessage());
                break;
            case 3:
                messageItem.release();
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void openImagePreview(String imagePath) {
        if (imagePath != null) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra("path", imagePath);
            // Request code 400 routes the preview's answer to the matching branch of
            // onActivityResult.
            startActivityForResult(intent, 400);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //保存草稿
        if (inputPanel.getText().length() > 0) {
            TextMessage message = new TextMessage(inputPanel.getText());
            chatPresenter.saveDraft(message.getMessage());
        } else {
            chatPresenter.saveDraft(null);
        }
        ImSessionHelper.getInstance().onRefresh();
        chatPresenter.pause();
        ChatSoundManager.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatSoundManager.getInstance().resume();
        ChatSoundManager.getInstance().requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatPresenter.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 200 is the picker result: only the first selected path goes to preview. Code 400 is
        // the preview result: the file must exist and be non-empty before an image message is
        // built, using the preview's isOri flag.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK && null != data) {
                List<String> selectedImages = data.getStringArrayListExtra("select_result");
                openImagePreview(selectedImages.get(0));
            }
        } else if (requestCode == 400) {
            if (resultCode == RESULT_OK) {
                boolean isOri = data.getBooleanExtra("isOri", false);
                String path = data.getStringExtra("path");
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    MessageItem imageMessage = new ImageMessage(path, isOri);
                    chatPresenter.sendMessage(imageMessage.getMessage());
                } else {
                    AppUtils.showToast(this, getString(R.string.chat_file_not_exist));
                }
            }
        }
    }

    @Override
    public void cancelVoiceRecording(boolean released) {
        // When released is true the recording overlay is hidden and the recorder stopped without
        // sending; otherwise the overlay is shown again.
        if (released) {
            voiceSendingView.hide();
            voiceSendingView.setVisibility(View.GONE);
            voiceRecorder.stop();
        } else {
            voiceSendingView.show();
        }
    }

    @Override
    public void clearMessages() {
        messages.clear();
    }

    @Override
    public void openImagePicker() {
        AppUtils.selectImage(this, 200);
    }

    @Override
    public void sendText() {
        MessageItem item = new TextMessage(inputPanel.getText());
        chatPresenter.sendMessage(item.getMessage());
        inputPanel.setText("");
    }

    @Override
    public void startVoiceRecording() {
        voiceSendingView.setVisibility(View.VISIBLE);
        voiceSendingView.start();
        // The check skips starting the recorder again when it is already recording.
        if (!voiceRecorder.isRecording()) {
            voiceRecorder.start();
        }
    }

    @Override
    public void stopVoiceRecording() {
        voiceSendingView.hide();
        voiceSendingView.setVisibility(View.GONE);
        voiceRecorder.stop();
        // Recordings whose reported duration is under 1 are not sent; a toast is shown instead.
        if (voiceRecorder.getDuration() < 1) {
            AppUtils.showToast(this, getString(R.string.chat_audio_too_short));
        } else {
            MessageItem item = new SoundMessageItem(voiceRecorder.getDuration(), voiceRecorder.getPath());
            chatPresenter.sendMessage(item.getMessage());

        }
    }

    @Override
    public void sendTypingStatus() {
        // Typing signals are sent only in one-to-one chats.
        if (conversationType == TIMConversationType.C2C) {
            MessageItem item = new CustomMessage(CustomMessage.TypingState.TYPING);
            chatPresenter.sendTypingStatus(item.getMessage());
        }
    }

    @Override
    public void onNewMessage(TIMMessage message) {
        // A null message only refreshes the adapter; nothing is added.
        if (message == null) {
            //无消息，退出
            messageAdapter.notifyDataSetChanged();
            return;
        }
        MessageItem item = MessageItemFactory.create(message);
        if (item == null) {
            return;
        }
        if (item instanceof CustomMessage) {
            switch (((CustomMessage) item).getState()) {
                case TYPING:
                    final TemplateTitle title = (TemplateTitle) findViewById(R.id.chat_title);
                    title.setStatueText(getString(R.string.chat_typing));
                    // Each typing signal restarts the 1000 ms timer: signals at 0 ms and 500 ms
                    // clear the status at 1500 ms.
                    uiHandler.removeCallbacks(clearTypingRunnable);
                    uiHandler.postDelayed(clearTypingRunnable, 1000);
                    break;
                default:
                    break;
            }
        } else {
            //显示消息
            if (messages.size() == 0) {
                item.updateShowTime(null);
            } else {
                item.updateShowTime(messages.get(messages.size() - 1).getMessage());
            }
            messages.add(item);
            messageAdapter.notifyDataSetChanged();
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    @Override
    public void onHistoryLoaded(List<TIMMessage> timMessages) {
        int numMessages = 0;
        for (int i = 0; i < timMessages.size(); ++i) {
            MessageItem item = MessageItemFactory.create(timMessages.get(i));
            // Null items, deleted messages and typing or invalid custom messages are skipped and
            // not counted.
            if (item == null || timMessages.get(i).status() == TIMMessageStatus.HasDeleted) {
                continue;
            }
            if (item instanceof CustomMessage) {
                if (((CustomMessage) item).getState() == CustomMessage.TypingState.TYPING) {
                    continue;
                } else if (((CustomMessage) item).getState() == CustomMessage.TypingState.INVALID) {
                    continue;
                }
            }
            ++numMessages;
            // Each item goes to index 0, so timMessages must arrive newest first: [m3, m2, m1]
            // puts m1, m2, m3 ahead of the older contents. Each item's show time is compared with
            // the next, older entry, even if that entry is later skipped; the oldest item gets no
            // updateShowTime call.
            if (i != timMessages.size() - 1) {
                item.updateShowTime(timMessages.get(i + 1));
                messages.add(0, item);
            } else {
                messages.add(0, item);
            }
        }
        messageAdapter.notifyDataSetChanged();
        // numMessages is the index of the row that was at the top before the insert, so the view
        // stays on the same message.
        messageList.setSelection(numMessages);
    }

    @Override
    public void onDraftReceived(TIMMessageDraft draft) {
        //显示草稿
        inputPanel.getText().append(TextMessage.buildContent(draft.getElems(), this));
    }

    @Override
    public void onMessageSendFailed(int code, String desc, TIMMessage timMessage) {
        //发送失败
        long msgId = timMessage.getMsgUniqueId();
        // Failures are matched by unique message id. Only code 80001 changes the item, by
        // attaching a note; other codes leave the list untouched.
        for (MessageItem item : messages) {
            if (item.getMessage().getMsgUniqueId() == msgId) {
                switch (code) {
                    case 80001:
                        //发送内容包含敏感词
                        item.setNote(getString(R.string.chat_content_bad));
                        messageAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
