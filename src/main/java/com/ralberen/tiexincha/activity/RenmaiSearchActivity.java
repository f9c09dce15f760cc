/*
 * Searches contacts by keyword. Tapping the right toolbar text with a non-empty keyword asks
 * LocationHelper for a position, then sends a QueryMainConPersonRequest with the keyword, an empty
 * area and the coordinates. The "queryMainConPerson" reply fills the RenmaiAdapter list, and
 * tapping a row opens PersonHomeActivity for that user. Dismissing a dialog cancels the stored
 * query.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.RenmaiAdapter;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.model.Company;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.QueryMainConPersonRequest;
import com.ralberen.tiexincha.result.ServerResult;

import java.util.List;

public class RenmaiSearchActivity extends ToolbarActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener {

  private EditText searchEdit;
  private ListView resultList;
  /**
   * Only the latest search is kept, so this is the only one that can be cancelled.
   */
  private RequestHandle request;
  private RenmaiAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_renmai_search);
    initToolbar();
    setBackVisible(true);
    resetToolbarStyle();
    setRightText(0, R.string.search);
    setRightClickListener(this);
    setRightTextColor(R.color.colorPrimary);
    findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
    
    searchEdit = (EditText) findViewById(R.id.search_edit);
    resultList = (ListView) findViewById(R.id.renmai_list);
    adapter = new RenmaiAdapter(this);
    resultList.setAdapter(adapter);
    resultList.setOnItemClickListener(this);
    
    initEventListener();
  }

  @Override
  protected void onEventReceived(ServerResult result) {
    super.onEventReceived(result);
    if ("queryMainConPerson".equals(result.code)) {
      dismissProgress();
      List<Company> all = Company.listFromJson(JsonUtils.getJSONArray(result.data,
          "datas"));
      adapter.setRenmaiList(all);
    } 
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.right_text:
        String keyword = searchEdit.getText().toString();
        // An empty keyword sends nothing and shows no progress. Spaces are not trimmed, so "  "
        // still starts a search.
        if (!TextUtils.isEmpty(keyword)) {
            searchByKeyword(keyword);
        }
        break;

      default:
        break;
    }
  }

  private void searchByKeyword(final String keyword) {
    // The progress dialog and the request both wait until the location callback runs. The keyword
    // is captured for use inside that callback.
    LocationHelper.requestLocation(this, new BDLocationListener() {

      @Override
      public void onReceiveLocation(BDLocation location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        showProgress(0);
        QueryMainConPersonRequest request = new QueryMainConPersonRequest(keyword, "", "", longitude,
            latitude);
        RenmaiSearchActivity.this.request = ApiClient.getInstance(RenmaiSearchActivity.this)
            .sendWithCallback(request, eventListener);
      }
    });
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Position indexes the adapter's current list, which each new search replaces.
    Company renmai = adapter.getRenmai(position);
    Intent intent = new Intent(this, PersonHomeActivity.class);
    intent.putExtra("userId", renmai.userId);
    startActivity(intent);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Cancels the running search when a dialog is dismissed, for example when the user backs out
    // of the progress dialog.
    ApiClient.cancelHandle(request);
  }

}
