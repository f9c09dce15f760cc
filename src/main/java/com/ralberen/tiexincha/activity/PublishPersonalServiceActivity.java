/*
 * Collects a personal service listing (title, remark, price, unit, phone, address, category and
 * pictures) and publishes it or updates an existing one. The is_editor extra selects edit mode,
 * which pre-fills the fields and picture grid from the passed ServiceProduct; otherwise a new one
 * is created. Category and address come back from picker screens with request codes 16 and 17,
 * picture picks with code 32 go to the grid, and a location fix writes coordinates into the
 * service when it arrives. submitService validates the fields in a fixed order, reconciles the
 * service's image list with the grid's selected paths and uploads, with progress and the server
 * reply arriving as main-thread events.
 */
package com.ralberen.tiexincha.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.model.ServiceType;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.result.LocalResult;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.ImageGridLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人发布服务:类别等信息需要选择
 */
public class PublishPersonalServiceActivity extends ToolbarActivity implements View.OnClickListener {

    private PrepareRequestTask publishRequest;
    private boolean isEditMode;
    private ServiceProduct service;

    private EditText titleEdit;
    private EditText remarkEdit;
    private EditText priceEdit;
    private EditText unitEdit;
    private TextView categoryText;
    private TextView addressText;
    private EditText phoneEdit;
    private ImageGridLayout picsGrid;
    /**
     * Paths shown in the picture grid; this list is passed to picsGrid.init, and submitService
     * reads it as the final picture order.
     */
    private ArrayList<String> selectedPics = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_personal_service);
        initToolbar();
        setTitleRes(R.string.publish_service);
        setBackVisible(true);
        setBackListener(backClickListener);
        resetToolbarStyle();

        findViewById(R.id.category_layout).setOnClickListener(this);
        findViewById(R.id.publish_confirm).setOnClickListener(this);
        findViewById(R.id.address_layout).setOnClickListener(this);

        picsGrid = (ImageGridLayout) findViewById(R.id.service_pics_list);
        // First initialised with an empty list; edit mode calls init again after filling
        // selectedPics.
        picsGrid.init(this, null, 5, 15, selectedPics);

        titleEdit = (EditText) findViewById(R.id.service_title);
        remarkEdit = (EditText) findViewById(R.id.service_remark);
        priceEdit = (EditText) findViewById(R.id.service_price);
        unitEdit = (EditText) findViewById(R.id.unit);
        categoryText = (TextView) findViewById(R.id.category);
        addressText = (TextView) findViewById(R.id.address);
        phoneEdit = (EditText) findViewById(R.id.phone);
        // The current user's phone is the default; edit mode overwrites it with the service's own
        // phone below.
        phoneEdit.setText(UserInfo.getCurrent(this).phone);

        isEditMode = getIntent().getBooleanExtra("is_editor", false);
        if (isEditMode) {
            service = getIntent().getParcelableExtra("service_info");
            titleEdit.setText(service.productName);
            remarkEdit.setText(service.remark);
            // Concatenating with "" turns the double into text such as "12.5" or "30.0".
            priceEdit.setText("" + service.salePrice);
            unitEdit.setText(service.unit);
            addressText.setText(service.address);
            phoneEdit.setText(service.phoneNo);
            categoryText.setText(service.parentServiceName + " > " + service.serviceName);
            // isUpdate steers submitService: existing server images that are no longer selected
            // are marked rather than dropped.
            service.isUpdate = true;

            if (service.images != null) {
                for (ProductImage image : service.images) {
                    // Existing images are listed by fullPath, which is one of the two paths
                    // submitService compares against.
                    selectedPics.add(image.fullPath);
                }
                picsGrid.init(this, null, 5, 15, selectedPics);
            }
        } else {
            service = new ServiceProduct();
        }


        // The callback may fire at any time after this; locX takes the longitude and locY the
        // latitude.
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                service.locX = location.getLongitude();
                service.locY = location.getLatitude();
            }
        });
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        AppUtils.handleBackPressed(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.category_layout:
                openCategoryPicker();
                break;
            case R.id.publish_confirm:
                submitService();
                break;
            case R.id.address_layout:
                openAddressPicker();
                break;
        }
    }

    public void openAddressPicker() {
        Intent intent = new Intent(this, AreaSelectActivity.class);
        intent.putExtra("type", true);
        // Request code 17 is matched in onActivityResult, which reads area_id and address from the
        // result.
        startActivityForResult(intent, 17);
    }

    private void openCategoryPicker() {
        Intent intent = new Intent();
        intent.setClass(this, PublishPersonalServiceCategoryListActivity.class);
        // Request code 16 is matched in onActivityResult, which reads the chosen parent and sub
        // type.
        startActivityForResult(intent, 16);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing the progress dialog cancels an upload that is still running.
        if (publishRequest != null)
            publishRequest.cancelTaskAndRequest();
    }

    public void onEventMainThread(Object object) {
        if (object instanceof ServerResult) {
            ServerResult result = (ServerResult) object;
            if (result.status == 0) {
                if ("publishService".equals(result.code)) {
                    dismissProgress();
                    AppUtils.showToast(this, result.message);
                    finish();
                } else if ("updateProduct".equals(result.code)) {
                    dismissProgress();
                    AppUtils.showToast(this, result.message);
                    // RESULT_OK tells the caller that an existing service was changed.
                    setResult(RESULT_OK, null);
                    finish();
                }
            } else {
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
        } else if (object instanceof LocalResult) {
            LocalResult localResult = (LocalResult) object;
            if (localResult.status != 0) {
                dismissProgress();
                AppUtils.showToast(this, localResult.message);
            } else {
                ProgressDialog dialog = getProgressDialog();
                if (dialog != null)
                    dialog.setMessage(localResult.message);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picture picks use code 32 and are forwarded to the grid whatever the result code is.
        if (requestCode == 32) {
            picsGrid.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                // The picker's intent is needed here; on RESULT_OK both types are read from it.
                ServiceType subType = data.getParcelableExtra("serviceSubType");
                ServiceType parentType = data.getParcelableExtra("serviceType");

                categoryText.setText(parentType.serviceName + " > " + subType.serviceName);
                // Only the sub-type id is stored; the parent type is used just for the label.
                service.serviceId = subType.serviceId;
            }
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                // The area id is stored for upload, while the address text goes to the label that
                // submitService later validates.
                service.areaId = data.getStringExtra("area_id");

                String address = data.getStringExtra("address");
                addressText.setText(address);
            }
        }
    }

    /**
     * Checks name, remark, price (present, then isValidPrice), unit, phone, address and category
     * in that order; the first failure shows its toast and stops. Fields read before a failing
     * check are still written into service.
     */
    private void submitService() {
        service.userId = AppUtils.getUserId(this);

        service.productName = titleEdit.getText().toString();
        if (TextUtils.isEmpty(service.productName)) {
            AppUtils.showToast(this, R.string.hint_no_service_name);
        } else {
            service.remark = remarkEdit.getText().toString();
            if (TextUtils.isEmpty(service.remark)) {
                AppUtils.showToast(this, R.string.hint_no_service_remark);
            } else {
                String price = priceEdit.getText().toString();
                if (TextUtils.isEmpty(price)) {
                    AppUtils.showToast(this, R.string.hint_no_service_price);
                } else if (!AppUtils.isValidPrice(price)) {
                    AppUtils.showToast(this, R.string.hint_price_illegal);
                } else {
                    // The text has already passed isValidPrice before parsing; for example "12.50"
                    // becomes 12.5.
                    service.salePrice = Double.valueOf(price);

                    service.unit = unitEdit.getText().toString();
                    if (TextUtils.isEmpty(service.unit)) {
                        AppUtils.showToast(this, R.string.hint_no_service_price_unit);
                    } else {
                        service.phoneNo = phoneEdit.getText().toString();
                        if (TextUtils.isEmpty(service.phoneNo)) {
                            AppUtils.showToast(this, R.string.hint_no_service_phone);
                        } else {
                            // The address is taken from the label, so it stays empty until a pick
                            // is made or edit mode fills it.
                            service.address = addressText.getText().toString();
                            if (TextUtils.isEmpty(service.address)) {
                                AppUtils.showToast(this, R.string.hint_no_service_address);
                            } else {
                                // serviceId is set only by the category picker or carried in by
                                // the edited service.
                                if (TextUtils.isEmpty(service.serviceId)) {
                                    AppUtils.showToast(this, R.string.hint_no_service_category);
                                } else {
                                    // idx counts how many leading selected paths have been matched
                                    // to existing images, in order.
                                    int idx = 0;
                                    List<ProductImage> list = new ArrayList<>();
                                    if (service.images == null)
                                        service.images = new ArrayList<>();

                                    // Each existing image is compared with the selected path at
                                    // idx, by fullPath or localPath; a match keeps it and advances
                                    // idx. Example in update mode with server images A, B, C and
                                    // selection A, C, X: A matches (idx 1); B does not match C, so
                                    // it is marked with "del" and kept; C matches (idx 2); X is
                                    // then added as new. In create mode with images A, B and
                                    // selection B, A is removed and B kept.
                                    for (ProductImage image : service.images) {
                                        if (idx < selectedPics.size()) {
                                            String path = selectedPics.get(idx);
                                            if (path.equals(image.fullPath) || path.equals(image.localPath)) {
                                                idx++;
                                                continue;
                                            }
                                        }
                                        if (service.isUpdate) {
                                            if (!TextUtils.isEmpty(image.localPath)) {
                                                list.add(image);
                                            } else {
                                                // Only images with an imageId and no preImageId are
                                                // marked; other unmatched server images are left
                                                // untouched.
                                                if (!TextUtils.isEmpty(image.imageId) && TextUtils.isEmpty(image.preImageId))
                                                    image.updateLocalPath("del");
                                            }
                                        } else {
                                            list.add(image);
                                        }
                                    }

                                    // Removal happens after the loop because removing during the
                                    // for-each would throw ConcurrentModificationException.
                                    service.images.removeAll(list);
                                    // Selected paths from idx onward become new images that carry
                                    // only a localPath.
                                    for (int i = idx; i < selectedPics.size(); i++) {
                                        String path = selectedPics.get(i);
                                        ProductImage p = new ProductImage();
                                        p.localPath = path;
                                        service.images.add(p);
                                    }

                                    showProgress(0);
                                    // The task handle is kept so onDismiss can cancel the upload.
                                    publishRequest = ApiClient.getInstance(this).uploadAndSend(service);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
