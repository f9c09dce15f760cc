/*
 * Edits the current user's shop inside an InputShopInfoFragment set to edit mode. On the first
 * onResume it fetches the shop detail and binds the reply into the fragment. Pressing "complete"
 * lets the fragment validate the input and copy it into shopDetail, which is then uploaded; an
 * updateShop reply closes the screen. Server replies arrive in onEvent while the activity is
 * registered with EventBus, between onResume and onPause.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

/**
 * 商家信息编辑页面
 */
public class ShopInfoEditorActivity extends ToolbarActivity {

    /**
     * Kept so the save handler can evict this request's cached response.
     */
    private GetShopDetailRequest shopRequest;
    private RequestHandle requestHandle;
    private PrepareRequestTask saveRequest;

    UserInfo account;
    ShopInfo shopDetail;
    /**
     * Makes the detail fetch happen only on the first onResume, so returning to the screen does
     * not overwrite edits with server data.
     */
    private boolean initialized = false;

    InputShopInfoFragment editorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_info_editor);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.profile_editor);
        setRightText(0, R.string.complete);
        setRightClickListener(saveClickListener);
        account = UserInfo.getCurrent(this);
        shopDetail = new ShopInfo();
        // Holds only the shop id until the getShopDetail reply replaces the whole object.
        shopDetail.shopId = account.shopId;

        editorFragment = new InputShopInfoFragment();
        editorFragment.setEditMode(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.shop_info_content, editorFragment);
        transaction.commit();
    }

    /**
     * 保存按钮事件监听器
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // saveShop copies the fragment's fields into shopDetail; a false result stops the
            // upload.
            if (validateShop()) {
                showProgress(0);
                // Evicts the cached detail so later fetches do not return the pre-edit data.
                RequestCache.deleteCache(shopRequest);
                saveRequest = ApiClient.getInstance(ShopInfoEditorActivity.this).uploadAndSend(shopDetail);
            }
        }
    };

    /**
     * 检测所填内容是否有误
     */
    private boolean validateShop() {
        return editorFragment.saveShop(shopDetail);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ApiClient.cancelHandle(requestHandle);
        if (saveRequest != null) {
            saveRequest.cancelTaskAndRequest();
        }
    }

    /**
     * 事件回调
     */
    public void onEvent(Object object) {
        if (object instanceof ServerResult) {
            ServerResult result = (ServerResult) object;
            String tag = result.code;
            if (result.status == 0) {
                if ("updateShop".equals(tag)) {
                    dismissProgress();
                    // A successful update closes the editor.
                    finish();
                } else if ("getShopDetail".equals(tag)) {
                    shopDetail = ShopInfo.parseShop(result.data);
                    // Auth mode is set on the parsed shop before the fragment binds it.
                    shopDetail.setAuthMode(true);
                    editorFragment.bindShop(shopDetail);
                    dismissProgress();
                }
            } else {
                // Any nonzero status ends the progress and shows the server's message.
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, so no event is handled while pausing.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (!initialized) {
            showProgress(0);
            // The user id falls back to 0 when there is no account; the last two arguments take
            // the slots that ShopManagerActivity fills with longitude and latitude, here both 0.
            int userId = account==null? 0 : account.userId;
            shopRequest = new GetShopDetailRequest(userId,shopDetail.shopId,0,0);
            requestHandle = ApiClient.getInstance(this).send(shopRequest);
            initialized = true;
        }
    }

}
