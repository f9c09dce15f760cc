/*
 * Logs a user into the IM SDK and out of it through TIMManager, using the account type and app id
 * constants below.
 */
package com.ralberen.tiexincha.imsdk;

import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;

public class IMManager {

	private static final int IM_SDK_ACCOUNTTYPE = 0; // YOUR_ACCOUNT_TYPE
	private static final int IM_SDK_APPID = 0; // YOUR_SDK_APP_ID

	public static void logout(TIMCallBack cb) {
		TIMManager.getInstance().logout(cb);
	}

	public static void login(String userId, String userSig, TIMCallBack cb) {
		// A null id or signature returns at once without ever calling cb.
		if(userId==null||userSig==null)return;
		TIMUser user = new TIMUser();
		// The int constants are sent as decimal strings, so 0 becomes "0".
		user.setAccountType(""+IM_SDK_ACCOUNTTYPE);
		user.setAppIdAt3rd(""+IM_SDK_APPID);
		user.setIdentifier(userId);
		TIMManager.getInstance().login(IM_SDK_APPID, user, userSig, cb);
	}
}
