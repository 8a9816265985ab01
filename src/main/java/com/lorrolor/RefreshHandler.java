package com.lorrolor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.millennialmedia.android.MMAdView;

/**
 * Asks a Millennial Media banner for a new ad every REFRESH_INTERVAL ms while its screen is
 * resumed.
 */
public class RefreshHandler extends Handler {
	private static final int REFRESH_AD = 1;
	private static final long REFRESH_INTERVAL = 30000;

	private MMAdView adView;

	public RefreshHandler(MMAdView adView) {
		super(Looper.getMainLooper());
		this.adView = adView;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == REFRESH_AD) {
			adView.getAd();
			sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
		}
	}

	public void onResume() {
		// A second onResume replaces the pending refresh rather than adding another.
		removeMessages(REFRESH_AD);
		sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
	}

	public void onPause() {
		removeMessages(REFRESH_AD);
	}
}
