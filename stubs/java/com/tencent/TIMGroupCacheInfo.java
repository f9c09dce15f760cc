// Stands in for the Tencent IM SDK's group cache info (a type only; the in-process store has no groups).
package com.tencent;

public class TIMGroupCacheInfo {
}
