/*
 * Lists contacts near the device. Each load first asks LocationHelper for a position, and only in
 * that callback sends a QueryMainConPersonRequest with the area id and coordinates. The
 * "queryMainConPerson" reply fills the adapter. The category button opens a two-level area popup:
 * the top level is loaded from "root", and choosing a main item loads its children. Picking a
 * child reloads the list for that area, the location button reloads with an empty area id, and
 * tapping a row opens PersonHomeActivity.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.RenmaiAdapter;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.model.Area;
import com.ralberen.tiexincha.model.BaseArea;
import com.ralberen.tiexincha.model.Company;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.DictAreaListRequest;
import com.ralberen.tiexincha.request.QueryMainConPersonRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.CategoryMenuPopup;

import java.util.List;

public class RenmaiMainActivity extends ToolbarActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener, CategoryMenuPopup.OnMenuItemSelectedListener {

  private RenmaiAdapter adapter;
  private ListView renmaiList;
  private View typeSelectPanel;
  /**
   * Holds only the latest list query; area requests are not stored here.
   */
  RequestHandle request;
  private CategoryMenuPopup areaPopup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_renmai_main);
    initToolbar();
    setBackVisible(true);
    setTitleRes(R.string.renmai_main_screen);

    renmaiList = (ListView) findViewById(R.id.renmai_list);
    adapter = new RenmaiAdapter(this);
    renmaiList.setAdapter(adapter);
    renmaiList.setOnItemClickListener(this);

    typeSelectPanel = findViewById(R.id.type_select_panel);

    findViewById(R.id.category_select).setOnClickListener(this);
    findViewById(R.id.location_select).setOnClickListener(this);
    findViewById(R.id.search_bar).setOnClickListener(this);
    initEventListener();

    // The first load passes an empty area id, the same as the location button.
    loadRenmaiList("");
  }

  /**
   * The progress dialog and the request wait for the location callback. The areaId is captured for
   * use inside that callback.
   */
  private void loadRenmaiList(final String areaId) {
    LocationHelper.requestLocation(this, new BDLocationListener() {

      @Override
      public void onReceiveLocation(BDLocation location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        showProgress(0);
        // The first argument is the keyword, which RenmaiSearchActivity fills in; here it stays
        // empty.
        QueryMainConPersonRequest request = new QueryMainConPersonRequest("", "", areaId, longitude,
            latitude);
        RenmaiMainActivity.this.request = ApiClient.getInstance(RenmaiMainActivity.this)
            .sendWithCallback(request, eventListener);
      }
    });
  }

  @Override
  protected void onEventReceived(ServerResult result) {
    super.onEventReceived(result);
    if ("queryMainConPerson".equals(result.code)) {
      dismissProgress();
      List<Company> all = Company.listFromJson(JsonUtils.getJSONArray(result.data,
          "datas"));
      adapter.setRenmaiList(all);
    } else if ("getDictAreaList".equals(result.code)) {
      String parentId = JsonUtils.getString(result.data, "parentId");
      List<Area> list = Area.parseAreaList(JsonUtils
          .getJSONArray(result.data, "dictAreas"));
      // A parentId of "root" marks the top-level list, which goes into the main column; any other
      // parentId fills the sub column.
      if ("root".equals(parentId)) {
        areaPopup.setMainItems(list);
      } else {
        areaPopup.setSubItems(list);
      }
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.category_select:
        toggleAreaPanel();
        break;

      case R.id.location_select:
        loadRenmaiList("");
        break;

      case R.id.search_bar:
        startActivity(new Intent(this, RenmaiSearchActivity.class));
        break;

      default:
        break;
    }
  }

  private void toggleAreaPanel() {
    // The root areas are requested on every toggle, including when the popup is being closed.
    DictAreaListRequest request = new DictAreaListRequest("root");
    ApiClient.getInstance(this).sendWithCallback(request, eventListener);
    // The popup is built on the first toggle and sized from the laid-out views. Its height runs
    // from the bottom of the type panel to the bottom of the list; for example, 1800 − 300 gives
    // 1500.
    if (areaPopup == null) {
      int height = renmaiList.getBottom() - typeSelectPanel.getBottom();
      int width = renmaiList.getMeasuredWidth();
      areaPopup = new CategoryMenuPopup(this);
      areaPopup.setOnMenuItemSelectedListener(this);
      areaPopup.setHeight(height);
      areaPopup.setWidth(width);
    }
    if (areaPopup.isShowing()) {
      areaPopup.dismiss();
    } else {
      areaPopup.showAsDropDown(typeSelectPanel);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Company renmai = adapter.getRenmai(position);
    Intent intent = new Intent(this, PersonHomeActivity.class);
    intent.putExtra("userId", renmai.userId);
    startActivity(intent);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    ApiClient.cancelHandle(request);
  }

  @Override
  public void onMainItemSelected(BaseArea area, int position) {
    // The child list arrives with a non-root parentId, so onEventReceived sends it to setSubItems.
    DictAreaListRequest request = new DictAreaListRequest(area.getAreaId());
    ApiClient.getInstance(this).sendWithCallback(request, eventListener);
  }

  @Override
  public void onSubItemSelected(BaseArea area, int position) {
    // The popup closes before the filtered reload starts.
    areaPopup.dismiss();
    loadRenmaiList(area.getAreaId());
  }

}
