/*
 * Shows the current user's shop products in a two-column grid, with paged loading, editing and
 * deletion. Loading starts when the grid is empty on resume, and later pages are asked for by the
 * refresh layout's load-more callback. Both paths go through loadProducts, and the reply comes
 * back as a ServerResult event handled in onEvent. pageNumber is shared state: it is reset to 1
 * for a fresh load, advanced after each reply that reports more pages, and read to decide whether
 * a reply replaces or extends the grid. An edit that returns OK clears the grid so the next resume
 * reloads page one, and a confirmed delete removes the matching row when its reply arrives.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.adapter.ProductEditorAdapter;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.PageState;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.DeleteProductRequest;
import com.ralberen.tiexincha.request.ProductListRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.RefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 商品管理
 */
public class ProductManagerActivity extends ToolbarActivity implements View.OnClickListener{

    private ProductEditorAdapter adapter;
    private List<Product> productList;
    /**
     * Page to request next. refreshIfEmpty sets it back to 1, and onEvent increments it only when
     * the reply's PageState has more pages. While it equals 1, a reply replaces the grid contents
     * instead of appending to them.
     */
    private int pageNumber = 1;
    /**
     * Set when a delete button is tapped and read by deleteSelectedProduct after confirmation; a
     * second tap before confirming overwrites it.
     */
    private Product productToDelete;
    /**
     * Handle of the latest product-list request; onPause cancels it at the same point that event
     * delivery is unregistered.
     */
    private RequestHandle pendingRequest;
    private RefreshLayout refreshLayout;
    /**
     * Kept so the confirm listener can dismiss the dialog it belongs to.
     */
    private Dialog confirmDialog;

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The grid position indexes the adapter directly; only the product's id and distance
            // travel to the detail screen as extras.
            Product productItem = adapter.getItem(position);

            Intent intent = new Intent(ProductManagerActivity.this, ProductInfoActivity.class);
            intent.putExtra("productId", productItem.productId);
            intent.putExtra("distance", productItem.distance);

            startActivity(intent);
        }
    };

    /**
     * The index argument is ignored, so any confirm callback deletes whatever productToDelete
     * currently holds.
     */
    private AppUtils.OnConfirmListener confirmListener = new AppUtils.OnConfirmListener() {
        @Override
        public void onConfirm(int index) {
            AppUtils.dismissDialog(confirmDialog);
            deleteSelectedProduct();
        }
    };
    RefreshLayout.OnLoadListener onLoadMoreListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // Asks for the page in pageNumber, which onEvent already advanced after the previous
            // reply reported more pages.
            loadProducts(pageNumber);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_manager);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.product_manager);

        GridView productListView = (GridView) findViewById(R.id.product_list);
        adapter = new ProductEditorAdapter(this);
        adapter.setClickListener(this);
        productListView.setNumColumns(2);
        productListView.setAdapter(adapter);
        productListView.setOnItemClickListener(onItemClickListener);

        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnLoadListener(onLoadMoreListener);

        refreshLayout.startRefreshing();
    }

    /**
     * With no logged-in user the request falls back to user id 0 and a null shop id; its reply is
     * handled in onEvent under the code getProductList.
     */
    private void loadProducts(int pageNum)
    {
        UserInfo userInfo = UserInfo.getCurrent(this);
        ProductListRequest request = ProductListRequest.createShopProductList(
                userInfo == null ? 0 : userInfo.userId, userInfo == null ? null : userInfo.shopId, pageNum);

        pendingRequest = ApiClient.getInstance(this).send(request);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        // Only the list request is cancelled here; delete requests keep no handle.
        ApiClient.cancelHandle(pendingRequest);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Receives each event posted while registered (from onResume to onPause) and ignores anything
     * that is not a ServerResult. Status 0 means success, and replies are told apart by their code
     * string.
     */
    public void onEvent(Object o) {
        if (o instanceof ServerResult)
        {
            ServerResult result = (ServerResult) o;
            if (result.status == 0)
            {
                if ("getProductList".equals(result.code))
                {
                    // Items come from the reply's datas array; if the list parses to null, the
                    // grid is left unchanged, but the paging state below is still updated.
                    productList = Product.listFromJson(JsonUtils.getJSONArray(result.data, "datas"));
                    if (productList != null)
                    {
                        // Example: refreshIfEmpty sets pageNumber to 1, so the first reply
                        // replaces the items; if it reports more pages, pageNumber becomes 2 and
                        // the next load-more reply is appended.
                        if (pageNumber == 1) adapter.setProducts(productList);
                        else adapter.appendProducts(productList);
                    }

                    PageState pageState = PageState.fromJson(result.data);
                    if (pageState.hasMore())
                    {
                        pageNumber++;
                        refreshLayout.setCanLoadMore(true);
                    }
                    else refreshLayout.setCanLoadMore(false);

                    // The loading indicator and progress are cleared for list replies on both the
                    // success and the failure path.
                    refreshLayout.setLoading(false);
                    dismissProgress();
                }
                else if ("deleteProduct".equals(result.code))
                {
                    AppUtils.showToast(this, result.message);

                    // The row to remove is matched by the id the server returns, not by
                    // productToDelete.
                    String productId = JsonUtils.getString(result.data, "productId");

                    removeProductById(productId);
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                AppUtils.showToast(this, result.message);
                if ("getProductList".equals(result.code))
                {
                    refreshLayout.setLoading(false);
                    dismissProgress();
                }
            }
        }

    }

    /**
     * Linear scan that removes only the first item with a matching id; if no item matches, nothing
     * changes.
     */
    private void removeProductById(String productId)
    {
        for (int i = 0; i < adapter.getCount(); i++)
        {
            Product item = adapter.getItem(i);
            if (productId.equals(item.productId))
            {
                adapter.remove(item);
                break;
            }
        }
     }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with the unregister in onPause, so list replies are handled only while the screen
        // is in front.
        EventBus.getDefault().register(this);

        refreshIfEmpty();
    }

    /**
     * 如果列表为空，则重新加载第一页的数据
     */
    private void refreshIfEmpty() {
        // Only an empty grid triggers a reload. Coming back from the detail screen keeps the
        // loaded pages, while coming back from a successful edit (which cleared the adapter)
        // reloads page one.
        if (adapter.isEmpty())
        {
            showProgress(0);

            pageNumber = 1;
            loadProducts(pageNumber);
        }
    }

    private void deleteSelectedProduct()
    {
        // Sent without keeping a handle, so leaving the screen does not cancel it.
        DeleteProductRequest request = new DeleteProductRequest(productToDelete);
        ApiClient.getInstance(this).send(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // RESULT_OK only reaches here from the edit screen started in onClick with request
            // code 0; the request code itself is not checked.
            adapter.clear();//商品更新后直接清空列表，强制第一页刷新
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.editor:
                // The button's tag must hold the item's grid position as an Integer, or the cast
                // fails.
                Product product = adapter.getItem((int) v.getTag());
                Intent intent = new Intent(this, PublicProductActivity.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("productInfo", product);
                startActivityForResult(intent, 0);
                break;
            case R.id.delete:
                productToDelete = adapter.getItem((int) v.getTag());
                // Deletion waits for confirmListener; the chosen product is held in
                // productToDelete until then.
                confirmDialog = AppUtils.showConfirmDialog(this, confirmListener, getResources().getStringArray(R.array.confirm));
                break;
        }
    }
}
