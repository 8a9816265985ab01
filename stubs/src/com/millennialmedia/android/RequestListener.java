// Stand-in for Millennial Media (com.millennialmedia.android.RequestListener): told when an ad
// request of an MMAdView succeeds or fails.
package com.millennialmedia.android;

public interface RequestListener {
	void requestCompleted(MMAdView ad);

	void requestFailed(MMAdView ad);
}
