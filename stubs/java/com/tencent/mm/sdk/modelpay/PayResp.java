// Stand-in for the WeChat SDK's pay result; the WeChat app isn't here, so only tests hand one in.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String extData;
}
