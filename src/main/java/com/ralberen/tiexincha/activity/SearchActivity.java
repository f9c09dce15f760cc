/*
 * Runs a product or shop search screen: the user types a keyword, picks products or shops from a
 * popup, and can narrow results with a category grid shown as the list header. Every full search
 * first asks LocationHelper for a position, then sends a paged request through ApiClient. Replies
 * come back as ServerResult events through EventBus into onEvent, which fills the matching adapter
 * and advances page. The fields keyword, page, selectedType and searchType are shared by every
 * request path, so they must be set before search() runs. Recent keywords are kept both in
 * SharedPreferences, as one comma-joined string, and in historyList, which mirrors it for the
 * history list.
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ProductAdapter;
import com.ralberen.tiexincha.activity.adapter.ShopListAdapter;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.request.GetProductTypeListRequest;
import com.ralberen.tiexincha.request.GetShopListRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.ProductListRequest;
import com.ralberen.tiexincha.model.ProductType;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.RefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends ToolbarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private LinearLayout categoryContainer;

	private ListView resultList;
	private ProductAdapter goodsAdapter;
	private ShopListAdapter shopAdapter;

	private EditText searchEdit;
	private TextView typeText;

	private List<String> historyList;

	// 0-商品(products)；1-店铺(shops)
	private int searchType = 0;

	/**
	 * Set only by the location callback in locateAndSearch and sent with every request, so they
	 * stay 0.0 until the first location fix arrives.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Category filter whose parentPdTypeId and pdTypeId both go into each request; tapping a grid
	 * cell replaces it with that cell's ProductType.
	 */
	private ProductType selectedType;
	/**
	 * Replaced by the server list in onEvent; refreshCategories then puts selectedType in front of
	 * it as the first grid cell.
	 */
	private List<ProductType> categories = new ArrayList<ProductType>();

	private PopupWindow typePopup;
	private HistoryAdapter historyAdapter;

	/**
	 * Handles are kept so the pending category request can be cancelled in onPause and the search
	 * requests in onDismiss.
	 */
	private RequestHandle productRequest;
	private RequestHandle categoryRequest;
	private RequestHandle shopRequest;

	private String keyword;
	/**
	 * Next page to request: locateAndSearch resets it to 1, and onEvent raises it only when
	 * PageState reports more, so a load-more call sends the already raised value.
	 */
	private int page = 1;
	private SharedPreferences searchPrefs;
	private RefreshLayout refreshLayout;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.right_text:{
				submitSearch();
				break;
			}
			case R.id.search_edit:{
				showHistoryPanel(true);
				break;
			}
			case R.id.search_type:{
				// The negative x offset moves the popup left by the horizontal margin, relative to
				// the type label it drops from.
				int offx = -(int) getResources().getDimension(R.dimen.activity_horizontal_margin);
				typePopup.showAsDropDown(v, offx, 0);
				break;
			}
			// Choosing a type swaps the adapter and starts a fresh location-backed search from
			// page 1 through setSearchType.
			case R.id.type_goods:{
				typeText.setText(((TextView) v).getText());
				typePopup.dismiss();
				searchType = 0;
				setSearchType(searchType);
				showHistoryPanel(false);
				break;
			}
			case R.id.type_shop:{
				typeText.setText(((TextView) v).getText());
				typePopup.dismiss();
				searchType = 1;
				setSearchType(searchType);
				showHistoryPanel(false);
				break;
			}
			case R.id.clean_history:{
				clearHistory();
				break;
			}
		}
	}

	/**
	 * Exactly one of the history panel and the result list is visible at a time.
	 */
	private void showHistoryPanel(boolean show) {
		if (show) {
			findViewById(R.id.history_search_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.search_result_list).setVisibility(View.GONE);
		} else {
			findViewById(R.id.history_search_panel).setVisibility(View.GONE);
			findViewById(R.id.search_result_list).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each adapter keeps its own rows, so switching back shows the old results until the new reply
	 * replaces them.
	 */
	private void setSearchType(int type) {
		searchType = type;
		if (searchType == 0)
			resultList.setAdapter(goodsAdapter);
		else
			resultList.setAdapter(shopAdapter);

		locateAndSearch();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initToolbar();
		setBackVisible(true);
		resetToolbarStyle();

		setRightText(0, R.string.search);
		setRightClickListener(this);
		setRightTextColor(R.color.colorPrimary);

		// The activity needs a "shopType" extra; the next lines dereference it straight away.
		searchType = getIntent().getIntExtra("searchType", 0);
		selectedType = getIntent().getParcelableExtra("shopType");
		// Turns the launch type into the "all" cell, e.g. launched with pdTypeId 5 it becomes
		// parentPdTypeId 5, pdTypeId 0, so searches cover all subtypes of 5.
		selectedType.pdTypeName = getString(R.string.all);
		selectedType.parentPdTypeId = selectedType.pdTypeId;
		selectedType.pdTypeId = 0;

		findViewById(R.id.search_layout).setVisibility(View.VISIBLE);

		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.setVisibility(View.VISIBLE);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false leaves other
				// actions to default handling.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submitSearch();
					handled = true;
				}
				return handled;
			}
		});
		searchEdit.setOnClickListener(this);

		typeText = (TextView) findViewById(R.id.search_type);
		typeText.setVisibility(View.VISIBLE);
		typeText.setText(searchType == 0 ? R.string.product : R.string.shop);
		typeText.setOnClickListener(this);

		View popupView = getLayoutInflater().inflate(R.layout.search_type_select_item, null);
		popupView.findViewById(R.id.type_goods).setOnClickListener(this);
		popupView.findViewById(R.id.type_shop).setOnClickListener(this);

		typePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		typePopup.setTouchable(true);
		typePopup.setOutsideTouchable(true);
		// PopupWindow needs a non-null background on older platform versions for outside touches
		// and the back key to dismiss it.
		typePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

		categoryContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.services_category_sub_layout, null, false);


		resultList = (ListView) findViewById(R.id.search_result_list);
		// The header is added before setAdapter, which older ListView versions require, and it
		// shifts item positions by one for onItemClick.
		resultList.addHeaderView(categoryContainer);
		goodsAdapter = new ProductAdapter(this);
		shopAdapter = new ShopListAdapter(this);

		resultList.setOnItemClickListener(this);
		resultList.setAdapter(searchType == 0 ? goodsAdapter : shopAdapter);
		showHistoryPanel(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initHistory();

		refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(refreshListener);
		refreshLayout.setOnLoadListener(loadListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		// Categories are fetched once; if the fetch failed and the list is still empty, the next
		// resume retries.
		if (categories.size() == 0)
			requestCategories(selectedType.parentPdTypeId);

		// A new search runs on resume only when the current adapter is empty, so coming back from
		// a detail screen keeps the loaded results.
		if (searchType == 0 ? goodsAdapter.isEmpty() : shopAdapter.isEmpty()) {
			locateAndSearch();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		// Only the category request is cancelled here; product and shop requests are cancelled in
		// onDismiss instead.
		ApiClient.cancelHandle(categoryRequest);
	}

	private void requestCategories(int pdTypeId) {
		GetProductTypeListRequest request = new GetProductTypeListRequest(pdTypeId);
		categoryRequest = ApiClient.getInstance(this).send(request);
	}

	/**
	 * EventBus delivers every posted object here between onResume and onPause; results are routed
	 * by their code string.
	 */
	public void onEvent(Object event) {
		if (! (event instanceof ServerResult))
			return;
		ServerResult result = (ServerResult) event;
		if ("getPdOrServTypeList".equals(result.code)) {
			if (result.status == 0) {
				categories = ProductType.parseProductTypes(result.data);
				refreshCategories();
			} else {
				AppUtils.showToast(this, result.message);
			}
		} else if ("getProductList".equals(result.code)) {
			dismissProgress();
			if (result.status == 0) {
				List<Product> products = Product.parseDatas(result.data);
				if (products != null) {
					// Page 1 replaces the list and later pages append, so a pull-to-refresh never
					// duplicates rows.
					if (page == 1) {
						goodsAdapter.clearProducts();
						goodsAdapter.appendProducts(products);
					} else {
						goodsAdapter.appendProducts(products);
					}
				} else {
					// A reply that parses to null empties the list instead of leaving stale rows.
					goodsAdapter.clearProducts();
					goodsAdapter.notifyDataSetChanged();
				}

				// The paging flag is read from the same data as the rows and decides whether
				// load-more stays enabled.
				PageState pageState = PageState.fromJson(result.data);
				if (pageState.hasMore()) {
					page++;
					refreshLayout.setCanLoadMore(true);
				} else {
					refreshLayout.setCanLoadMore(false);
				}
			} else {
				AppUtils.showToast(this, result.message);
			}
			// Both spinners are stopped on success and on failure, so the list is never left stuck
			// in a refreshing state.
			refreshLayout.setRefreshing(false);
			refreshLayout.setLoading(false);
		}
		if ("getShopList".equals(result.code)) {
			dismissProgress();
			if (result.status == 0) {
				// Shop rows sit in a "datas" array inside the reply data, unlike products, which
				// are parsed from the data directly.
				List<ShopInfo> shopInfos = ShopInfo.parseList(JsonUtils.getJSONArray(result.data, "datas"));
				if (shopInfos != null) {
					if (page == 1) {
						shopAdapter.setShops(shopInfos);
					} else {
						shopAdapter.addShops(shopInfos);
					}
				} else {
					shopAdapter.clear();
					shopAdapter.notifyDataSetChanged();
				}
				PageState pageState = PageState.fromJson(result.data);
				if (pageState.hasMore()) {
					page++;
					refreshLayout.setCanLoadMore(true);
				} else {
					refreshLayout.setCanLoadMore(false);
				}
			} else {
				AppUtils.showToast(this, result.message);
			}
			refreshLayout.setRefreshing(false);
			refreshLayout.setLoading(false);
		}
	}

	View.OnClickListener categoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The selection is cleared across all grid rows first, so only the tapped cell stays
			// highlighted.
			clearSelection(categoryContainer);
			v.setSelected(true);
			selectedType = (ProductType) v.getTag();
			locateAndSearch();
		}
	};

	/**
	 * Pull-to-refresh relocates and reloads from page 1.
	 */
	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			locateAndSearch();
		}
	};

	/**
	 * Load-more reuses the last coordinates and keyword and requests the current value of page
	 * without relocating.
	 */
	RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
		@Override
		public void onLoad() {
			search();
		}
	};

	/**
	 * Recurses into child ViewGroups because the cells sit inside row LinearLayouts, not directly
	 * in the container.
	 */
	private void clearSelection(ViewGroup container) {
		int index = 0, count = container.getChildCount();
		while (index < count) {
			View child = container.getChildAt(index);
			if (child instanceof ViewGroup)
				clearSelection((ViewGroup) child);
			else
				child.setSelected(false);
			index++;
		}
	}

	/**
	 * Rebuilds the grid in rows of four: e.g. 6 server categories plus the front cell make 7,
	 * extra is 1, so 8 cells fill 2 rows and the last cell is a blank, non-clickable filler.
	 */
	private void refreshCategories() {
		categoryContainer.removeAllViews();
		categories.add(0, selectedType);
		// pad the last row so every row holds four cells
		int size = categories.size(), extra = (size % 4) == 0 ? 0 : (4 - size % 4);

		LinearLayout line = null;
		for (int i = 0; i < size + extra; i++) {
			// A new row starts at every fourth cell, so line is always set before the first
			// addView.
			if (i % 4 == 0) {
				line = new LinearLayout(this);
				line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				categoryContainer.addView(line);
			}
			TextView categoryItem = (TextView) LayoutInflater.from(this).inflate(R.layout.services_category_sub_item, line, false);
			if (i < size) {
				categoryItem.setBackgroundResource(R.drawable.btn_common_type_four);
				categoryItem.setClickable(true);
				categoryItem.setOnClickListener(categoryClickListener);
				categoryItem.setText(categories.get(i).pdTypeName);
				categoryItem.setTag(categories.get(i));

				// The highlight is chosen by matching names, so the cell whose name equals the
				// current selection is marked.
				if (categories.get(i).pdTypeName.equals(selectedType.pdTypeName))
					categoryItem.setSelected(true);
			}

			line.addView(categoryItem);
		}
	}

	/**
	 * The progress is shown at once, but the request goes out only after the location callback,
	 * which also resets page to 1.
	 */
	private void locateAndSearch() {
		showProgress(0);
		LocationHelper.requestLocation(this, new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation bdLocation) {
				latitude = bdLocation.getLatitude();
				longitude = bdLocation.getLongitude();
				page = 1;
				search();
			}
		});
	}

	/**
	 * Uses the current page, keyword and coordinates; keyword is null until the first submit, so
	 * early searches send no keyword.
	 */
	private void search() {
		if (searchType == 0) {
			ProductListRequest request = new ProductListRequest(AppUtils.getUserId(this),
					selectedType.parentPdTypeId, selectedType.pdTypeId, keyword, page, longitude, latitude);
			productRequest = ApiClient.getInstance(this).send(request);
		} else {
			GetShopListRequest request = new GetShopListRequest(selectedType.parentPdTypeId,
					selectedType.pdTypeId, keyword, page, longitude, latitude);
			shopRequest = ApiClient.getInstance(this).send(request);
		}
	}

	private void submitSearch() {
		// The keyword is read from the edit field; saveHistory reads the field again, so both see
		// the same text.
		keyword = searchEdit.getEditableText().toString();
		locateAndSearch();
		showHistoryPanel(false);
		saveHistory();
	}

	/**
	 * 初始化历史搜索列表
	 * */
	private void initHistory() {
		// All history lives under one key as a comma-joined string, newest first.
		searchPrefs = getSharedPreferences("search_history", MODE_PRIVATE);
		ListView historyListView = (ListView) findViewById(R.id.history_search_list);
		findViewById(R.id.clean_history).setOnClickListener(this);
		String search_history = searchPrefs.getString("search_history_keyword", "");
		historyList = new ArrayList<String>();
		if (!TextUtils.isEmpty(search_history)) {
			// Splitting on commas means a keyword that itself contains a comma comes back as
			// several entries.
			String[] keywords = search_history.split(",");
			for (String keyword : keywords) {
				historyList.add(keyword);
			}
		}
		historyAdapter = new HistoryAdapter(this);
		historyListView.setAdapter(historyAdapter);
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchEdit.setText(historyList.get(position));
				submitSearch();
			}
		});
	}

	/**
	 * 添加搜索历史
	 * */
	private void saveHistory() {
		// New text is put first; known text is moved to the front, e.g. stored "b,a," and text
		// "a": ",b,a," becomes ",b," then "b,", and "a,b," is saved. Empty text is not saved.
		String text = searchEdit.getText().toString();
		String history = searchPrefs.getString("search_history_keyword", "");
		if (!TextUtils.isEmpty(text) && !historyList.contains(text)) {
			SharedPreferences.Editor editor = searchPrefs.edit();
			editor.putString("search_history_keyword",
					text + "," + history);
			editor.commit();
			historyList.add(0, text);
			historyAdapter.notifyDataSetChanged();
		} else if (!TextUtils.isEmpty(text) && historyList.contains(text)){
			history = ("," + history).replace("," + text + ",", ",").substring(1);
			SharedPreferences.Editor editor = searchPrefs.edit();
			editor.putString("search_history_keyword",
					text + "," + history);
			editor.commit();
			historyList.remove(text);
			historyList.add(0, text);
			historyAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 清空搜索历史
	 * */
	private void clearHistory() {
		// Clearing the editor removes every key in the "search_history" preferences, not just the
		// keyword string.
		SharedPreferences.Editor editor = searchPrefs.edit();
		editor.clear();
		editor.commit();
		historyList.clear();
		historyAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads historyList directly, so callers must call notifyDataSetChanged after each change to
	 * that list.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public HistoryAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return historyList.size();
		}

		@Override
		public Object getItem(int position) {
			// Item and id are placeholders; the history click reads historyList by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView history;
			// The TextView is kept as the row's tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_history_item, parent, false);
				history = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(history);
			} else {
				history = (TextView) convertView.getTag();
			}
			history.setText(historyList.get(position));
			return convertView;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cancels the product and shop requests, whether or not either one was ever sent.
		ApiClient.cancelHandle(productRequest);
		ApiClient.cancelHandle(shopRequest);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the category header and is ignored; getItem on the list's own adapter
		// accounts for the header offset.
		if (position >= resultList.getHeaderViewsCount()) {
			if (searchType == 0) {
				Product product = (Product) parent.getAdapter().getItem(position);
				Intent intent = new Intent(this, ProductInfoActivity.class);
				intent.putExtra("productId", product.productId);
				intent.putExtra("distance", product.distance);
				startActivity(intent);
			} else {
				ShopInfo shopInfo = (ShopInfo) parent.getAdapter().getItem(position);
				Intent intent = new Intent(this, ShopActivity.class);
				intent.putExtra("shopId", shopInfo.shopId);
				startActivity(intent);
			}
		}
	}
}
