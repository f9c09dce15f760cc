// Stands in for the Tencent IM SDK's log level.
package com.tencent;

public enum TIMLogLevel {
    /**
     * Only DEBUG exists here; the SDK enum also has other levels.
     */
    DEBUG
}
