// Stand-in for the WeChat SDK's version constants.
package com.tencent.mm.sdk.openapi;

public final class Build {
	/** The lowest API level of the WeChat app that can share to Moments. */
	public static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;
}
