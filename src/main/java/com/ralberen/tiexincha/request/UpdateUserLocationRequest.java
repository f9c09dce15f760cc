/*
 * Builds the "updateUserLocation" request from a salesman id and a location given as two double
 * coordinates, locX and locY.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserLocationRequest extends BaseRequest {
	
	private String salesManId;
	
	private double locX;
	
	private double locY;
	
	public UpdateUserLocationRequest(String salesManId,double locX,double locY){
		code = "updateUserLocation";
		this.salesManId = salesManId;
		this.locX = locX;
		this.locY = locY;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("salesManId", salesManId);
		// JSONObject.put rejects NaN and infinite doubles with a JSONException, which toJsonString
		// turns into its generic Exception.
		data.put("locX", locX);
		data.put("locY", locY);
		return data;
	}

}
