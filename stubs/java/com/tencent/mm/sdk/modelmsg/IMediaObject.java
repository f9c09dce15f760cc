// Stand-in for the WeChat SDK's shared-content interface.
package com.tencent.mm.sdk.modelmsg;

public interface IMediaObject {
}
