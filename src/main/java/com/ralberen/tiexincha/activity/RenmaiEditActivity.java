/*
 * Lets the user edit one contact record (a Company) and save it to the server. The record comes
 * from the "renmai_info" extra, or is created for the current user when that extra is absent.
 * Tapping a field row opens a child screen under request codes 10–15, and the photo picker uses
 * code 160. onActivityResult writes each returned value into both its TextView and renmaiInfo. The
 * photoPaths list is the single source for the three photo slots, and refreshPhotos redraws them
 * from it. submit uploads the record, and the "updateConPerson" reply either finishes with
 * RESULT_OK or shows the server message.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.Company;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.result.ServerResult;

import java.util.ArrayList;

public class RenmaiEditActivity extends ToolbarActivity implements View.OnClickListener {

  private TextView businessText;
  private TextView companyText;
  private TextView positionText;
  private TextView experienceText;
  private TextView aimText;
  private TextView addressText;
  private ImageLoader imageLoader;
  /**
   * Three fixed slots; after refreshPhotos, slot n shows the n-th non-empty entry of photoPaths.
   */
  private PhotoSlot[] photoSlots;
  /**
   * Holds local file paths or http URLs in display order. The picker result replaces this list
   * outright, so the field can point to a new list object later.
   */
  private ArrayList<String> photoPaths = new ArrayList<String>(3);
  private PrepareRequestTask request;
  /**
   * Null only until the end of onCreate. The click handlers read its fields, so it must be set
   * before any click can arrive.
   */
  private Company renmaiInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_renmai_edit);
    initToolbar();
    setBackVisible(true);
    setTitleRes(R.string.user_info_editor);
    setRightText(0, R.string.complete);
    setRightClickListener(this);

    imageLoader = ImageLoader.getInstance();
    // This may be null when the screen is opened without the extra; loadPhotos and bindInfo both
    // check for null.
    renmaiInfo = getIntent().getParcelableExtra("renmai_info");

    findViewById(R.id.business_layout).setOnClickListener(this);
    findViewById(R.id.campany_layout).setOnClickListener(this);
    findViewById(R.id.position_layout).setOnClickListener(this);
    findViewById(R.id.experience_layout).setOnClickListener(this);
    findViewById(R.id.aim_layout).setOnClickListener(this);
    findViewById(R.id.address_layout).setOnClickListener(this);
    findViewById(R.id.user_QQ_layout).setOnClickListener(this);
    findViewById(R.id.user_weixin_layout).setOnClickListener(this);
    // The slots must exist before loadPhotos and bindInfo run, because refreshPhotos loops over
    // them. Building them also gives the photo and delete views the ids that onClick decodes.
    photoSlots = new PhotoSlot[3];
    photoSlots[0] = new PhotoSlot(R.id.fengcai_photo_layout0, 0);
    photoSlots[1] = new PhotoSlot(R.id.fengcai_photo_layout1, 1);
    photoSlots[2] = new PhotoSlot(R.id.fengcai_photo_layout2, 2);
    addressText = (TextView) findViewById(R.id.address);
    aimText = (TextView) findViewById(R.id.aim);
    businessText = (TextView) findViewById(R.id.business_text);
    companyText = (TextView) findViewById(R.id.company_text);
    experienceText = (TextView) findViewById(R.id.experience);
    positionText = (TextView) findViewById(R.id.position);

    // loadPhotos fills photoPaths first, so the refreshPhotos call inside bindInfo can draw those
    // photos. When there is no record, both calls do nothing and the views keep their layout text.
    loadPhotos();
    bindInfo();
    if (renmaiInfo == null) {
      UserInfo user = UserInfo.getCurrent(this);
      int userId = user.userId;
      renmaiInfo = new Company(userId);
    }
    initEventListener();
  }

  /**
   * Opens InputActivity prefilled with the current value. The reply comes back under the same
   * requestCode as the "input_string" extra.
   */
  private void startInput(int requestCode, String title, String content) {
    Intent intent = new Intent(this, InputActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("init_content", content);
    startActivityForResult(intent, requestCode);
  }

  /**
   * Returns true only when the index is inside the list and that entry is not empty. For example,
   * with two paths, index 2 gives false.
   */
  private boolean hasPhoto(int index) {
    return photoPaths != null && index < photoPaths.size()
        && !TextUtils.isEmpty(photoPaths.get(index));
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Request codes 10–15 each stand for one field, and onActivityResult switches on the same
    // numbers.
    switch (id) {
      case R.id.right_text:
        submit();
        break;

      case R.id.business_layout:
        Intent intent = new Intent(this, BusinessSelectActivity.class);
        startActivityForResult(intent, 10);
        break;
      case R.id.campany_layout:
        startInput(11, getString(R.string.input_campany), renmaiInfo.companyName);
        break;
      case R.id.position_layout:
        startInput(12, getString(R.string.input_position), renmaiInfo.duty);
        break;
      case R.id.experience_layout:
        startInput(13, getString(R.string.input_experience), renmaiInfo.experience);
        break;
      case R.id.aim_layout:
        startInput(14, getString(R.string.select_aim), renmaiInfo.aim);
        break;
      case R.id.address_layout:
        Intent intent2 = new Intent(this, AreaSelectActivity.class);
        // The area picker gets an empty address rather than the current one.
        intent2.putExtra("address", "");
        startActivityForResult(intent2, 15);
        break;

      default:
        // photo views carry ids 8960 + slot index, delete buttons DELETE_PHOTO_BASE_ID + slot index
        if (id >= 8960 && id < 8960 + 3) {
          int index = id - 8960;
          // Tapping a slot that already holds a photo does nothing. An empty slot opens the picker
          // with a limit of 3 and the current list.
          if (!hasPhoto(index)) {
            AppUtils.selectImages(this, 160, 3, photoPaths);
          }
        } else if (id >= DELETE_PHOTO_BASE_ID
            && id < DELETE_PHOTO_BASE_ID + 3) {
          int index = id - DELETE_PHOTO_BASE_ID;
          // The slot index is used directly as the list index. refreshPhotos then moves the
          // remaining photos left; for example, deleting slot 0 of [a, b] leaves b in slot 0.
          photoPaths.remove(index);
          refreshPhotos();
        }
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 160:
        if (resultCode == RESULT_OK) {
          // The picker's list replaces photoPaths instead of being appended to it.
          photoPaths = data.getStringArrayListExtra("select_result");
          refreshPhotos();
        }
        break;

      case 10:
        if (resultCode == RESULT_OK) {
          String type = data.getStringExtra("value");
          businessText.setText(type);
          // Stores -1 when the reply has no "id" extra.
          renmaiInfo.type = data.getIntExtra("id", -1);
        }
        break;
      case 11:
        if (resultCode == RESULT_OK) {
          String campany = data.getStringExtra("input_string");
          companyText.setText(campany);
          renmaiInfo.companyName = campany;
        }
        break;
      case 12:
        if (resultCode == RESULT_OK) {
          String position = data.getStringExtra("input_string");
          positionText.setText(position);
          renmaiInfo.duty = position;
        }
        break;
      case 13:
        if (resultCode == RESULT_OK) {
          String experience = data.getStringExtra("input_string");
          experienceText.setText(experience);
          renmaiInfo.experience = experience;
        }
        break;

      case 14:
        if (resultCode == RESULT_OK) {
          String aim = data.getStringExtra("input_string");
          aimText.setText(aim);
          renmaiInfo.aim = aim;
        }
        break;
      case 15:
        if (resultCode == RESULT_OK) {
          String address = data.getStringExtra("address");
          String areaId = data.getStringExtra("area_id");
          addressText.setText(address);
          // The display address and its area id are stored together so that they stay consistent.
          renmaiInfo.address = address;
          renmaiInfo.areaId = areaId;
        }
        break;
      default:
        break;
    }
  }

  private void loadPhotos() {
    if (renmaiInfo != null && renmaiInfo.hasImages()) {
      // Only entries with a non-empty fullPath are copied, so image records without a path take no
      // slot.
      for (ProductImage p : renmaiInfo.personImgs) {
        if (!TextUtils.isEmpty(p.fullPath)) {
          photoPaths.add(p.fullPath);
        }
      }
    }
  }

  /**
   * This is 9216, so delete ids 9216–9218 never overlap photo ids 8960–8962.
   */
  private static final int DELETE_PHOTO_BASE_ID = 0x2400;

  /**
   * Wraps a container whose child 0 is the photo and child 1 is the delete button. Each view gets
   * an id of its base plus the slot index, so onClick can recover which slot was tapped.
   */
  class PhotoSlot {
    ViewGroup container;
    ImageView photoView;
    ImageView deleteView;
    int index;

    PhotoSlot(int res, int index) {
      this.index = index;
      container = (ViewGroup) findViewById(res);
      photoView = (ImageView) container.getChildAt(0);
      photoView.setId(8960 + index);
      photoView.setOnClickListener(RenmaiEditActivity.this);

      deleteView = (ImageView) container.getChildAt(1);
      deleteView.setId(DELETE_PHOTO_BASE_ID + index);
      deleteView.setOnClickListener(RenmaiEditActivity.this);
    }
  }

  /**
   * First resets every slot to the upload placeholder with its delete button hidden, then fills
   * slots in order from the non-empty paths. For example, ["a", "", "b"] puts a in slot 0 and b in
   * slot 1, and leaves slot 2 as a placeholder.
   */
  private void refreshPhotos() {
    for (PhotoSlot slot : photoSlots) {
      slot.photoView.setImageResource(R.drawable.pic_upload);
      slot.deleteView.setVisibility(View.GONE);
    }
    int index = 0;
    for (String path : photoPaths) {
      if (TextUtils.isEmpty(path)) {
        continue;
      }
      PhotoSlot slot = photoSlots[index++];
      slot.deleteView.setVisibility(View.VISIBLE);
      ImageView imageView = slot.photoView;
      // http URLs go straight to the image loader; any other path is turned into a URI by
      // AppUtils.toImageUri first.
      if (path.startsWith("http")) {
        imageLoader.displayImage(path, imageView);
      } else {
        path = AppUtils.toImageUri(path);
        imageLoader.displayImage(path, imageView);
      }

      // Stops once all three slots are filled, so a longer list never indexes past the array.
      if (index >= 3) {
        break;
      }
    }
  }

  private void bindInfo() {
    if (renmaiInfo != null) {
      addressText.setText(renmaiInfo.address);
      aimText.setText(renmaiInfo.aim);
      // type is an int. Joining it with "" passes a String, because TextView.setText(int) would
      // treat the number as a resource id.
      businessText.setText(renmaiInfo.type + "");
      companyText.setText(renmaiInfo.companyName);
      experienceText.setText(renmaiInfo.experience);
      positionText.setText(renmaiInfo.duty);
      refreshPhotos();
    }
  }

  /**
   * Copies photoPaths into the record before uploading. The handle is kept so onDismiss can cancel
   * the upload.
   */
  private void submit() {
    showProgress(0);
    renmaiInfo.updateImages(photoPaths);
    request = ApiClient.getInstance(this).uploadAndSendWithCallback(renmaiInfo, eventListener);
  }

  @Override
  protected void onEventReceived(ServerResult result) {
    super.onEventReceived(result);
    // Only the reply to this save is handled. Status 0 returns RESULT_OK, which makes
    // RenmaiInfoActivity reload the profile.
    if ("updateConPerson".equals(result.code)) {
      dismissProgress();
      if (result.status == 0) {
        setResult(RESULT_OK);
        finish();
      } else {
        AppUtils.showToast(this, result.message);
      }
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Null until submit has run once.
    if (request != null) {
      request.cancelTaskAndRequest();
    }
  }

}
