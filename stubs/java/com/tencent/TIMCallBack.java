// Stands in for the Tencent IM SDK's callback.
package com.tencent;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
