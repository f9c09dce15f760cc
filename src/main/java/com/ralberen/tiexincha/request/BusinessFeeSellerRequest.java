/*
 * Builds the paged "businessFeeSeller" request, filtered either by salesman or by agent and area,
 * depending on which constructor is used.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFeeSellerRequest extends BaseRequest {
	
	private String salesManId;
	
	private String agentId;
	
	private String areaId;
	
	private int currentPage;
	
	public BusinessFeeSellerRequest(String salesManId,int currentPage){
		code = "businessFeeSeller";
		this.salesManId = salesManId;
		this.currentPage = currentPage;
	}
	public BusinessFeeSellerRequest(String agentId,String areaId, int currentPage){
		code = "businessFeeSeller";
		this.agentId = agentId;
		this.areaId = areaId;
		this.currentPage = currentPage;
	}
	
	@Override
	protected JSONObject buildJson() throws JSONException {
		// Fields the chosen constructor did not set stay null, and org.json removes a key put with
		// null. So only the filter ids that were set are sent, plus currentPage.
		JSONObject data = new JSONObject();
		data.put("salesManId", salesManId);
		data.put("agentId", agentId);
		data.put("areaId", areaId);
		data.put("currentPage", currentPage);
		return data;
	}

}
