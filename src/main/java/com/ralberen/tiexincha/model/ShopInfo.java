/*
 * Holds one shop record read from server JSON and builds JSON bodies from it. parseShop and
 * parseListFromPage both lead to parseShopPair, which fills fields from the shop object. When the
 * enclosing response is also given, it then overlays seller data, service-pack fee data, images
 * and root-level tags. toJson and toEditJson produce two body shapes. authMode, set through
 * setAuthMode, decides which request createRequest builds.
 */
package com.ralberen.tiexincha.model;

import android.text.TextUtils;

import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.request.RegistMerchRequest;
import com.ralberen.tiexincha.request.UpdateShopRequest;
import com.ralberen.tiexincha.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfo extends BaseModel {
	public String shopId;
	public String remark;
	public String address;
	public String areaId;
	public String shopName;
	public int userId;
	public String userName;
	public String shopTypeName;
	public int shopTypeId;
	public boolean isServiceAvailable;
	public long servicePackEndTime;
	public int dailyCount;
	public int collectCount;
	public int viewCount;
	public int productsCount;
	public List<ProductImage> shopImages;
	public List<ProductImage> authImages;
	public List<CustomTag> tagServices;
	public String logoImgId;
	public String logoImgPath;
	public int distance;
	public double locX;
	public double locY;
	public boolean isCollect;
	public String phoneNo;
	public String salesManId;

	public String openTime, closeTime;
	public boolean isSellerAuth;

	/**
	 * False by default, so createRequest builds a RegistMerchRequest until setAuthMode(true)
	 * switches it to UpdateShopRequest.
	 */
	private boolean authMode = false;

	/**
	 * Returns null when the root has no "shop" object. Otherwise the root is passed along so its
	 * seller, fee, image and tag data are merged in.
	 */
	public static ShopInfo parseShop(JSONObject root) {
		JSONObject shopJson = JsonUtils.getJSONObject(root, "shop");
		return shopJson == null ? null : parseShopPair(shopJson, root);
	}

	/**
	 * Shop-object fields are written first, so the root's seller flag and tagServices written
	 * later overwrite them.
	 */
	private static ShopInfo parseShopPair(JSONObject shopJson, JSONObject root) {
		ShopInfo shopInfo = new ShopInfo();
		if (shopJson != null) {
			shopInfo.shopId = JsonUtils.getString(shopJson, "shopId");
			shopInfo.remark = JsonUtils.getString(shopJson, "remark");
			shopInfo.address = JsonUtils.getString(shopJson, "address");
			shopInfo.areaId = JsonUtils.getString(shopJson, "areaId");
			shopInfo.shopName = JsonUtils.getString(shopJson, "shopName");
			shopInfo.userId = JsonUtils.getInt(shopJson, "userId");
			shopInfo.shopTypeName = JsonUtils.getString(shopJson, "shopTypeName");
			shopInfo.shopTypeId = JsonUtils.getInt(shopJson, "shopTypeId");
			shopInfo.dailyCount = JsonUtils.getInt(shopJson, "daliyCount");
			shopInfo.collectCount = JsonUtils.getInt(shopJson, "shopCollectCount");
			shopInfo.viewCount = JsonUtils.getInt(shopJson, "viewCount");
			shopInfo.productsCount = JsonUtils.getInt(shopJson, "shopProductsCount");
			shopInfo.distance = JsonUtils.getInt(shopJson, "distance");
			shopInfo.locX = JsonUtils.getDouble(shopJson, "locX");
			shopInfo.locY = JsonUtils.getDouble(shopJson, "locY");
			shopInfo.logoImgId = JsonUtils.getString(shopJson, "logoImgId");
			shopInfo.logoImgPath = JsonUtils.getString(shopJson, "logoImgPath");
			shopInfo.openTime = JsonUtils.getString(shopJson, "openTime");
			shopInfo.closeTime = JsonUtils.getString(shopJson, "closeTime");
			shopInfo.isCollect = JsonUtils.getInt(shopJson, "isCollect") != 0;
			shopInfo.phoneNo = JsonUtils.getString(shopJson, "phoneNO");
			// A missing or empty phone number becomes "", so this field never holds null after
			// parsing.
			if (TextUtils.isEmpty(shopInfo.phoneNo)) {
				shopInfo.phoneNo = "";
			}

			JSONObject sellerJson = JsonUtils.getJSONObject(shopJson, "seller");
			if (sellerJson != null) {
				shopInfo.isSellerAuth = JsonUtils.getInt(sellerJson, "isSellerAuth") != 0;
			}

			JSONArray tagJson = JsonUtils.getJSONArray(shopJson, "tagServices");
			if (tagJson != null) {
				shopInfo.tagServices = CustomTag.parseCustomTagList(tagJson);
			}
		}
		if (root != null) {
			JSONObject seller = JsonUtils.getJSONObject(root, "seller");
			if (seller != null) {
				shopInfo.isSellerAuth = JsonUtils.getInt(seller, "isSellerAuth") != 0;
				shopInfo.userName = JsonUtils.getString(seller, "userName");
			}
			JSONArray feeArray = JsonUtils.getJSONArray(root, "sellerFees");
			if (feeArray != null && feeArray.length() > 0) {
				// 查找 feesCode 为 SERVICE_PACK 的服务包，读取是否可用及截止日期
				int len = feeArray.length();
				// Each entry has its own try, so a bad entry, such as an unparsable endDate, is
				// logged and the scan goes on. If several SERVICE_PACK entries exist, the last
				// one's values win.
				for (int i = 0; i < len; i++) {
					try {
						JSONObject obj = feeArray.getJSONObject(i);
						String feesCode = JsonUtils.getString(obj, "feesCode");
						if ("SERVICE_PACK".equals(feesCode)) {
							shopInfo.isServiceAvailable = JsonUtils.getInt(obj,
									"isAvaliable") != 0;
							String endDateStr = JsonUtils.getString(obj, "endDate");
							if (endDateStr != null) {
								// The end time is stored as epoch milliseconds at the start of
								// that day in the device's default time zone.
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd");
								shopInfo.servicePackEndTime = format
										.parse(endDateStr).getTime();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			JSONArray arr = JsonUtils.getJSONArray(root, "authImgs");
			shopInfo.authImages = ProductImage.listFromJson(arr);
			// Falls back to titled shopAuthInfo images only when authImgs is absent, not when it
			// is an empty array.
			if (arr == null) {
				JSONArray showArr = JsonUtils.getJSONArray(root, "shopAuthInfo");
				shopInfo.authImages = ProductImage.listFromJsonWithTitle(showArr);
			}
			// tags at the root stand over those inside the shop object, when there are any
			if (JsonUtils.getJSONArray(root, "tagServices") != null) {
				shopInfo.tagServices = CustomTag.parseCustomTagList(JsonUtils.getJSONArray(
						root, "tagServices"));
			}
			// Images, auth images and userName are set only from the root, so shops parsed by
			// parseList keep them null.
			arr = JsonUtils.getJSONArray(root, "shopImgs");
			shopInfo.shopImages = ProductImage.listFromJson(arr);
		}
		return shopInfo;
	}

	/**
	 * Returns null, not an empty list, for a null or empty array. An element that throws
	 * JSONException is skipped, so the result can be shorter than the array.
	 */
	public static List<ShopInfo> parseList(JSONArray array) {
		List<ShopInfo> ret = null;
		if (array != null && array.length() > 0) {
			int len = array.length();
			ret = new ArrayList<ShopInfo>(len);
			for (int i = 0; i < len; i++) {
				try {
					ret.add(parseShopPair(array.getJSONObject(i), null));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public static List<ShopInfo> parseListFromPage(JSONObject json) {
		JSONObject pageJson = JsonUtils.getJSONObject(json, "page");
		JSONArray array = JsonUtils.getJSONArray(pageJson, "datas");
		return parseList(array);
	}

	public void setAuthMode(boolean authMode) {
		this.authMode = authMode;
	}

	@Override
	public List<ProductImage> getImages() {
		return shopImages;
	}

	@Override
	public BaseRequest createRequest() {
		if (authMode) {
			return new UpdateShopRequest(this);
		} else {
			return new RegistMerchRequest(this);
		}
	}

	/**
	 * org.json drops a key whose put value is null, so unset string fields are simply absent. An
	 * image with a requestKey becomes its own top-level key; the others go into shopImageIds. For
	 * example, A with key "k" plus B and C give "k":A.imageId and shopImageIds [B, C].
	 */
	public JSONObject toJson() throws JSONException {
		final JSONObject ret = new JSONObject();
		ret.put("userId", userId);
		ret.put("shopTypeId", shopTypeId);
		ret.put("sellerType", shopTypeName);
		ret.put("salesManId", salesManId);
		ret.put("shopName", shopName);
		ret.put("logoImgId", logoImgId);
		ret.put("shopRemark", remark);
		ret.put("phoneNO", phoneNo);
		ret.put("locX", locX);
		ret.put("locY", locY);
		ret.put("address", address);
		ret.put("areaId", areaId);
		ret.put("openTime", openTime);
		ret.put("closeTime", closeTime);
		if (shopImages != null && shopImages.size() > 0) {
			List<String> list = new ArrayList<String>(shopImages.size());
			for (ProductImage img : shopImages) {
				if (!TextUtils.isEmpty(img.requestKey)) {
					ret.put(img.requestKey, img.imageId);
				} else {
					list.add(img.imageId);
				}
			}
			ret.put("shopImageIds", new JSONArray(list));
		}
		return ret;
	}

	/**
	 * Builds an edit body that lists image changes rather than the full image set. An image's
	 * preImageId goes to delImgList. Its imageId goes to addImgList only when it also has a
	 * localPath. For example, preImageId "p", imageId "n" and a localPath give del ["p"] and add
	 * ["n"], while an unchanged server image appears in neither list.
	 */
	public JSONObject toEditJson() throws JSONException {
		final JSONObject ret = new JSONObject();
		ret.put("shopId", shopId);
		ret.put("shopName", shopName);
		ret.put("logoImgId", logoImgId);
		ret.put("shopRemark", remark);
		ret.put("address", address);
		ret.put("areaId", areaId);
		ret.put("locX", locX);
		ret.put("locY", locY);
		ret.put("phoneNO", phoneNo);
		ret.put("openTime", openTime);
		ret.put("closeTime", closeTime);
		if (shopImages != null && shopImages.size() > 0) {
			List<String> delImgs = new ArrayList<String>();
			List<String> addImgs = new ArrayList<String>();

			for (ProductImage img : shopImages) {
				if (!TextUtils.isEmpty(img.requestKey)) {
					ret.put(img.requestKey, img.imageId);
				} else {
					if (!TextUtils.isEmpty(img.preImageId)) {
						delImgs.add(img.preImageId);
					}
					if (!TextUtils.isEmpty(img.imageId)
							&& !TextUtils.isEmpty(img.localPath)) {
						addImgs.add(img.imageId);
					}
				}
			}
			ret.put("delImgList", new JSONArray(delImgs));
			ret.put("addImgList", new JSONArray(addImgs));
		}
		return ret;
	}

	@Override
	public String toString() {
		try {
			return toJson().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
