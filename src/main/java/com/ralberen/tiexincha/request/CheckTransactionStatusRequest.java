/*
 * Builds the "checkTransactionStatus" request from one string that holds the transaction number
 * and the fees code joined by "#".
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTransactionStatusRequest extends BaseRequest {
	
	public String transactionNo;
	
	public String feesCode;
	
	public CheckTransactionStatusRequest(String transaction) {
		code = "checkTransactionStatus";
		String[] ss = transaction.split("#");
		// For example, "T100#F2" gives transactionNo "T100" and feesCode "F2". Parts after the
		// second are ignored. With no "#", both fields stay null and are left out of the data.
		if(ss.length >= 2){
			transactionNo = ss[0];
			feesCode = ss[1];
		}
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("transactionNo", transactionNo);
		data.put("feesCode", feesCode);
		return data;
	}

}
