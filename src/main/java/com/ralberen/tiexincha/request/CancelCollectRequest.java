/*
 * Builds one "cancelCollect" request that removes several collected shops, products or services.
 * Each static factory copies the item ids into a list and picks the array key. Shops use
 * "shopIds", while products and services both use "productIds". The server then gets userId plus
 * one id array. The public constructor alone leaves ids and idsKey null.
 */
package com.ralberen.tiexincha.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.model.ShopInfo;

public class CancelCollectRequest extends BaseRequest {
	
	private List<String> ids;
	
	/**
	 * Name of the JSON array field. A factory sets it to match the kind of items.
	 */
	private String idsKey;
	
	private int userId;
	
	public CancelCollectRequest(){
		code = "cancelCollect";
	}
	
	public static CancelCollectRequest createForShops(List<ShopInfo> shops,int userId){
		CancelCollectRequest request = new CancelCollectRequest();
		// The list is presized to the input size. An empty input sends an empty array.
		int len = shops.size();
		request.ids = new ArrayList<String>(len);
		for(ShopInfo shop : shops){
			request.ids.add(shop.shopId);
		}
		request.idsKey = "shopIds";
		request.userId = userId;
		return request;
	}
	
	public static CancelCollectRequest createForProducts(List<Product> products,int userId){
		CancelCollectRequest request = new CancelCollectRequest();
		int len = products.size();
		request.ids = new ArrayList<String>(len);
		for(Product product : products){
			request.ids.add(product.productId);
		}
		request.idsKey = "productIds";
		request.userId = userId;
		return request;
	}
	
	public static CancelCollectRequest createForServices(List<ServiceProduct> products,int userId){
		CancelCollectRequest request = new CancelCollectRequest();
		int len = products.size();
		request.ids = new ArrayList<String>(len);
		for(ServiceProduct product : products){
			request.ids.add(product.productId);
		}
		// Services share the "productIds" key with products.
		request.idsKey = "productIds";
		request.userId = userId;
		return request;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("userId", userId);
		// new JSONArray(ids) writes the string ids in list order.
		data.put(idsKey, new JSONArray(ids));
		return data;
	}

}
