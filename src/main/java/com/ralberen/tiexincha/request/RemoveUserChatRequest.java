/*
 * Builds the "removeUserChat" request, which removes several chat friends at once by sending the
 * user id and the friend ids as an integer array.
 */
package com.ralberen.tiexincha.request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveUserChatRequest extends BaseRequest {

	private int userId;
	private ArrayList<Integer> friendUserIds;
	public RemoveUserChatRequest(int userId,ArrayList<Integer> _friendUserIds) {
		code = "removeUserChat";
		this.userId = userId;
		this.friendUserIds = _friendUserIds;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {

		JSONObject data = new JSONObject();
		JSONArray array = new JSONArray();
		for (Integer i : friendUserIds) {
			// Ids are unboxed to ints in list order. The caller's list is held directly, so
			// changes made to it before serialization show up in the request.
			array.put(i.intValue());
		}
		data.put("userId", userId);
		data.put("friendUserIds", array);
		return data;
	}

}
