/*
 * Builds the "editTag" request, which saves a shop's custom tags as an array of objects holding
 * id, remark and check state.
 */
package com.ralberen.tiexincha.request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.CustomTag;

public class EditTagRequest extends BaseRequest {
	
	private String shopId;
	
	private List<CustomTag> tags;
	
	public EditTagRequest(String shopId,List<CustomTag> tags){
		code = "editTag";
		this.shopId = shopId;
		this.tags = tags;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("shopId", shopId);
		JSONArray list = new JSONArray();
		// Every tag is sent, checked or not. An empty list sends an empty "tagServices" array.
		for(CustomTag tag : tags){
			JSONObject json = new JSONObject();
			json.put("id", tag.id);
			json.put("userRemark", tag.userRemark);
			// The boolean goes out as the string "1" or "0", not as a JSON boolean.
			json.put("isCheck", tag.checked ? "1" : "0");
			list.put(json);
		}
		data.put("tagServices", list);
		return data;
	}

}
