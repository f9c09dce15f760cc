/*
 * Builds the parameterless "getBanner" request and parses the banner image URLs out of its
 * response.
 */
package com.ralberen.tiexincha.request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBannerRequest extends BaseRequest {
	
	public GetBannerRequest(){
		code = "getBanner";
	}
	
	// 解析出错时返回已解析的部分；取不到 imgs 时返回 null
	public static List<String> parseBannerImages(JSONObject json){
		List<String> list = null;
		try{
			// Each element of "imgs" must be an object with a "url" string. The list keeps the
			// array order.
			JSONArray jsonArray = json.getJSONArray("imgs");
			final int len = jsonArray.length();
			list = new ArrayList<String>(len);
			for(int i = 0 ; i < len ; i++ ){
				String s = jsonArray.getJSONObject(i).getString("url");
				list.add(s);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return list;
	}

	@Override
	protected JSONObject buildJson() {
		return null;
	}

}
