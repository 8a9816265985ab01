package com.lorrolor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.RequestListener;

/**
 * Sizes a Millennial Media banner's container: shown at the banner's pixel height when an ad
 * arrives, collapsed when a request fails.
 */
public class AdListener implements RequestListener {
	private RelativeLayout layout;
	private int heightPx;

	public AdListener(RelativeLayout layout, int heightPx) {
		this.layout = layout;
		this.heightPx = heightPx;
	}

	@Override
	public void requestCompleted(MMAdView ad) {
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		if (params != null) {
			params.height = heightPx;
			layout.setLayoutParams(params);
		}
		layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void requestFailed(MMAdView ad) {
		layout.setVisibility(View.GONE);
	}
}
