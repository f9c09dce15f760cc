// Stands in for the Tencent IM SDK's element type.
package com.tencent;

public enum TIMElemType {
    /**
     * The real SDK has more kinds, such as File and Location.
     */
    Text, Face, Image, Sound, Custom
}
