/*
 * Shows a user's profile page for the user id passed in the launching intent: name, remark, head
 * image and a read-only grid of that user's images. Each onResume sends a
 * ConPersonBaseInfoRequest, and onEventReceived fills the views and stores personId, userName,
 * headImagePath, the image list and the position of the head image within that list. Click
 * handling depends on isSelf. The owner gets an editor button and a tappable head icon that opens
 * the image editor with the stored list. Other users get message, add-friend and call buttons, and
 * the contacts row branches on whether a personId came back.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.TIMConversationType;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.ConPersonBaseInfoRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.view.GridImageLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonHomeActivity extends ToolbarActivity implements View.OnClickListener {
    private int userId;
    private String personId;
    private String userName;
    private ImageLoader imageLoader;
    private ImageView iconView;
    private TextView nameView;
    private TextView remarkView;
    private GridImageLayout imageGrid;
    private List<ProductImage> userImages;
    private int mainImageIndex;
    private String headImagePath;

    /**
     * True only when a session exists and its userId matches the viewed userId, so with no session
     * every check treats the viewer as a visitor.
     */
    private boolean isSelf() {
        UserInfo session = UserInfo.getCurrent(this);
        return session != null && session.userId == userId;
    }

    @Override
    protected void onEventReceived(ServerResult result) {
        super.onEventReceived(result);
        // Results with no data or with any code other than getConPersonBaseInfo are ignored, so
        // other responses on the shared listener leave the page untouched.
        if (result != null && result.data != null &&
                "getConPersonBaseInfo".equals(result.code)) {
            JSONObject data = result.data;
            String remark = JsonUtils.getString(data, "remark");
            remarkView.setText(remark);
            userName = JsonUtils.getString(data, "userName");
            nameView.setText(userName);
            personId = JsonUtils.getString(data, "personId");
            headImagePath = JsonUtils.getString(data, "headImagePath");
            // The head image is loaded only when a path came back; otherwise iconView keeps
            // whatever the layout gave it.
            if (!TextUtils.isEmpty(headImagePath)) {
                imageLoader.displayImage(headImagePath, iconView);
            }
            JSONArray jsonArray = JsonUtils.getJSONArray(data, "userImgs");
            userImages = ProductImage.listFromJson(jsonArray);
            // When userImgs is empty the grid is not touched and keeps any list set by an earlier
            // response.
            if (userImages != null && userImages.size() > 0) {
                List<String> imageList = new ArrayList<>(userImages.size());
                int index = 0;
                for (ProductImage image : userImages) {
                    imageList.add(image.fullPath);
                    // mainImageIndex becomes the position whose fullPath equals the head image
                    // path; e.g. paths [a, b, c] with head b give 1. With no match it keeps its
                    // previous value, which starts at 0.
                    if (image.fullPath.equals(headImagePath)) {
                        mainImageIndex = index;
                    }
                    index++;
                }
                imageGrid.setImageList(imageList);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // In onCreate the editor button and the icon are wired only for the owner, and the message
        // and add-friend buttons only for other users.
        switch (v.getId()) {
            case R.id.right_text:
                startActivity(new Intent(this, UserInfoEditorActivity.class));
                break;
            case R.id.user_icon:
                if (isSelf()) {
                    Intent intent = new Intent(this, PersonImageEditActivity.class);
                    // Hands the image list and head index from the last response to the editor;
                    // before any response arrives these still hold their initial values.
                    intent.putParcelableArrayListExtra("user_image", (ArrayList<? extends Parcelable>) userImages);
                    intent.putExtra("main_image", mainImageIndex);
                    startActivity(intent);
                }
                break;
            case R.id.renmai_layout:
                // With no personId the owner is sent to create one and a visitor gets a toast;
                // otherwise the info page gets the id, name and head path from the last response.
                if (TextUtils.isEmpty(personId)) {
                    if (isSelf()) {
                        Intent intent = new Intent(this, RenmaiEditActivity.class);
                        startActivity(intent);
                    } else {
                        AppUtils.showToast(this, R.string.user_have_not_renmai_info);
                    }
                } else {
                    Intent intent = new Intent(this, RenmaiInfoActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("personId", personId);
                    intent.putExtra("userName", userName);
                    intent.putExtra("headImagePath", headImagePath);
                    startActivity(intent);
                }
                break;
            case R.id.send_msg:
                // The conversation peer id is the numeric user id turned into a string.
                ChatActivity.start(this, userId + "", TIMConversationType.C2C);
                break;
            case R.id.add_friend:
                Intent intent = new Intent(this, ChatAddFriendValidateActivity.class);
                intent.putExtra("id", userId);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_home);
        // -1 is used when the extra is missing.
        userId = getIntent().getIntExtra("userId", -1);
        initToolbar();
        setPrimaryToolbarStyle();
        setBackVisible(true);
        imageLoader = ImageLoader.getInstance();
        remarkView = (TextView) findViewById(R.id.user_remark);
        nameView = (TextView) findViewById(R.id.user_name);
        iconView = (ImageView) findViewById(R.id.user_icon);
        TextView appNumberView = (TextView) findViewById(R.id.shiqiquan_no);
        // The app number text is formatted from the same userId.
        appNumberView.setText(getString(R.string.app_number, userId));
        findViewById(R.id.renmai_layout).setOnClickListener(this);
        imageGrid = (GridImageLayout) findViewById(R.id.user_images);
        imageGrid.setEditable(false);

        // The owner's bottom action bar is hidden, and only the owner's icon responds to taps.
        if (isSelf()) {
            setRightText(0, R.string.editor);
            setRightClickListener(this);
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            iconView.setOnClickListener(this);
        } else {
            findViewById(R.id.add_friend).setOnClickListener(this);
            findViewById(R.id.make_call).setOnClickListener(this);
            findViewById(R.id.send_msg).setOnClickListener(this);
        }
        initEventListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only once, so returning from the editor screens reloads the
        // profile; the reply goes to eventListener after onCreate has called initEventListener.
        ConPersonBaseInfoRequest entity = new ConPersonBaseInfoRequest(userId, 0);
        ApiClient.getInstance(this).sendWithCallback(entity, eventListener);
    }
}
