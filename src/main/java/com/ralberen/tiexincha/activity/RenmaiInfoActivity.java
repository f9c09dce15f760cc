/*
 * Shows one contact's profile. The name and head image come at once from the intent extras, and
 * the head image is also shown blurred as the background. Fuller details come from a
 * ConPersonInfoRequest whose "getConPersonInfo" reply fills the text views and photo row. When the
 * viewer is the profile's owner, the toolbar offers an edit button that passes the loaded record
 * to RenmaiEditActivity; a RESULT_OK from that screen triggers a fresh fetch. onDestroy cancels
 * whichever request handle is current.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.Company;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.ConPersonInfoRequest;
import com.ralberen.tiexincha.result.ServerResult;

public class RenmaiInfoActivity extends ToolbarActivity implements View.OnClickListener {

  private String userName;
  private String headImagePath;
  private TextView userNameText;
  private TextView positionText;
  private TextView companyText;
  private TextView experienceText;
  private TextView weixinText;
  private TextView qqText;
  private TextView aimText;
  private ImageView userIcon;
  private ImageLoader imageLoader;
  private ViewGroup photoLayout;
  private ImageView iconBg;
  /**
   * Holds the latest fetch; it is replaced on each reload and cancelled in onDestroy.
   */
  private RequestHandle request;
  private String personId;
  /**
   * Null until the first reply is parsed. The editor accepts null and builds a new record in that
   * case.
   */
  private Company renmaiInfo;
  private int userId;

  /**
   * Fills a format string resource with the value, or with the no_editor text when the value is
   * null or empty.
   */
  private String formatLabel(int label, String value) {
    return getString(label,
        TextUtils.isEmpty(value) ? getString(R.string.no_editor) : value);
  }

  @Override
  protected void onEventReceived(ServerResult result) {
    if ("getConPersonInfo".equals(result.code)) {
      dismissProgress();
      renmaiInfo = Company.fromJson(result.data);
      if (renmaiInfo != null) {
        positionText.setText(renmaiInfo.duty);
        companyText.setText(renmaiInfo.companyName);
        // Shows the numeric type, "|", and the experience; for example, type 3 with "5 years"
        // gives "3|5 years".
        experienceText.setText(renmaiInfo.type + "|" + renmaiInfo.experience);
        String weixincontent = formatLabel(R.string.weixin_lable, renmaiInfo.weixin);
        weixinText.setText(weixincontent);
        String qqContent = formatLabel(R.string.qq_lable, renmaiInfo.qq);
        qqText.setText(qqContent);

        // An empty aim leaves the layout's text in place.
        if(!TextUtils.isEmpty(renmaiInfo.aim)){
          aimText.setText(renmaiInfo.aim);
        }

        if (renmaiInfo.hasImages()) {
          int index = 0;
          // Images go into photoLayout's children by position, so the layout needs one child per
          // image.
          for (ProductImage p : renmaiInfo.personImgs) {
            ImageView imageView = (ImageView) photoLayout.getChildAt(index);
            imageLoader.displayImage(p.fullPath, imageView);
            index++;
          }
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.right_text:
        Intent intent = new Intent(this, RenmaiEditActivity.class);
        intent.putExtra("renmai_info", renmaiInfo);
        startActivityForResult(intent, 0);
        break;

      default:
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 0 is the only launch from this screen. The editor returns RESULT_OK only after
    // a successful save.
    if (resultCode == RESULT_OK) {
      showProgress(0);
      request = ApiClient.getInstance(this).sendWithCallback(new ConPersonInfoRequest(userId, personId), eventListener);
    }
  }

  /**
   * Once the head image loads, a copy blurred with radius 10 fills the background. A null bitmap
   * is skipped.
   */
  SimpleImageLoadingListener blurListener = new SimpleImageLoadingListener() {
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap srcBitmap) {
      if (srcBitmap != null) {
        Bitmap blurBitmap = AppUtils.blur(srcBitmap, 10);
        iconBg.setImageBitmap(blurBitmap);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_renmai_info);
    Intent intent = getIntent();
    // Defaults to -1 when the extra is missing.
    userId = intent.getIntExtra("userId", -1);
    personId = intent.getStringExtra("personId");
    userName = intent.getStringExtra("userName");
    headImagePath = intent.getStringExtra("headImagePath");

    initToolbar();
    setBackVisible(true);
    setTitleRes(R.string.renmai_info);

    userIcon = (ImageView) findViewById(R.id.user_icon);
    userNameText = (TextView) findViewById(R.id.user_name);
    positionText = (TextView) findViewById(R.id.user_position);
    companyText = (TextView) findViewById(R.id.user_company);
    experienceText = (TextView) findViewById(R.id.experience_business);
    weixinText = (TextView) findViewById(R.id.weixin_text);
    qqText = (TextView) findViewById(R.id.qq_text);
    aimText=(TextView) findViewById(R.id.aim_text);
    photoLayout = (ViewGroup) findViewById(R.id.fengcai_layout);
    iconBg = (ImageView) findViewById(R.id.icon_bg);
    imageLoader = ImageLoader.getInstance();

    userNameText.setText(userName);
    if (!TextUtils.isEmpty(headImagePath)) {
      imageLoader.displayImage(headImagePath, userIcon, blurListener);
    }

    // The edit button is shown only to the profile's owner.
    if (isOwnProfile()) {
      setupEditButton();
    }
    initEventListener();

    showProgress(0);
    ConPersonInfoRequest request = new ConPersonInfoRequest(userId, personId);
    this.request = ApiClient.getInstance(this).sendWithCallback(request, eventListener);
  }

  private boolean isOwnProfile() {
    UserInfo user = UserInfo.getCurrent(this);
    // Returns false when there is no current user.
    return user != null && user.userId == userId;
  }

  private void setupEditButton() {
    setRightText(0, R.string.editor);
    setRightClickListener(this);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ApiClient.cancelHandle(request);
  }

}
