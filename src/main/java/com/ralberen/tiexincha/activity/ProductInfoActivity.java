/*
 * Shows one product's detail screen together with its shop. Each time the screen starts it sends a
 * product-detail request by id. When the matching server result arrives through EventBus, it
 * parses the product and the shop, fills the header views and refreshes both collect buttons. All
 * content sits in the header of a ListView whose adapter reports no rows, so scrolling that header
 * is what fades the toolbar in. Clicks open the image viewer, chat, the dialer or other shop
 * screens, or send collect and cancel requests that flip local state at once; the replies to those
 * requests only show a toast and drop the cached detail.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.TIMConversationType;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CancelCollectRequest;
import com.ralberen.tiexincha.request.ProductDetailRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.request.UserCollectRequest;
import com.ralberen.tiexincha.model.BannerImageHolder;
import com.ralberen.tiexincha.model.CustomTag;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.GridImageLayout;
import com.ralberen.tiexincha.view.SquareImageView;
import com.ralberen.tiexincha.view.TagAutoSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

public class ProductInfoActivity extends ToolbarActivity implements View.OnClickListener {
	/**
	 * Read from the "productId" intent extra in onCreate, and resent with the detail request on
	 * every onStart.
	 */
	private String productId;

    /**
     * Taken from the "distance" intent extra, defaulting to -1; bindProductData treats -1 as
     * "unknown distance".
     */
    private int distance;

    /**
     * Full image list for the product: the main image first, then each entry of
     * product.productImgs. It is rebuilt on each bind, and the grid, the banner and the image
     * viewer all read from it.
     */
    private List<String> productImageUrls = new ArrayList<String>();

    /**
     * Only the shop's tags whose checked flag is set. The tag switcher shows this list, and the
     * tag-panel click passes it on to ShopInfoActivity.
     */
    private List<CustomTag> shopTags = new ArrayList<CustomTag>();

    ProductImageAdapter imageAdapter;

    /**
     * Hidden in onCreate and made visible only at the end of bindProductData, so empty views never
     * show before the first detail result.
     */
    private View rootLayout;

    private ConvenientBanner banner;

    private GridImageLayout imageGridLayout;

    private TextView productNameText, productPriceText, originalPriceText, remarkText;

    private TextView shopNameText, shopPhoneText, shopAddressText, shopDistanceText, openingTimeText;

    private TextView favoritesCountText, viewedCountText, productCountText;

    private ImageView shopHeadView;

    private TagAutoSwitcher tagSwitcher;

    private ViewGroup tagPanel;

    private View shopAuthPanel;

    private LinearLayout shopAuthLayout;

    private Product product;

    private ShopInfo shop;

    private ApiClient requestManager;

    private Button collectButton;

    private Button shopCollectButton;

    /**
     * Handle of the last detail request sent in onStart; onDismiss cancels it through ApiClient.
     */
    private RequestHandle pendingRequest;
    
    /**
     * Fills parentView with one row of square thumbnails. When there are fewer than four images,
     * empty placeholder cells pad the row out to four. Example: 2 images give extraSize 2, so 4
     * cells are inflated and the last two stay blank. With 6 images, extraSize is 2, but the loop
     * breaks at i == 3, so only 4 cells exist and the fourth shows the "total 6" label.
     */
    private void addPictureItems(LinearLayout parentView, List<ProductImage> pictureList) {
        // Every image's tag map holds this same list object, so each tag sees all URLs added
        // before the loop stops, which is at most four.
        ArrayList<String> imageUrls = new ArrayList<String>();
        // Clearing first keeps repeated binds from stacking duplicate rows.
        parentView.removeAllViews();
        int size = pictureList.size();
        // pad the items up to a full row of four
        int extraSize = size % 4 == 0 ? 0 : 4 - size % 4;

        for (int i = 0; i < size + extraSize; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.personal_service_picture_item, parentView,
                    false);
            parentView.addView(view);
            SquareImageView imageView = (SquareImageView) view.findViewById(R.id.pic);
            if (i < size) {
                ImageLoader.getInstance().displayImage(pictureList.get(i).fullPath, imageView);
                imageView.setOnClickListener(imageClickListener);
                imageUrls.add(pictureList.get(i).fullPath);

                // The tag carries the position and the shared URL list so imageClickListener can
                // open the viewer without looking up any state of its own.
                HashMap<String, Object> imageMap = new HashMap<String, Object>();
                imageMap.put("index", i);
                imageMap.put("imgList", imageUrls);
                imageView.setTag(imageMap);
                // only the first row is shown, the fourth item carries the total count
                if (i == 3) {
                    if (size > 4) {
                        TextView picCountText = (TextView) view.findViewById(R.id.pic_num);
                        picCountText.setText(getString(R.string.total_picture_num, size));
                        picCountText.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Reads the index and URL list that addPictureItems stored in the view's tag, then opens
     * ImageShowActivity at that index.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HashMap<String, Object> imageMap = (HashMap<String, Object>) v.getTag();
            int index = (Integer) imageMap.get("index");
            ArrayList<String> imageList = (ArrayList<String>) imageMap.get("imgList");
            Intent intent = new Intent();
            intent.setClass(ProductInfoActivity.this, ImageShowActivity.class);
            intent.putExtra("image_index", index);
            intent.putExtra("image_urls", imageList);
            startActivity(intent);
        }
    };
    
    /**
     * Copies the parsed product and shop into the header views, builds the image lists for the
     * grid and the banner, and then reveals the root layout. The product must be non-null; every
     * shop-dependent part is skipped when the detail response had no shop.
     */
    private void bindProductData() {
        productNameText.setText(product.productName);
        // The original-price field is filled only for discounted products; otherwise it keeps
        // whatever the layout set.
        if (product.hasDiscount()) {
            originalPriceText.setText(product.getDiscountPriceText());
        }
        // Adds "/unit" after the price only when a unit exists, for example "12.00/kg"; an empty
        // unit leaves just the price.
        String unitText = TextUtils.isEmpty(product.unit) ? "" : "/" + product.unit;
        productPriceText.setText(product.formatPrice(this) + unitText);
        // Two wide spaces are placed in front of the remark to indent its first line.
        remarkText.setText("　　" + product.remark);

        if (shop != null) {
            shopNameText.setText(shop.shopName);
            shopPhoneText.setText(getString(R.string.pre_phone) + shop.phoneNo);
            shopAddressText.setText(getString(R.string.pre_address) + shop.address);
            // A distance of -1 means none was passed in the intent, so the unknown-distance text
            // is shown instead of a formatted value.
            if (distance > -1) {
                shopDistanceText.setText(getString(R.string.pre_distance) + AppUtils.formatDistance(this, distance));
            } else {
                shopDistanceText.setText(getString(R.string.pre_distance) + getString(R.string.unKnow));
            }

            // The empty-string concatenations turn the numeric counts into text; a bare int would
            // instead be taken as a string resource id by setText.
            productCountText.setText(shop.productsCount + "");
            viewedCountText.setText(shop.viewCount + "");
            favoritesCountText.setText(shop.collectCount + "");

            String shopHeadPath = shop.logoImgPath;
            if (shopHeadPath != null && !TextUtils.isEmpty(shopHeadPath)) {
                ImageLoader.getInstance().displayImage(shopHeadPath, shopHeadView);
            }
            if (shop.openTime != null && shop.closeTime != null) {
                openingTimeText.setText(getString(R.string.pre_opening_time) + shop.openTime + "-" + shop.closeTime);
            }

            // Only checked tags are kept. The tag panel becomes visible only when at least one
            // passes the filter, and the switcher is not given an empty list.
            if (shop.tagServices != null && shop.tagServices.size() > 0) {
                shopTags.clear();
                for (CustomTag tag : shop.tagServices) {
                    if (tag.checked) {
                        shopTags.add(tag);
                    }
                }
                if (shopTags.size() != 0) {
                    tagPanel.setVisibility(View.VISIBLE);
                    tagSwitcher.setTagList(shopTags);
                }
            }

            // The certification panel and its thumbnail row are shown only when the shop has at
            // least one certification image.
            if (shop.authImages != null && shop.authImages.size() > 0) {
                shopAuthPanel.setVisibility(View.VISIBLE);
                addPictureItems(shopAuthLayout, shop.authImages);
            }
        }
        productImageUrls.clear();
        // The main image always takes index 0, so an index from the grid or the banner points to
        // the same image in the viewer's list.
        productImageUrls.add(AppUtils.toImageUri(product.mainImgPath));
        if (product.productImgs != null && product.productImgs.size() > 0) {
            for (ProductImage productImage : product.productImgs) {
                productImageUrls.add(AppUtils.toImageUri(productImage.fullPath));
            }
        }
        imageGridLayout.setImageList(productImageUrls);
        // the banner shows at most three images
        int size = productImageUrls.size();
        if (size >= 3) {
            size = 3;
        }
        // bannerImages is the same list object handed to banner.setPages in onCreate, so it is
        // refilled in place and then followed by notifyDataSetChanged, not replaced.
        bannerImages.clear();
        bannerImages.addAll(productImageUrls.subList(0, size));

        banner.notifyDataSetChanged();
        rootLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Opens the image viewer at the tapped grid position. It passes a copy of productImageUrls as
     * an ArrayList, the type the intent extra needs. Delete is ignored because onCreate makes the
     * grid non-editable.
     */
    GridImageLayout.OnImageClickListener gridImageClickListener = new GridImageLayout.OnImageClickListener() {
        @Override
        public void onImageClick(int index) {
            ArrayList<String> imageList = new ArrayList<String>(productImageUrls);
            Intent intent = new Intent();
            intent.setClass(ProductInfoActivity.this, ImageShowActivity.class);
            intent.putExtra("image_index", index);
            intent.putExtra("image_urls", imageList);
            startActivity(intent);
        }

        @Override
        public void onDeleteClick(int index) {

        }
    };

    /**
     * Banner positions match the first three entries of productImageUrls, so the same index opens
     * the viewer on the full image list.
     */
    OnItemClickListener bannerClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int index) {
            ArrayList<String> imageList = new ArrayList<String>(productImageUrls);
            Intent intent = new Intent();
            intent.setClass(ProductInfoActivity.this, ImageShowActivity.class);
            intent.putExtra("image_index", index);
            intent.putExtra("image_urls", imageList);
            startActivity(intent);
        }
    };

    /**
     * Syncs both collect buttons with the current isCollect flags. It runs after each detail load
     * and after each local toggle. The shop button is left untouched when no shop was parsed.
     */
    private void updateCollectState() {
        if (product.isCollect) {
            collectButton.setSelected(true);
            collectButton.setText(R.string.has_collect);
        } else {
            collectButton.setSelected(false);
            collectButton.setText(R.string.favorites);
        }
        if (shop != null) {
            shopCollectButton.setSelected(shop.isCollect);
            shopCollectButton.setText(shop.isCollect ? R.string.has_collect : R.string.favorites);
        }
    }

    /**
     * The inflated list header holding every detail view; its top offset drives the toolbar fade.
     */
    private View headerView;

    // fades the toolbar in while the banner scrolls out of view
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (banner != null) {

                float bannerTop = headerView.getTop();

                float bannerHeight = banner.getMeasuredHeight() - toolbar.getMeasuredHeight();
                float offset = -bannerTop > bannerHeight ? 1 : -bannerTop / bannerHeight;
                setToolbarAlpha(offset);
                if (offset <= 0.5) {
                    setBackIcon(R.drawable.back_show);
                    setRightText(R.drawable.share_icon_white, 0);
                } else {
                    setBackIcon(R.drawable.toolbar_back_icon);
                    setRightText(R.drawable.share_icon_gray, 0);
                }
            }
        }
    };

    /**
     * Builds the share content from the product's name, remark, a web page URL keyed by productId,
     * and the main image. A fixed default icon is used when the product has no main image.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareDialogFragment shareDialog = new ShareDialogFragment();
            String webUrl = "http://www.shop.example/app/h5/webService/productDetail/" + product.productId;
            String imgUrl = TextUtils.isEmpty(product.mainImgPath)
                    ? "http://www.shop.example/app/resources/images/share_default_icon.png"
                    : product.mainImgPath;
            shareDialog.setShareContent(product.productName, product.remark, webUrl, imgUrl);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            shareDialog.show(ft, "share");
        }
    };

    private List<String> bannerImages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);
        productId = getIntent().getStringExtra("productId");
        distance = getIntent().getIntExtra("distance", -1);
        rootLayout = findViewById(R.id.layout_root);
        rootLayout.setVisibility(View.GONE);
        initToolbar();
        setBackVisible(true);

        setTitleRes(R.string.product_detail);
        // The toolbar starts fully transparent with white icons over the banner, which matches
        // offset 0 in the scroll listener.
        resetToolbarStyle();
        setBackIcon(R.drawable.back_show);
        setRightText(R.drawable.share_icon_white, 0);
        setRightClickListener(shareClickListener);
        setToolbarAlpha(0);

        ListView listView = (ListView) findViewById(R.id.product_pics_list);
        headerView = LayoutInflater.from(this).inflate(R.layout.product_info_header, listView, false);
        // The header must be added before setAdapter so that the ListView shows it; all detail
        // content lives in this header.
        listView.addHeaderView(headerView);
        imageAdapter = new ProductImageAdapter();
        listView.setAdapter(imageAdapter);
        listView.setOnScrollListener(scrollListener);

        imageGridLayout = (GridImageLayout) headerView.findViewById(R.id.user_images);
        imageGridLayout.setEditable(false);
        imageGridLayout.setOnGridImageClickListener(gridImageClickListener);

        banner = (ConvenientBanner) headerView.findViewById(R.id.convenientBanner);
        banner.setCanLoop(true);
        banner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
        banner.setPageIndicator(new int[]{R.drawable.dot_pressed, R.drawable.dot_normal});

        // Passes the bannerImages list by reference, so later changes to it followed by
        // notifyDataSetChanged update the pages.
        banner.setPages(new CBViewHolderCreator<BannerImageHolder>() {
            @Override
            public BannerImageHolder createHolder() {
                return new BannerImageHolder();
            }
        }, bannerImages);
        banner.setOnItemClickListener(bannerClickListener);

        tagPanel = (ViewGroup) headerView.findViewById(R.id.tag_panel);
        tagPanel.setOnClickListener(this);

        tagSwitcher = (TagAutoSwitcher) headerView.findViewById(R.id.tagBanner);

        shopAuthPanel = headerView.findViewById(R.id.shop_auth_panel);
        shopAuthPanel.setOnClickListener(this);
        shopAuthLayout = (LinearLayout) headerView.findViewById(R.id.shop_auth_panel_layout);
        productNameText = (TextView) headerView.findViewById(R.id.product_name);
        productPriceText = (TextView) headerView.findViewById(R.id.product_price);
        originalPriceText = (TextView) headerView.findViewById(R.id.product_original_price);
        remarkText = (TextView) headerView.findViewById(R.id.product_remark);

        shopNameText = (TextView) headerView.findViewById(R.id.shop_name);
        shopPhoneText = (TextView) headerView.findViewById(R.id.shop_number);
        shopAddressText = (TextView) headerView.findViewById(R.id.shop_address);
        shopDistanceText = (TextView) headerView.findViewById(R.id.shop_distance);
        shopHeadView = (ImageView) headerView.findViewById(R.id.shop_head);
        openingTimeText = (TextView) headerView.findViewById(R.id.shop_opening_time);

        favoritesCountText = (TextView) headerView.findViewById(R.id.favorites_count);
        viewedCountText = (TextView) headerView.findViewById(R.id.viewed_count);
        productCountText = (TextView) headerView.findViewById(R.id.product_count);

        headerView.findViewById(R.id.shop_layout).setOnClickListener(this);
        headerView.findViewById(R.id.shop_layout_arrow).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.shop_address_panel).setOnClickListener(this);
        headerView.findViewById(R.id.btn_go_to_shop).setOnClickListener(this);
        findViewById(R.id.send_sms).setOnClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);
        collectButton = (Button) findViewById(R.id.collect);
        collectButton.setOnClickListener(this);
        collectButton.setVisibility(View.VISIBLE);

        shopCollectButton = (Button) headerView.findViewById(R.id.btn_collect);
        shopCollectButton.setOnClickListener(this);

        // This one client instance sends the detail request; the collect paths in onClick fetch
        // the instance again through getInstance.
        requestManager = ApiClient.getInstance(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collect:
                if (!AppUtils.isLoggedIn(this)) {
                    AppUtils.showToast(this, R.string.hint_login_first);
                    break;
                }
                // The flag is flipped and the button refreshed right after sending, without
                // waiting for the server. The reply handled in onEvent only shows a toast and
                // clears the cached detail.
                if (product.isCollect) {
                    List<Product> list = new ArrayList<Product>();
                    list.add(product);
                    CancelCollectRequest cancelCollectRequest = CancelCollectRequest.createForProducts(list, AppUtils.getUserId(this));
                    ApiClient.getInstance(this).send(cancelCollectRequest);
                    product.isCollect = false;
                    updateCollectState();
                } else {
                    // A null shop id with a product id makes this a product collect; the shop path
                    // below does the reverse.
                    UserCollectRequest collectRequest = new UserCollectRequest(null, product.productId, AppUtils.getUserId(this));
                    ApiClient.getInstance(this).send(collectRequest);
                    product.isCollect = true;
                    updateCollectState();
                }
                break;
            case R.id.send_sms:
                // Users who are not logged in are sent to the login screen, and chat is not opened
                // in that case. Logged-in users open a one-to-one chat with the shop owner's user
                // id.
                if (!AppUtils.isLoggedIn(this)) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                } else if (shop != null) {
                    ChatActivity.start(this, shop.userId + "", TIMConversationType.C2C);
                }
                break;
            case R.id.call:
                // A missing shop and an empty phone number both lead to the same "no phone number"
                // toast.
                String phoneNumber = shop == null ? null : shop.phoneNo;
                if (!TextUtils.isEmpty(phoneNumber)) {
                    AppUtils.callPhone(this, phoneNumber);
                } else {
                    AppUtils.showToast(this, R.string.the_shop_is_no_phone_number);
                }
                break;
            case R.id.shop_auth_panel: {
                if (shop == null) {
                    break;
                }
                Intent intent = new Intent(this, ShopAuthInformationActivity.class);
                // The cast relies on authImages being an ArrayList at runtime.
                intent.putParcelableArrayListExtra("authList", (ArrayList<? extends Parcelable>) shop.authImages);
                intent.putExtra("shopId", shop.shopId);
                startActivity(intent);
                break;
            }
            case R.id.tag_panel: {
                if (shop == null) {
                    break;
                }
                Intent intent = new Intent(this, ShopInfoActivity.class);
                intent.putExtra("shop_logo", shop.logoImgPath);
                intent.putExtra("shop_name", shop.shopName);
                // Passes the filtered checked tags, not every tag the shop has.
                intent.putParcelableArrayListExtra("shop_tag_list", (ArrayList<? extends Parcelable>) shopTags);
                startActivity(intent);
                break;
            }
            case R.id.shop_layout:
            case R.id.btn_go_to_shop: {
                Intent intent = new Intent(this, ShopActivity.class);
                intent.putExtra("shopId", product.shopId);
                startActivity(intent);
                break;
            }
            case R.id.shop_address_panel: {
                if (shop == null) {
                    break;
                }
                Intent intent = new Intent(this, ShopAreaActivity.class);
                intent.putExtra("loc_x", shop.locX);
                intent.putExtra("loc_y", shop.locY);
                intent.putExtra("address", shop.address);
                intent.putExtra("distance", shop.distance);
                startActivity(intent);
                break;
            }

            case R.id.btn_collect:
                if (!AppUtils.isLoggedIn(this)) {
                    AppUtils.showToast(this, R.string.hint_login_first);
                    break;
                }
                if (shop == null) {
                    break;
                }

                // Works the same way as the product toggle: it sends a request, flips
                // shop.isCollect locally, then refreshes the buttons.
                if (shop.isCollect) {
                    List<ShopInfo> list = new ArrayList<ShopInfo>();
                    list.add(shop);
                    CancelCollectRequest cancelCollectRequest = CancelCollectRequest.createForShops(list, AppUtils.getUserId(this));
                    ApiClient.getInstance(this).send(cancelCollectRequest);
                    shop.isCollect = false;
                } else {
                    UserCollectRequest collectRequest = new UserCollectRequest(shop.shopId, null, AppUtils.getUserId(this));
                    ApiClient.getInstance(this).send(collectRequest);
                    shop.isCollect = true;
                }
                updateCollectState();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ApiClient.cancelHandle(pendingRequest);
    }

    /**
     * Receives every event posted on the default EventBus while this screen is registered between
     * onStart and onStop, and acts only on ServerResult. Status 0 takes the success branch, chosen
     * by result code. Any other status hides the progress indicator and shows the server's
     * message.
     */
    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if (result.status == 0) {
                if ("getProductDetail".equals(result.code)) {
                    dismissProgress();
                    // Both the product and the shop come from the same response data;
                    // bindProductData and updateCollectState need the product to be set first.
                    product = Product.fromJson(JsonUtils.getJSONObject(result.data, "product"));

                    shop = ShopInfo.parseShop(result.data);
                    bindProductData();
                    updateCollectState();
                } else if ("userCollect".equals(result.code)) {
                    dismissProgress();
                    AppUtils.showToast(this, result.message);

                    // Removing the cached detail for this product makes the next detail request
                    // fetch fresh collect state instead of the cached copy.
                    RequestCache.deleteCacheByKey(ProductDetailRequest.productDetailCacheKey(product.productId));
                } else if ("cancelCollect".equals(result.code)) {
                    // Unlike the other branches, this one does not call dismissProgress.
                    AppUtils.showToast(this, R.string.cancel_collect);
                    RequestCache.deleteCacheByKey(ProductDetailRequest.productDetailCacheKey(product.productId));
                }
            } else {
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before sending the request ensures that the detail result posted to EventBus
        // can reach onEvent.
        EventBus.getDefault().register(this);

        // Pages the banner every 3000 ms; onStop stops it.
        banner.startTurning(3000L);
        ProductDetailRequest productDetailRequest = new ProductDetailRequest(AppUtils.getUserId(this), productId);
        // The progress indicator stays up until onEvent receives the detail result or an error
        // status.
        showProgress(0);
        pendingRequest = requestManager.send(productDetailRequest);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Events posted after this point are not delivered to this screen until onStart registers
        // it again.
        EventBus.getDefault().unregister(this);
        if (banner.isTurning()) {
            banner.stopTurning();
        }
    }

    /**
     * Serves as the ListView's adapter so the header with all the detail views can scroll and
     * trigger the scroll listener. Because getCount returns 0, no rows are ever built.
     */
    private class ProductImageAdapter extends BaseAdapter {
        // the list only shows its header
        @Override
        public int getCount() {

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return productImageUrls == null ? null : productImageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = (ImageView) LayoutInflater.from(ProductInfoActivity.this)
                        .inflate(R.layout.product_image_item, parent, false);
            } else {
                imageView = (ImageView) convertView;
            }
            ImageLoader.getInstance().displayImage(productImageUrls.get(position), imageView);
            return imageView;
        }
    }
}
