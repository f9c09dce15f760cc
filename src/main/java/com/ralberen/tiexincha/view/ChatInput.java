/*
 * Builds the chat input bar from the chat_input layout and keeps it in one InputMode at a time:
 * text with the soft keyboard, a hold-to-talk voice panel, or an emoticon grid. Button clicks and
 * focus changes all go through switchMode, which first undoes the views of the current mode in
 * exitCurrentMode and then shows those of the new one. Touches on the voice panel set the shared
 * recording and cancelling flags, and updateVoiceState turns each change of those flags into a
 * ChatCallback call. setChatView has to be called before the user types or presses anything,
 * because text changes, send clicks and voice touches call the callback without a null check.
 */
package com.ralberen.tiexincha.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.mvp.view.ChatCallback;

import java.io.IOException;
import java.io.InputStream;

public class ChatInput extends RelativeLayout implements TextWatcher, View.OnClickListener {

    public enum InputMode {
        TEXT, VOICE, EMOTICON, LOCATION, NONE;
    }

    private ImageView keyboardButton;
    private ImageView voiceButton;
    private TextView voicePanel;
    private EditText inputEdit;
    private LinearLayout textPanel;
    private LinearLayout emoticonPanel;
    private ImageView emoticonButton;
    private Button sendButton;

    private ChatCallback chatCallback;
    /**
     * Mirrors whether the edit field holds any text; updateSendButton reads it to show or hide the
     * send button.
     */
    private boolean hasText;
    /**
     * recording is true while a finger is down on the voice panel; cancelling is true while that
     * finger is outside the panel's bounds or after the gesture was cancelled.
     */
    private boolean recording;
    private boolean cancelling;

    private InputMode inputMode = InputMode.NONE;
    /**
     * Set once loadEmoticons has filled the panel, so the asset images are decoded only on the
     * first switch to EMOTICON.
     */
    private boolean emoticonsLoaded;


    public ChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.chat_input, this);
        initViews();
    }

    private void initViews() {
        textPanel = (LinearLayout) findViewById(R.id.text_panel);

        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        voiceButton = (ImageView) findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(this);

        emoticonButton = (ImageView) findViewById(R.id.btnEmoticon);
        emoticonButton.setOnClickListener(this);

        ImageView selectImageButton = (ImageView) findViewById(R.id.btn_image);
        selectImageButton.setOnClickListener(this);

        ImageView selectLocationButton = (ImageView) findViewById(R.id.btn_location);
        selectLocationButton.setOnClickListener(this);

        // hasText still has its default false here, because it is only read from the field further
        // down, so the send button starts hidden.
        updateSendButton();

        keyboardButton = (ImageView) findViewById(R.id.btn_keyboard);
        keyboardButton.setOnClickListener(this);
        voicePanel = (TextView) findViewById(R.id.voice_panel);
        // The listener returns true for every event, which is what keeps MOVE and UP events coming
        // to the panel after DOWN.
        voicePanel.setOnTouchListener(new OnTouchListener() {

            private Rect touchArea;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The panel's bounds are stored in parent coordinates at press time; MOVE
                        // compares against them to detect the finger leaving the panel.
                        touchArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        recording = true;
                        cancelling = false;
                        updateVoiceState();
                        break;

                    // A cancelled gesture ends recording with cancelling set, which
                    // updateVoiceState reports as cancelVoiceRecording(true).
                    case MotionEvent.ACTION_CANCEL:
                        recording = false;
                        cancelling = true;
                        updateVoiceState();
                        break;

                    case MotionEvent.ACTION_UP:
                        recording = false;
                        updateVoiceState();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are relative to the panel, so adding its left and top
                        // puts them in the same parent coordinates as touchArea; for a panel at
                        // left 100 with width 300, an x of -10 gives 90, outside 100 to 400, so
                        // cancelling turns on.
                        if (touchArea.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            // Only an actual change of side calls updateVoiceState, so moves that
                            // stay inside or stay outside don't repeat callbacks.
                            if (cancelling) {
                                cancelling = false;
                                updateVoiceState();
                            }
                        } else {
                            if (!cancelling) {
                                cancelling = true;
                                updateVoiceState();
                            }
                        }
                        break;
                }
                return true;
            }
        });

        inputEdit = (EditText) findViewById(R.id.input);
        inputEdit.addTextChangedListener(this);
        // Gaining focus, such as a tap on the field while voice or emoticon mode is active,
        // switches to TEXT mode.
        inputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchMode(InputMode.TEXT);
                }
            }
        });
        Editable text = inputEdit.getText();
        // This is where hasText first reflects whatever text the layout gave the field.
        hasText = text.length() != 0;

        emoticonPanel = (LinearLayout) findViewById(R.id.emoticonPanel);
    }

    /**
     * Does nothing when the mode is already current; otherwise leaves the old mode first. Only
     * TEXT, VOICE and EMOTICON change views here, while LOCATION and NONE just record the mode
     * after the old one is exited.
     */
    private void switchMode(InputMode mode) {
        if (mode != inputMode) {
            exitCurrentMode();
            // inputMode is updated before requestFocus, so the focus listener's switchMode(TEXT)
            // call sees TEXT already set and returns at once instead of exiting the mode again.
            inputMode = mode;
            switch (inputMode) {
                case TEXT:
                    // The keyboard is shown only if the field actually took focus.
                    if (inputEdit.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                    break;

                // VOICE swaps the text panel for the voice panel and the voice button for the
                // keyboard button; exitCurrentMode reverses exactly these four visibilities.
                case VOICE:
                    voicePanel.setVisibility(VISIBLE);
                    textPanel.setVisibility(GONE);
                    voiceButton.setVisibility(GONE);
                    keyboardButton.setVisibility(VISIBLE);
                    break;

                case EMOTICON:
                    if (!emoticonsLoaded) {
                        loadEmoticons();
                    }
                    findViewById(R.id.emoticonLayout).setVisibility(VISIBLE);
                    break;
            }
        }
    }

    /**
     * Returns true without asking on API levels below 23; on later levels, when RECORD_AUDIO isn't
     * granted, it starts the system permission request with request code 100 and returns false, so
     * the caller skips the action and the user has to tap again once permission is given.
     */
    private boolean checkRecordPermission(Activity activity) {
        boolean granted = true;
        if (needsRuntimePermission()) {
            int result = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }
        }
        return granted;
    }

    private void exitCurrentMode() {
        switch (inputMode) {
            case TEXT:
                // Hides the keyboard through the window token of the currently focused view, which
                // needs the context to be an Activity; clearing focus afterwards lets a later tap
                // on the field fire the focus listener and return to TEXT mode.
                Activity activity = (Activity) getContext();
                View focusedView = activity.getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                inputEdit.clearFocus();
                break;

            case VOICE:
                voicePanel.setVisibility(GONE);
                textPanel.setVisibility(VISIBLE);
                voiceButton.setVisibility(VISIBLE);
                keyboardButton.setVisibility(GONE);
                break;

            case EMOTICON:
                findViewById(R.id.emoticonLayout).setVisibility(GONE);
                break;
        }
    }

    /**
     * Same flow as checkRecordPermission but for WRITE_EXTERNAL_STORAGE, also with request code
     * 100.
     */
    private boolean checkStoragePermission(Activity activity) {
        boolean granted = true;
        if (needsRuntimePermission()) {
            int result = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }
        return granted;
    }

    /**
     * Maps the two flags to four outcomes: pressed inside starts recording; pressed but outside
     * changes only the label and calls cancelVoiceRecording(false); released inside stops
     * recording; released after leaving, or a cancelled gesture, resets the panel and calls
     * cancelVoiceRecording(true). Moving back inside while still pressed calls startVoiceRecording
     * again.
     */
    private void updateVoiceState() {
        if (recording) {
            if (!cancelling) {
                voicePanel.setText(getResources().getString(R.string.chat_release_send));
                voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_pressed));
                chatCallback.startVoiceRecording();
            } else {
                voicePanel.setText(R.string.chat_release_cancel_send);
                chatCallback.cancelVoiceRecording(false);
            }
        } else {
            if (!cancelling) {
                voicePanel.setText(getResources().getString(R.string.chat_press_talk));
                voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_normal));
                chatCallback.stopVoiceRecording();
            } else {
                voicePanel.setText(getResources().getString(R.string.chat_press_talk));
                voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_normal));
                chatCallback.cancelVoiceRecording(true);
            }
        }
    }

    private void updateSendButton() {
        if (hasText) {
            sendButton.setVisibility(VISIBLE);
        } else {
            sendButton.setVisibility(GONE);
        }
    }

    /**
     * Reads assets emoticon/0.png, emoticon/1.png and onward in rows of seven and stops at the
     * first file that fails to open; with ten files, row 0 holds 0 to 6 and row 1 holds 7, 8 and 9
     * before opening 10.png throws and ends both loops. The row being built is still added to the
     * panel after that break.
     */
    private void loadEmoticons() {
        if (emoticonPanel != null) {

            boolean end = false;

            for (int i = 0; !end; i++) {

                LinearLayout layout = new LinearLayout(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                layout.setLayoutParams(layoutParams);

                for (int j = 0; j < 7; j++) {
                    try {
                        // The asset number is row times seven plus column, so row 1, column 2
                        // loads 9.png.
                        InputStream is = getContext().getAssets().open(String.format("emoticon/%d.png", i * 7 + j));
                        Bitmap bitmap = BitmapFactory.decodeStream(is);

                        Matrix matrix = new Matrix();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        float scaleW = 1.0f;
                        float scaleH = 1.0f;
                        // Scale factors of 1 mean createBitmap copies the bitmap at its decoded
                        // size.
                        matrix.postScale(scaleW, scaleH);

                        // A final copy of the number is needed so the click listener can capture
                        // it.
                        final int index = i * 7 + j;
                        final Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                        ImageView imageView = new ImageView(getContext());
                        imageView.setImageBitmap(scaled);
                        layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        imageView.setLayoutParams(layoutParams);
                        layout.addView(imageView);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String imageFlag = String.valueOf(index);
                                // The appended text is the icon's number with an ImageSpan
                                // covering all its characters, so the field shows the picture
                                // while getText returns the digits; icon 12 is stored as "12".
                                SpannableString spannableString = new SpannableString(String.valueOf(index));
                                ImageSpan span = new ImageSpan(getContext(), scaled, ImageSpan.ALIGN_BASELINE);
                                spannableString.setSpan(span, 0, imageFlag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                inputEdit.append(spannableString);
                            }
                        });
                        is.close();
                    } catch (IOException e) {
                        // A file that can't be opened is the only way out of the outer loop.
                        end = true;
                        break;
                    }
                }

                emoticonPanel.addView(layout);
            }

            emoticonsLoaded = true;
        }
    }

    /**
     * Runtime permission checks apply from API level 23 (Marshmallow) onward.
     */
    private boolean needsRuntimePermission() {
        boolean needed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needed = true;
        } else {
            needed = false;
        }
        return needed;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s holds the whole field content after the edit, so hasText tracks whether anything is
        // left, not what was just typed.
        hasText = s != null && s.length() > 0;
        updateSendButton();
        if (hasText) {
            // Typing status goes out on every edit that leaves text in the field, not only on the
            // first character.
            chatCallback.sendTypingStatus();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {

        // The cast requires the view to live in an Activity context; the id checks are separate
        // ifs, and at most one of them matches a given view.
        Activity activity = (Activity) getContext();
        int id = v.getId();
        if (id == R.id.btn_send) {
            chatCallback.sendText();
        }

        if (id == R.id.btn_image) {
            if (activity != null) {
                if (checkStoragePermission(activity)) {
                    chatCallback.openImagePicker();
                }
            }
        }

        if (id == R.id.btn_voice) {
            if (activity != null) {
                if (checkRecordPermission(activity)) {
                    switchMode(InputMode.VOICE);
                }
            }
        }

        if (id == R.id.btn_keyboard) {
            switchMode(InputMode.TEXT);
        }

        if (id == R.id.btnEmoticon) {
            // The emoticon button toggles: from EMOTICON it returns to TEXT, from any other mode
            // it opens the emoticon grid.
            switchMode(inputMode == InputMode.EMOTICON ? InputMode.TEXT : InputMode.EMOTICON);
        }
    }

    public Editable getText() {
        return inputEdit.getText();
    }

    /**
     * Replacing the content also runs onTextChanged, so the send button and typing status follow
     * the new text.
     */
    public void setText(String text) {
        inputEdit.setText(text);
    }


    public void setChatView(ChatCallback callback) {
        chatCallback = callback;
    }

    /**
     * Public entry to switchMode, so asking for the mode that is already active changes nothing.
     */
    public void setInputMode(InputMode mode) {
        switchMode(mode);
    }
}
