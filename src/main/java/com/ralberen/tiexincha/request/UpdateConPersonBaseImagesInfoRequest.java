/*
 * Builds the "updateConPersonBaseImagesInfo" request. The data object comes entirely from the
 * wrapped UserImagesEntity's toJson, which is read at serialization time.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.UserImagesEntity;

public class UpdateConPersonBaseImagesInfoRequest extends BaseRequest {
	
	private UserImagesEntity conPersonBaseImages;
	
	public UpdateConPersonBaseImagesInfoRequest(UserImagesEntity person){
		code = "updateConPersonBaseImagesInfo";
		this.conPersonBaseImages = person;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		return conPersonBaseImages.toJson();
	}

}
