// Stands in for the Tencent IM SDK's conversation type.
package com.tencent;

public enum TIMConversationType {
    C2C, Group, System
}
