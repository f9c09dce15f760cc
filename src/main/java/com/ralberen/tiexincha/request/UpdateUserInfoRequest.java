/*
 * Builds the "updateUserInfo" request, using the user info's toUpdateJson output unchanged as the
 * data object.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.UserInfo;

public class UpdateUserInfoRequest extends BaseRequest{
	
	private UserInfo userInfo;
	
	public UpdateUserInfoRequest(UserInfo userInfo){
		code = "updateUserInfo";
		this.userInfo = userInfo;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		return userInfo.toUpdateJson();
	}

}
