/*
 * Runs a search screen that looks up either products or shops by keyword, category and the
 * device's current location, and shows paged results in a pull-to-refresh list. Each new search
 * first asks LocationHelper for a fix, stores the coordinates, resets to page one and sends the
 * matching request through ApiClient. Replies arrive as ServerResult events in onEvent, which fill
 * the product or shop adapter and advance pageIndex while more pages remain. A two-level category
 * popup loads top-level types, then the sub types of the tapped one, and the chosen sub type
 * narrows later searches. Typed keywords are kept as a comma-joined string in SharedPreferences
 * and shown as a tappable history list.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ProductAdapter;
import com.ralberen.tiexincha.activity.adapter.ShopListAdapter;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.request.GetShopListRequest;
import com.ralberen.tiexincha.request.GetProductTypeListRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.ProductListRequest;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.ProductType;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.RefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SearchAllActivity extends ToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
  private PopupWindow typePopup;
  private TextView searchTypeView;
  private RefreshLayout refreshLayout;
  private EditText searchEdit;
  private ListView resultList;
  private SharedPreferences historyPrefs;
  private List<String> historyList;
  private HistoryAdapter historyAdapter;
  /**
   * Handles of the latest shop and product requests, kept so onDismiss can cancel them.
   */
  private RequestHandle shopRequest;
  private RequestHandle productRequest;
  private TextView categoryView;
  private View categoryPanel;
  private CategoryAdapter categoryAdapter;
  private SubCategoryAdapter subCategoryAdapter;
  // 0 while loading top-level categories, 1 while loading sub categories
  private int categoryLevel;
  // 0 searches products, 1 searches shops
  private int searchType = 0;
  private String keyword;
  /**
   * Page to request next. A new search resets it to 1, and each successful reply that reports more
   * pages increments it, so a later load-more call asks for the following page.
   */
  private int pageIndex = 1;
  PopupWindow categoryPopup;
  /**
   * Coordinates from the most recent location fix; load-more requests reuse them instead of
   * locating again.
   */
  private double latitude;
  private double longitude;
  /**
   * Public lists that the category adapters read directly; onEvent swaps in newly parsed lists, so
   * the adapters always see the current reference.
   */
  public List<ProductType> categories = new ArrayList<>();
  public List<ProductType> subCategories = new ArrayList<>();
  /**
   * Starts as an empty ProductType so requests can read its ids before the user has picked a sub
   * category.
   */
  private ProductType selectedCategory = new ProductType();
  private ProductAdapter productAdapter;
  private ShopListAdapter shopAdapter;

  /**
   * Pull-to-refresh restarts the search from page one with a fresh location fix.
   */
  SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override public void onRefresh() {
      locateAndSearch();
    }
  };
  /**
   * Load-more skips locating and requests pageIndex as left by the previous reply.
   */
  RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
    @Override public void onLoad() {
      requestSearchResults();
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_all);
    initToolbar();
    setBackVisible(true);
    resetToolbarStyle();
    setRightText(0, R.string.search);
    setRightClickListener(this);
    setRightTextColor(R.color.colorPrimary);
    // Callers pick the initial mode with the "searchType" extra; without it the screen searches
    // products.
    searchType = getIntent().getIntExtra("searchType", 0);
    findViewById(R.id.search_layout).setVisibility(View.VISIBLE);

    searchEdit = (EditText)findViewById(R.id.search_edit);
    searchEdit.setVisibility(View.VISIBLE);
    searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the keyboard's search action submits; returning true consumes it, while other
        // actions fall through to default handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
          submitSearch();
          result = true;
        }
        return result;
      }
    });
    // Tapping the search box brings back the history panel (see onClick).
    searchEdit.setOnClickListener(this);
    searchTypeView = (TextView)findViewById(R.id.search_type);
    searchTypeView.setVisibility(View.VISIBLE);
    searchTypeView.setText(searchType == 0 ? R.string.product : R.string.shop);
    searchTypeView.setOnClickListener(this);
    View typePopupPanel = getLayoutInflater().inflate(R.layout.search_type_select_item, null);
    typePopupPanel.findViewById(R.id.type_goods).setOnClickListener(this);
    typePopupPanel.findViewById(R.id.type_shop).setOnClickListener(this);
    typePopup = new PopupWindow(typePopupPanel, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    typePopup.setTouchable(true);
    typePopup.setOutsideTouchable(true);
    // A background drawable is set so the popup can be dismissed by touches outside it.
    typePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));

    resultList = (ListView) findViewById(R.id.search_result_list);
    productAdapter = new ProductAdapter(this);
    shopAdapter = new ShopListAdapter(this);
    resultList.setOnItemClickListener(this);
    // Attaches the adapter for the initial mode and immediately starts a location-based search
    // with an empty keyword.
    setSearchType(searchType);
    categoryView = (TextView)findViewById(R.id.category_select);
    categoryView.setOnClickListener(categoryClickListener);
    categoryPanel = getLayoutInflater().inflate(R.layout.service_search_category_select_layout, null);
    categoryAdapter = new CategoryAdapter(this);
    subCategoryAdapter = new SubCategoryAdapter(this);
    ListView categoryList = (ListView)categoryPanel.findViewById(R.id.category_list);
    categoryList.setAdapter(categoryAdapter);
    categoryList.setOnItemClickListener(categoryItemListener);
    ListView subCategoryList = (ListView)categoryPanel.findViewById(R.id.sub_category_list);
    subCategoryList.setAdapter(subCategoryAdapter);
    subCategoryList.setOnItemClickListener(subCategoryItemListener);
    initHistory();

    refreshLayout = (RefreshLayout)findViewById(R.id.refresh_layout);
    refreshLayout.setOnRefreshListener(refreshListener);
    refreshLayout.setOnLoadListener(loadListener);
  }

  /**
   * Chooses the list adapter for the mode, 0 for products and anything else for shops, then
   * re-runs the search so the list matches the new adapter.
   */
  private void setSearchType(int type) {
    searchType = type;
    if(searchType == 0) {
      resultList.setAdapter(productAdapter);
    }else {
      resultList.setAdapter(shopAdapter);
    }
    locateAndSearch();
  }

  /**
   * Shows either the history panel or the result list; the two are never visible together.
   */
  private void switchPanel(boolean isHistory) {
    if(isHistory) {
      findViewById(R.id.history_search_panel).setVisibility(View.VISIBLE);
      findViewById(R.id.search_result_layout).setVisibility(View.GONE);
    }else {
      findViewById(R.id.history_search_panel).setVisibility(View.GONE);
      findViewById(R.id.search_result_layout).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Fire-and-forget request; the reply is handled in onEvent under "getPdOrServTypeList", and
   * categoryLevel must be set beforehand so the reply reaches the right list.
   */
  private void requestCategories(int parentTypeId) {
    ApiClient.getInstance(this)
        .send(new GetProductTypeListRequest(parentTypeId));
  }

  /**
   * Every fresh search goes through here: the progress indicator is shown, and the page is reset
   * only once the location arrives, so the results and the coordinates always come from the same
   * fix.
   */
  private void locateAndSearch() {
    showProgress(0);
    LocationHelper.requestLocation(this, new BDLocationListener() {
      @Override public void onReceiveLocation(BDLocation location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        pageIndex = 1;
        requestSearchResults();
      }
    });
  }

  /**
   * Builds the request for the current mode from the selected category ids, keyword, page and
   * coordinates. The user id is sent only for product searches.
   */
  private void requestSearchResults() {
    if(searchType == 0) {
      ProductListRequest request = new ProductListRequest(AppUtils.getUserId(this),selectedCategory.parentPdTypeId,
          selectedCategory.pdTypeId, keyword, pageIndex, longitude, latitude);
      productRequest = ApiClient.getInstance(this).send(request);
    }else {
      GetShopListRequest request = new GetShopListRequest(selectedCategory.parentPdTypeId, selectedCategory.pdTypeId,
          keyword, pageIndex, longitude, latitude);
      shopRequest = ApiClient.getInstance(this).send(request);
    }
  }

  /**
   * Reads the keyword before locating so the request uses the new text, then switches to the
   * results panel and records the keyword in history.
   */
  private void submitSearch() {
    keyword = searchEdit.getEditableText().toString();
    locateAndSearch();
    switchPanel(false);
    saveHistory();
  }

  /**
   * Rebuilds the in-memory history from the stored string. Because saved entries end with a comma,
   * split drops the trailing empty piece, so "b,a," yields [b, a].
   */
  private void initHistory() {
    historyPrefs = getSharedPreferences("search_history",  MODE_PRIVATE);
    ListView list = (ListView)findViewById(R.id.history_search_list);
    findViewById(R.id.clean_history).setOnClickListener(this);
    String history = historyPrefs.getString("search_history_keyword", "");
    historyList = new ArrayList<>();
    if(!TextUtils.isEmpty(history)) {
      for(String s : history.split(",")){
        historyList.add(s);
      }
    }
    historyAdapter = new HistoryAdapter(this);
    list.setAdapter(historyAdapter);
    // HistoryAdapter.getItem returns null, so the tapped keyword is read straight from
    // historyList.
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        searchEdit.setText(historyList.get(position));
        submitSearch();
      }
    });
  }

  /**
   * Puts the keyword first in both the stored string and historyList. A new keyword is prefixed:
   * "a," becomes "b,a,". A repeated one is removed and re-prefixed: with "a,b,c," and keyword "b",
   * ",a,b,c," becomes ",a,c," after the replace, "a,c," after substring, and then "b,a,c,". The
   * trailing comma lets an entry at the end still match ",kw,". Empty keywords are never stored.
   */
  private void saveHistory() {
    String keyword = searchEdit.getText().toString();
    String historyString = historyPrefs.getString("search_history_keyword", "");
    if(!TextUtils.isEmpty(keyword) && !historyList.contains(keyword)) {
      SharedPreferences.Editor editor = historyPrefs.edit();
      editor.putString("search_history_keyword", keyword+","+historyString);
      editor.commit();
      historyList.add(0, keyword);
      historyAdapter.notifyDataSetChanged();
    }else if(!TextUtils.isEmpty(keyword) && historyList.contains(keyword)) {
      String newString = (","+historyString).replace(","+keyword+",", ",").substring(1);
      SharedPreferences.Editor editor = historyPrefs.edit();
      editor.putString("search_history_keyword", keyword+","+newString);
      editor.commit();
      historyList.remove(keyword);
      historyList.add(0, keyword);
      historyAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Clears the whole preferences file, not only the keyword entry, and then empties the shown
   * list.
   */
  private void clearHistory() {
    SharedPreferences.Editor editor = historyPrefs.edit();
    editor.clear();
    editor.commit();
    historyList.clear();
    historyAdapter.notifyDataSetChanged();
  }

  /**
   * Builds a new popup around the shared categoryPanel on each tap, anchored below the type select
   * panel with a top margin from dimens.
   */
  private void showCategoryPopup() {
    categoryPopup =
        new PopupWindow(categoryPanel, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true);
    categoryPopup.setTouchable(true);
    categoryPopup.setOutsideTouchable(true);
    categoryPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap)null));
    categoryPopup.showAsDropDown(findViewById(R.id.type_select_panel), 0,
        (int)getResources().getDimension(R.dimen.service_category_pop_window_margin_top));
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.search_type:
        // Shifts the popup left by the horizontal activity margin so it lines up with the search
        // type label.
        typePopup.showAsDropDown(v,
            - (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
        break;
      case R.id.search_edit:
        switchPanel(true);
        break;
      // Both type choices copy the tapped label into the toolbar, close the popup, re-run the
      // search in the new mode and show the results panel.
      case R.id.type_goods:
        searchTypeView.setText(((TextView)v).getText());
        typePopup.dismiss();
        searchType = 0;
        setSearchType(searchType);
        switchPanel(false);
        break;
      case R.id.type_shop:
        searchTypeView.setText(((TextView)v).getText());
        typePopup.dismiss();
        searchType = 1;
        setSearchType(searchType);
        switchPanel(false);
        break;
      case R.id.right_text:
        submitSearch();
        break;
      case R.id.clean_history:
        clearHistory();
        break;
      default:
        break;
    }
  }

  View.OnClickListener categoryClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      showCategoryPopup();
    }
  };
  /**
   * Tapping a top-level category only loads its sub categories; the selection used for searching
   * is set from the sub list. categoryLevel stays 1 afterwards, so later category replies go to
   * the sub list.
   */
  AdapterView.OnItemClickListener categoryItemListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      categoryLevel = 1;
      ProductType category = (ProductType) categoryAdapter.getItem(position);
      requestCategories(category.pdTypeId);
      view.setSelected(true);
    }
  };

  /**
   * Picking a sub category becomes the search filter, shows its name, closes the popup and
   * restarts the search from page one.
   */
  AdapterView.OnItemClickListener subCategoryItemListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      selectedCategory = (ProductType) subCategoryAdapter.getItem(position);
      categoryView.setText(selectedCategory.pdTypeName);
      // categoryPopup is already set here because this list sits inside the popup that
      // showCategoryPopup created.
      categoryPopup.dismiss();
      locateAndSearch();
    }
  };

  /**
   * EventBus subscriber for every posted object; only ServerResult replies are handled, dispatched
   * by their code string, and a status of 0 means success.
   */
  public void onEvent(Object o) {
    if(o instanceof ServerResult) {
      ServerResult result = (ServerResult)o;
      if("getPdOrServTypeList".equals(result.code)) {
        if(result.status == 0){
          // The same code answers both category levels, so categoryLevel decides which list the
          // parsed types replace.
          if(categoryLevel == 0) {
            categories = ProductType.parseProductTypes(result.data);
            categoryAdapter.notifyDataSetChanged();
          }else {
            subCategories = ProductType.parseProductTypes(result.data);
            subCategoryAdapter.notifyDataSetChanged();
          }
        }else {
          AppUtils.showToast(this, result.message);
        }
      }else if("getProductList".equals(result.code)) {
        dismissProgress();
        if(result.status == 0) {
          List<Product>products = Product.parseDatas(result.data);
          if(products != null) {
            // Page 1 replaces the list, later pages append; a null parse empties the list instead.
            if(pageIndex == 1) {
              productAdapter.clearProducts();
              productAdapter.setProducts(products);
            }else {
              productAdapter.appendProducts(products);
            }
          }else{
            productAdapter.clearProducts();
            productAdapter.notifyDataSetChanged();
          }
          // Paging state is read from the same data; when more pages exist pageIndex moves ahead
          // so the next load asks for the following page, otherwise load-more is turned off.
          PageState pageState = PageState.fromJson(result.data);
          if(pageState.hasMore()){
            pageIndex++;
            refreshLayout.setCanLoadMore(true);
          }else {
            refreshLayout.setCanLoadMore(false);
          }
        }else {
          AppUtils.showToast(this, result.message);
        }
        // Both indicators are stopped whether the request succeeded or failed.
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
      }
      if("getShopList".equals(result.code)) {
        dismissProgress();
        if(result.status == 0) {
          // Shop replies carry their rows in the "datas" array of result.data, and they are paged
          // the same way as products.
          List<ShopInfo> shopList = ShopInfo.parseList(JsonUtils.getJSONArray(result.data, "datas"));
          if(shopList != null) {
            if(pageIndex == 1) {
              shopAdapter.setShops(shopList);
            }else {
              shopAdapter.addShops(shopList);
            }
          }else {
            shopAdapter.clear();
            shopAdapter.notifyDataSetChanged();
          }
          PageState pageState = PageState.fromJson(result.data);
          if(pageState.hasMore()){
            pageIndex++;
            refreshLayout.setCanLoadMore(true);
          }else {
            refreshLayout.setCanLoadMore(false);
          }
        }else {
          AppUtils.showToast(this, result.message);
        }
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
      }
    }
  }

  /**
   * The item type is cast according to searchType, which matches the adapter attached by
   * setSearchType.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if(searchType == 0) {
      Product product = (Product)parent.getAdapter().getItem(position);
      Intent intent = new Intent(this, ProductInfoActivity.class);
      intent.putExtra("productId", product.productId);
      intent.putExtra("distance", product.distance);
      startActivity(intent);
    }else {
      ShopInfo shop = (ShopInfo)parent.getAdapter().getItem(position);
      Intent intent = new Intent(this, ShopActivity.class);
      intent.putExtra("shopId", shop.shopId);
      startActivity(intent);
    }
  }

  /**
   * Unregistering while paused means server replies that arrive in the background are not
   * delivered to this screen.
   */
  @Override public void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  @Override public void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
    // Top-level categories are loaded only while the adapter is still empty, with categoryLevel
    // reset to 0 first so the reply fills the top list.
    if(categoryAdapter.isEmpty()) {
      categoryLevel = 0;
      requestCategories(0);
    }
  }

  /**
   * When the dialog closes, both outstanding search requests are cancelled so their replies stop.
   */
  @Override public void onDismiss(DialogInterface dialog) {
    ApiClient.cancelHandle(productRequest);
    ApiClient.cancelHandle(shopRequest);
  }

  /**
   * Shows historyList in the history panel, caching each row's title view in its tag for reuse.
   */
  private class HistoryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public HistoryAdapter(Context context) {
      this.context = context;
      inflater =  LayoutInflater.from(this.context);
    }

    @Override public int getCount() {
      return historyList.size();
    }

    @Override public Object getItem(int position) {
      return null;
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      TextView titleView;
      if(convertView == null) {
        convertView = inflater.inflate(R.layout.search_history_item, parent, false);
        titleView = (TextView)convertView.findViewById(R.id.title);
        convertView.setTag(titleView);
      }else {
        titleView = (TextView)convertView.getTag();
      }
      titleView.setText(historyList.get(position));
      return convertView;
    }
  }

  /**
   * Lists the top-level categories; the item layout's root view is itself the TextView.
   */
  private class CategoryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public CategoryAdapter(Context context) {
      this.context = context;
      inflater = LayoutInflater.from(this.context);
    }

    @Override public int getCount() {
      return categories.size();
    }

    @Override public Object getItem(int position) {
      return categories.get(position);
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      View rootView = convertView;
      TextView titleView;
      if(rootView == null) {
        rootView = inflater.inflate(R.layout.service_search_category_select_item, parent, false);
      }
      titleView = (TextView)rootView;
      titleView.setText(((ProductType)getItem(position)).pdTypeName);
      return rootView;
    }
  }

  /**
   * Lists the sub categories of the tapped top-level category, caching each row's title view in
   * its tag for reuse.
   */
  private class SubCategoryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public SubCategoryAdapter(Context context) {
      this.context = context;
      inflater = LayoutInflater.from(this.context);
    }

    @Override public int getCount() {
      return subCategories.size();
    }

    @Override public Object getItem(int position) {
      return subCategories.get(position);
    }

    @Override public long getItemId(int position) {
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      View rootView = convertView;
      TextView titleView;
      if(rootView == null) {
        rootView = inflater.inflate(R.layout.service_search_sub_category_select_item, parent, false);
        titleView = (TextView)rootView.findViewById(R.id.title);
        rootView.setTag(titleView);
      }else {
        titleView = (TextView)rootView.getTag();
      }
      titleView.setText(((ProductType)getItem(position)).pdTypeName);
      return rootView;
    }
  }
}
