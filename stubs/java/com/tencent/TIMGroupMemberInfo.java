// Stands in for the Tencent IM SDK's group member info (the in-process store keeps none).
package com.tencent;

public interface TIMGroupMemberInfo {
    String getNameCard();
}
