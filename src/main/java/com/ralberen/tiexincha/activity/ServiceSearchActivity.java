/*
 * Runs a paged search for local services, filtered by a two-level category, a sort mode and a
 * keyword, and keeps a saved keyword history. Requests go out through ApiClient, and their answers
 * come back later as ServerResult events to onEvent, which is registered only between onResume and
 * onPause. The result code decides whether the data fills the search results or one of the two
 * category lists. Each fresh search first gets a location fix, resets to page 1 and then sends the
 * request; load-more reuses that fix and the next page number taken from the last response.
 * switchPanels shows the history panel while the user types and the results after a submit.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.PersonalServiceAdapter;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.request.GetServiceTypeListRequest;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.LocalServiceRequest;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.model.ServiceType;
import com.ralberen.tiexincha.util.LocationHelper;
import com.ralberen.tiexincha.view.RefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ServiceSearchActivity extends ToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Both lists are replaced as a whole in onEvent; the category adapters read these fields on
     * each call, so the new list shows after notifyDataSetChanged.
     */
    public List<ServiceType> topCategories = new ArrayList<>();
    public List<ServiceType> subCategories = new ArrayList<>();
    private RefreshLayout refreshLayout;
    private EditText searchEdit;
    private TextView categoryNameView;
    private PersonalServiceAdapter resultAdapter;
    private CategoryAdapter categoryAdapter;
    private SubCategoryAdapter subCategoryAdapter;
    /**
     * Its serviceId goes with every search. It comes from the "category" intent extra or from a
     * picked sub-category, or is an empty ServiceType when neither is set.
     */
    private ServiceType category;
    /**
     * Coordinates of the last location fix, reused by load-more so paging does not relocate.
     */
    private double latitude, longitude;
    private List<ServiceProduct> resultList = new ArrayList<>();
    /**
     * The page the next load-more asks for. locateAndSearch resets it to 1 and onEvent moves it to
     * currentPage + 1 while more pages exist.
     */
    private int pageNumber = 1;
    /**
     * Sort mode sent to the server: 0 nearby, 1 latest, 2 hot, as mapped in onCheckedChanged.
     */
    private int viewType = 0;
    private View categoryPopupView;
    /**
     * 0 while top-level categories are fetched, 1 once a top category is tapped. onEvent uses it
     * to pick which list a category response fills, and only onCreate sets it back to 0.
     */
    private int categoryLevel;
    /**
     * Created anew by each showCategoryPopup call; subCategoryClickListener dismisses the current
     * instance.
     */
    PopupWindow popupWindow;
    private SharedPreferences historyPrefs;
    /**
     * In-memory copy of the saved keyword string, newest first, shown by historyAdapter.
     */
    private List<String> historyList;
    private HistoryAdapter historyAdapter;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_text:
                submitSearch();
                break;
            case R.id.category_select_panel:
                showCategoryPopup();
                break;
            case R.id.clean_history:
                clearHistory();
                break;
            case R.id.search_edit:
                switchPanels(true);
                break;
        }
    }
    /**
     * Sets categoryLevel to 1 before requesting, so the response to this request fills the
     * sub-category list rather than the top list. The tapped category's serviceId is used as the
     * parent id.
     */
    AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            categoryLevel = 1;
            ServiceType topCategory = (ServiceType) categoryAdapter.getItem(position);
            requestCategories(topCategory.serviceId);
            view.setSelected(true);
        }
    };
    /**
     * Picking a sub-category makes it the active filter and closes the popup, but starts no
     * search; the next search or refresh uses it.
     */
    AdapterView.OnItemClickListener subCategoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            category = (ServiceType) subCategoryAdapter.getItem(position);
            categoryNameView.setText(category.serviceName);
            popupWindow.dismiss();
        }
    };

    private void requestCategories(String parentId) {
        GetServiceTypeListRequest request = new GetServiceTypeListRequest(parentId);
        // The handle is kept so onPause can cancel the request if it is still pending; the answer
        // arrives through onEvent.
        categoryRequest = ApiClient.getInstance(this).send(request);
    }

    private void requestSearch(double longitude, double latitude, String type, int viewType, String keyword, int pageIndex) {
        // Longitude comes before latitude, in the order the LocalServiceRequest constructor takes
        // them.
        LocalServiceRequest request = new LocalServiceRequest(longitude, latitude, type, viewType, keyword, pageIndex);
        searchRequest = ApiClient.getInstance(this).send(request);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any change of sort mode starts a new located search from page 1. Since the listener is
        // attached in onCreate before selectViewType runs, restoring a passed view type can also
        // start a search.
        switch (checkedId) {
            case R.id.nearby:
                viewType = 0;
                break;
            case R.id.latest:
                viewType = 1;
                break;
            case R.id.hot:
                viewType = 2;
                break;
        }
        locateAndSearch();
    }

    private void selectViewType(int viewType) {
        // Reverse of the mapping in onCheckedChanged; a value other than 0, 1 or 2 leaves the
        // radio group as it is.
        switch (viewType) {
            case 1:
                ((RadioButton) findViewById(R.id.latest)).setChecked(true);
                break;
            case 0:
                ((RadioButton) findViewById(R.id.nearby)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.hot)).setChecked(true);
                break;
        }
    }

    /**
     * Pull-to-refresh gets a new location fix and restarts at page 1.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            locateAndSearch();
        }
    };
    /**
     * Load-more sends the stored pageNumber without asking for a new location.
     */
    RefreshLayout.OnLoadListener loadListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            searchServices();
        }
    };

    /**
     * true shows only the history list; false hides it and shows the type selector and the result
     * list.
     */
    private void switchPanels(boolean showHistory) {
        if (showHistory) {
            findViewById(R.id.history_search_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.type_select_panel).setVisibility(View.GONE);
            findViewById(R.id.search_result_list_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.history_search_panel).setVisibility(View.GONE);
            findViewById(R.id.type_select_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.search_result_list_panel).setVisibility(View.VISIBLE);
        }
    }

    private void locateAndSearch() {
        // Progress is shown before the location lookup and is dismissed in onEvent when the server
        // answers.
        showProgress(0);
        LocationHelper.requestLocation(this, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                pageNumber = 1;
                requestSearch(longitude, latitude, category.serviceId, viewType, searchEdit.getEditableText().toString(), pageNumber);
            }
        });
    }

    /**
     * Uses the stored coordinates and the pageNumber that onEvent has already moved forward.
     */
    private void searchServices() {
        requestSearch(longitude, latitude, category.serviceId, viewType, searchEdit.getEditableText().toString(), pageNumber);
    }

    private void submitSearch() {
        // Starts the search, switches to the results view, then moves the keyword to the front of
        // the history.
        locateAndSearch();
        switchPanels(false);
        saveKeyword();
    }

    private void showCategoryPopup() {
        // The popup is focusable, so it takes key and touch input while open. Its content is the
        // one view inflated in onCreate.
        popupWindow = new PopupWindow(categoryPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // An empty background drawable is set so that touches outside the popup can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Drops below the type selector, with a vertical offset from a dimension resource.
        popupWindow.showAsDropDown(findViewById(R.id.type_select_panel), 0, (int) getResources().getDimension(R.dimen.service_category_pop_window_margin_top));
    }
    private void initHistory() {
        historyPrefs = getSharedPreferences("service_search_history", MODE_PRIVATE);
        ListView historyListView = (ListView) findViewById(R.id.history_search_list);
        findViewById(R.id.clean_history).setOnClickListener(this);
        // keywords are stored newest first as one comma-separated string
        String keywords = historyPrefs.getString("service_search_history_keyword", "");
        historyList = new ArrayList<>();
        // An empty stored string gives an empty list. split drops trailing empty parts, so "b,a,"
        // becomes [b, a].
        if (!TextUtils.isEmpty(keywords)) {
            for (String s : keywords.split(",")) {
                historyList.add(s);
            }
        }
        historyAdapter = new HistoryAdapter(this);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an entry fills the field and submits it, which also moves that keyword
                // to the front.
                searchEdit.setText(historyList.get(position));
                submitSearch();
            }
        });
    }

    private void saveKeyword() {
        String keyword = searchEdit.getText().toString();
        String keywords = historyPrefs.getString("service_search_history_keyword", "");
        // A new keyword is put in front: with "b,a," saved, "c" gives "c,b,a,". The first save to
        // an empty store gives "c,", whose trailing comma split later drops. An empty keyword
        // changes nothing.
        if (!TextUtils.isEmpty(keyword) && !historyList.contains(keyword)) {
            SharedPreferences.Editor editor = historyPrefs.edit();
            editor.putString("service_search_history_keyword", keyword + "," + keywords);
            editor.commit();
            historyList.add(0, keyword);
            historyAdapter.notifyDataSetChanged();
        } else if (!TextUtils.isEmpty(keyword) && historyList.contains(keyword)){
            // A comma is added in front so the first entry also matches ",kw,". With "b,a," and
            // "a": ",b,a," becomes ",b,", and substring(1) gives "b,", so "a,b," is saved.
            String replaceStr = ("," + keywords).replace("," + keyword + ",", ",").substring(1);
            SharedPreferences.Editor editor = historyPrefs.edit();
            editor.putString("service_search_history_keyword", keyword + "," + replaceStr);
            editor.commit();
            historyList.remove(keyword);
            historyList.add(0, keyword);
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void clearHistory() {
        SharedPreferences.Editor editor = historyPrefs.edit();
        // Clears every key in this preferences file, not only the keyword entry.
        editor.clear();
        editor.commit();
        historyList.clear();
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_search);
        initToolbar();
        setBackVisible(true);
        resetToolbarStyle();
        setRightText(0, R.string.search);
        setRightClickListener(this);
        setRightTextColor(R.color.colorPrimary);
        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the IME search action is handled; returning true consumes it, and other
                // actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    result = true;
                }
                return result;
            }
        });
        searchEdit.setOnClickListener(this);
        categoryNameView = (TextView) findViewById(R.id.category_select);
        findViewById(R.id.category_select_panel).setOnClickListener(this);
        RadioGroup viewTypeGroup = (RadioGroup) findViewById(R.id.view_type);
        viewTypeGroup.setOnCheckedChangeListener(this);
        ListView resultListView = (ListView) findViewById(R.id.search_result_list_panel);
        resultAdapter = new PersonalServiceAdapter(this, resultList);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(this);

        // Inflated once and reused by every PopupWindow that showCategoryPopup creates.
        categoryPopupView = getLayoutInflater().inflate(R.layout.service_search_category_select_layout, null);
        categoryAdapter = new CategoryAdapter(this);
        subCategoryAdapter = new SubCategoryAdapter(this);
        ListView topCategoryList = (ListView) categoryPopupView.findViewById(R.id.category_list);
        topCategoryList.setAdapter(categoryAdapter);
        topCategoryList.setOnItemClickListener(categoryClickListener);
        ListView subCategoryList = (ListView) categoryPopupView.findViewById(R.id.sub_category_list);
        subCategoryList.setAdapter(subCategoryAdapter);
        subCategoryList.setOnItemClickListener(subCategoryClickListener);

        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadListener(loadListener);

        // Starts at 0 so the first category response, from onResume's request for parent "0",
        // fills the top-level list.
        categoryLevel = 0;
        initHistory();

        category = getIntent().getParcelableExtra("category");
        viewType = getIntent().getIntExtra("current_view_type", 0);

        if (category == null) {
            // An empty ServiceType stands in when no category is given, so the search requests can
            // still read category.serviceId.
            category = new ServiceType();
        } else {
            categoryNameView.setText(category.serviceName);
            selectViewType(viewType);
            switchPanels(false);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Handles every ServerResult posted while the screen is registered; status 0 means success.
     * The refresh and loading indicators are stopped for any ServerResult, including those for
     * other requests.
     */
    public void onEvent(Object o) {
        if (o instanceof ServerResult) {
            ServerResult result = (ServerResult) o;
            if (result.status == 0) {
                if ("getLocalService".equals(result.code)) {
                    dismissProgress();
                    // resultList now holds only this page, while the adapter keeps all pages
                    // loaded so far.
                    resultList = ServiceProduct.listFromDatas(result.data);
                    PageState state = PageState.fromJson(result.data);
                    // Page 1 replaces the list and later pages are appended. For example,
                    // currentPage 2 with more pages sets pageNumber to 3 and keeps load-more on.
                    if (state.currentPage == 1) {
                        resultAdapter.replaceItems(resultList);
                    } else {
                        resultAdapter.addItems(resultList);
                    }
                    if (state.hasMore()) {
                        pageNumber = state.currentPage + 1;
                        refreshLayout.setCanLoadMore(true);
                    } else {
                        refreshLayout.setCanLoadMore(false);
                    }
                } else if ("getPdOrServTypeList".equals(result.code)) {
                    dismissProgress();
                    if (categoryLevel == 0) {
                        topCategories = ServiceType.parseList(result.data);
                        categoryAdapter.notifyDataSetChanged();
                    } else {
                        subCategories = ServiceType.parseList(result.data);
                        subCategoryAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                dismissProgress();
            }
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoading(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(this, PersonalServiceInfoActivity.class);
        intent.putExtra("service_info", resultAdapter.getItem(position));
        startActivity(intent);
    }

    private RequestHandle categoryRequest;
    private RequestHandle searchRequest;

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        ApiClient.cancelHandle(categoryRequest);
        ApiClient.cancelHandle(searchRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        if (categoryAdapter.isEmpty()) {
            requestCategories("0");
        }
        if (resultAdapter.isEmpty()) {
            locateAndSearch();
        }
    }

    /**
     * Reads topCategories on each call, so replacing the list and notifying is enough to refresh
     * it. Every item id is 0.
     */
    private class CategoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public CategoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return topCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return topCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.service_search_category_select_item, parent, false);
            }
            // The item layout's root view is used directly as the TextView.
            TextView textView = (TextView) convertView;
            textView.setText(((ServiceType) getItem(position)).serviceName);
            return convertView;
        }
    }

    /**
     * Same as CategoryAdapter but over subCategories; each row keeps its title TextView in its tag
     * so reused rows skip findViewById.
     */
    private class SubCategoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public SubCategoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return subCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return subCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.service_search_sub_category_select_item, parent, false);
                textView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            textView.setText(((ServiceType) getItem(position)).serviceName);
            return convertView;
        }
    }

    /**
     * Rows show historyList strings directly, and clicks read historyList by position instead of
     * calling getItem.
     */
    private class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public HistoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_history_item, parent, false);
                textView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            textView.setText(historyList.get(position));
            return convertView;
        }
    }
}
