/*
 * Builds the "agreeUserChat" request, sending the current user's id and the friend's id as two
 * integer fields in the data object.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreeUserChatRequest extends BaseRequest {

	private int userId;
	
	private int friendUserId;
	
	public AgreeUserChatRequest(int userId,int friendUserId){
		code = "agreeUserChat";
		this.userId = userId;
		this.friendUserId = friendUserId;
	}
	
	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("userId", userId);
		data.put("friendUserId",friendUserId);
		return data;
	}

}
