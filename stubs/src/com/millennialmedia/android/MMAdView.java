// Stand-in for Millennial Media (com.millennialmedia.android.MMAdView): an empty banner view.
// There is no ad network, so every ad request fails and the listener is told so.
package com.millennialmedia.android;

import android.content.Context;
import android.widget.FrameLayout;

public class MMAdView extends FrameLayout {
	private String apid;
	private int width;
	private int height;
	private MMRequest request;
	private RequestListener listener;

	public MMAdView(Context context) {
		super(context);
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	// Placement size in dp, as the ad server would be asked for it.
	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setMMRequest(MMRequest request) {
		this.request = request;
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void getAd() {
		if (listener != null) {
			listener.requestFailed(this);
		}
	}
}
