/*
 * Builds the "updateConPerson" request from a Company, using its toJson output unchanged as the
 * data object.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.Company;

public class UpdateConPersonRequest extends BaseRequest {
	
	private Company conPerson;
	
	public UpdateConPersonRequest(Company user){
		code = "updateConPerson";
		this.conPerson = user;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		return conPerson.toJson();
	}

}
