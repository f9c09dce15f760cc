/*
 * Hosts a product form fragment for publishing a new product or editing an existing one, chosen by
 * the isEdit extra. In create mode a fresh Product is seeded with the current user's shop and user
 * ids and the shopTypeId extra. In edit mode the passed product's id is used on the first resume
 * to fetch its detail, which the fragment then fills in. Submitting saves the form into the
 * product and uploads it; progress text arrives as LocalResult events and the server reply as
 * ServerResult, both handled on the main thread.
 */
package com.ralberen.tiexincha.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.request.ProductDetailRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.result.LocalResult;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

/**
 * 商品发布
 */
public class PublicProductActivity extends ToolbarActivity implements View.OnClickListener{

    private boolean isEditMode = false;
    private ReleaseProductFragment productFormFragment;//产品表单FRAG

    private PrepareRequestTask publishRequest;
    private Product product;
    /**
     * Set true as soon as the detail request is sent, not when it succeeds, so later resumes never
     * fetch the detail again.
     */
    public boolean detailLoaded = false;
    /**
     * Kept so its cached response can be deleted when an edit is submitted.
     */
    private ProductDetailRequest detailRequest;
    private RequestHandle pendingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_product);

        Intent prevIntent = getIntent();
        isEditMode = prevIntent.getBooleanExtra("isEdit", false);
        // In edit mode this must be non-null, since onResume reads its productId; in create mode
        // it is replaced below.
        product = prevIntent.getParcelableExtra("productInfo");
        int shopTypeId = prevIntent.getIntExtra("shopTypeId", 0);

        initToolbar();
        setBackVisible(true);
        setBackListener(backClickListener);
        // The right-hand toolbar slot shows an icon that opens the publishing tips through
        // onClick.
        setRightText(R.drawable.info_icon, 0);
        setRightClickListener(this);

        if (isEditMode) setTitleRes(R.string.edit_product);
        else setTitleRes(R.string.product_public);

        findViewById(R.id.publish_confirm).setOnClickListener(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        productFormFragment = new ReleaseProductFragment();
        // The fragment added here is the one later used by saveForm and fillForm.
        transaction.add(R.id.public_product_layout, productFormFragment);
        transaction.commit();

        if (!isEditMode) {
            product = new Product();
            UserInfo userInfo = UserInfo.getCurrent(this);
            product.shopId = userInfo.shopId;
            product.userId = userInfo.userId;
            product.productTypeId = shopTypeId;
        }
    }

    /**
     * When saveForm returns false, nothing is sent and no progress is shown.
     */
    public void submitProduct() {
        if (productFormFragment.saveForm(product)) {
            showProgress(0);

            // The task handle is kept so onDismiss can cancel both the upload and the request.
            publishRequest = ApiClient.getInstance(this).uploadAndSend(product);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.publish_confirm:
                submitProduct();
                // Runs on every confirm tap in edit mode, even when validation failed, dropping
                // any cached detail response for this product.
                if (isEditMode && detailRequest != null)
                    RequestCache.deleteCache(detailRequest);
                break;
            case R.id.right_text:
                Intent intent = new Intent();
                intent.setClass(this, PublishingTipsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.handleBackPressed(this);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // The first resume in edit mode starts the detail load; its reply is handled under
        // getProductDetail.
        if (isEditMode && !detailLoaded)
        {
            showProgress(0);

            UserInfo user = UserInfo.getCurrent(this);
            int userId = user == null ? 0 : user.userId;
            // The product id comes from the product passed in the intent.
            detailRequest = new ProductDetailRequest(userId, product.productId);
            pendingRequest = ApiClient.getInstance(this).send(detailRequest);

            detailLoaded = true;//详情只加载一次
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog dismissal that reaches this callback cancels both the pending detail request
        // and any publish task.
        ApiClient.cancelHandle(pendingRequest);
        if (publishRequest != null) publishRequest.cancelTaskAndRequest();
    }

    /**
     * Delivered on the UI thread, so views and the progress dialog can be changed directly.
     */
    public void onEventMainThread(Object o)
    {

        if (o instanceof ServerResult)
        {
            ServerResult result = (ServerResult) o;
            if (result.status == 0)
            {
                String code = result.code;

                // Only an update sets RESULT_OK, which is what ProductManagerActivity uses to
                // clear and reload its list.
                if ("publicProduct".equals(code))
                {
                    dismissProgress();
                    AppUtils.showToast(this, result.message);
                    finish();
                }
                else if ("updateProduct".equals(code))
                {
                    dismissProgress();
                    AppUtils.showToast(this, result.message);

                    setResult(RESULT_OK);
                    finish();
                }
                else if ("getProductDetail".equals(code))
                {
                    dismissProgress();

                    // The product is replaced by the server copy, so the next saveForm writes into
                    // that object.
                    product = Product.fromJson(JsonUtils.getJSONObject(result.data, "product"));
                    productFormFragment.fillForm(product);
                }
            }
            else{
                // Any failed reply closes the progress and shows the message, but the screen stays
                // open so the user can retry.
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
        }
        else if (o instanceof LocalResult)
        {
            LocalResult localResult = (LocalResult) o;
            // A nonzero local status is a failure; status 0 carries progress text that is shown in
            // the open progress dialog.
            if (localResult.status != 0)
            {
                dismissProgress();
                AppUtils.showToast(this, localResult.message);
            }
            else {
                ProgressDialog dialog = getProgressDialog();
                if (dialog != null)
                    dialog.setMessage(localResult.message);
            }
        }

    }
}
