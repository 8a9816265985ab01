// Stand-in for Millennial Media (com.millennialmedia.android.MMSDK): the view id given to banners.
package com.millennialmedia.android;

public final class MMSDK {
	private static final int DEFAULT_AD_ID = 1897808289;

	private MMSDK() {
	}

	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
