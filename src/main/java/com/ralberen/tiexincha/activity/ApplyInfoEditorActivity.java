/*
 * Collects a user's application details (real name, contact number, note and region) and submits
 * them as a RegistAgentRequest through ApiClient. The reply arrives later as a ServerResult posted
 * on EventBus. The region comes back from AreaSelectActivity under request code 2, and an ID card
 * photo from the image picker under request code 1. The activity is registered on EventBus only
 * between onResume and onPause. The "type" extra selects the mode: 0 shows the region panel and
 * allows submission, while any other value hides the panel and submitApply sends nothing.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.ApplyInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.RegistAgentRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 编辑申请信息,选择身份证照片
 */
public class ApplyInfoEditorActivity extends ToolbarActivity {
    private TextView rightText;
    private ImageView idCardPhotoView;
    /**
     * First path returned by the image picker; it is only displayed in idCardPhotoView.
     */
    private String photoPath;
    private ImageLoader imageLoader;
    private EditText nameInput;
    private EditText contactInput;
    private EditText noteInput;
    private LinearLayout ownerRegionalPanel;
    private TextView ownerRegionalView;
    /**
     * Dash-joined area ids and the display address from AreaSelectActivity; both stay null until a
     * region is chosen.
     */
    private String areaId;
    /**
     * Read from the "type" intent extra, defaulting to 0.
     */
    private int type;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_info_editor);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.apply_info_editor_title);
        rightText = (TextView) findViewById(R.id.right_text);
        rightText.setText(R.string.commit_apply);
        // Hidden, so in practice submission goes through the apply button; both clicks lead to
        // submitApply.
        rightText.setVisibility(View.GONE);
        rightText.setOnClickListener(clickListener);
        idCardPhotoView = (ImageView) findViewById(R.id.id_card_photo_view);
        idCardPhotoView.setOnClickListener(clickListener);
        contactInput = (EditText) findViewById(R.id.contact_number);
        noteInput = (EditText) findViewById(R.id.note);
        ownerRegionalPanel = (LinearLayout) findViewById(R.id.owner_regional_panel);
        type = getIntent().getIntExtra("type", 0);
        ownerRegionalPanel.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        ownerRegionalPanel.setOnClickListener(clickListener);
        ownerRegionalView = (TextView) findViewById(R.id.owner_regional);
        nameInput = (EditText) findViewById(R.id.name);
        findViewById(R.id.apply).setOnClickListener(clickListener);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * EventBus delivers every posted object here, so only ServerResults with code "registAgent"
     * are handled. The progress dialog is closed and the message shown whatever the status, but
     * the screen closes only on status 0.
     */
    public void onEvent(Object obj) {
        if (obj instanceof ServerResult) {
            ServerResult serverResult = (ServerResult) obj;
            if ("registAgent".equals(serverResult.code)) {
                dismissProgress();
                AppUtils.showToast(this, serverResult.message);
                if (serverResult.status == 0) {
                    finish();
                }
            }
        }
    }

    /**
     * Checks name, then phone, then (for type 0) address, and stops with a hint toast at the first
     * empty one; the note may be empty.
     */
    private void submitApply() {
        String name = nameInput.getEditableText().toString();
        if (TextUtils.isEmpty(name)) {
            AppUtils.showToast(this, R.string.hint_no_real_name);
            return;
        }
        String phoneNumber = contactInput.getEditableText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            AppUtils.showToast(this, R.string.hint_no_number);
            return;
        }
        if (type == 0 && TextUtils.isEmpty(address)) {
            AppUtils.showToast(this, R.string.hint_no_address);
            return;
        }
        String note = noteInput.getEditableText().toString();
        if (type == 0) {
            ApplyInfo info = new ApplyInfo();
            info.userId = UserInfo.getCurrent(this).userId;
            info.areaId = areaId;
            info.address = address;
            info.name = name;
            info.contactNumber = phoneNumber;
            info.note = note;
            // The progress dialog opened here is closed in onEvent when the registAgent reply
            // arrives.
            showProgress(0);
            ApiClient.getInstance(this).send(new RegistAgentRequest(info));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 matches AppUtils.selectImage(this, 1); only the first entry of "select_result" is
        // used.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> selectedPhotos = data.getStringArrayListExtra("select_result");
                photoPath = selectedPhotos.get(0);
                if (!TextUtils.isEmpty(photoPath)) {
                    imageLoader.displayImage(AppUtils.toImageUri(photoPath), idCardPhotoView);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                areaId = data.getStringExtra("area_id");
                address = data.getStringExtra("address");
                ownerRegionalView.setText(address);
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.right_text) {
                submitApply();
            } else if (id == R.id.id_card_photo_view) {
                AppUtils.selectImage(ApplyInfoEditorActivity.this, 1);
            } else if (id == R.id.owner_regional_panel) {
                Intent intent = new Intent(ApplyInfoEditorActivity.this, AreaSelectActivity.class);
                // A true "type" makes AreaSelectActivity hide its address panel and map, so only
                // the four area levels are required.
                intent.putExtra("type", true);
                startActivityForResult(intent, 2);
            } else if (id == R.id.apply) {
                submitApply();
            }
        }
    };

    @Override
    protected void onPause() {
        // Unregistered on pause, so replies posted while another screen is in front are not
        // delivered here.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
