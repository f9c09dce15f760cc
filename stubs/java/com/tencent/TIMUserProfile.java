// Stands in for the Tencent IM SDK's user profile (the in-process store keeps none).
package com.tencent;

public interface TIMUserProfile {
    String getNickName();
}
