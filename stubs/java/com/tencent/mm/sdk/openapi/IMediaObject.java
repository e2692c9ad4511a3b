// Stand-in for the WeChat SDK's shared content type.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
