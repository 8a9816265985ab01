/*
 * A TextView whose #hashtags, @names and http(s) links are clickable; a click hands the listener
 * the clicked text itself, '#' or '@' included.
 */
package com.lorrolor.twitter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends TextView {

	// Links first, so a '#' or '@' inside a link stays part of that link. A link ends before
	// closing punctuation that ends the sentence.
	private static final Pattern[] LINK_PATTERNS = {
		Pattern.compile("https?://\\S+?(?=[.,;:!?)]*(\\s|$))"),
		Pattern.compile("(?<!\\w)#\\w+"),
		Pattern.compile("(?<!\\w)@\\w+")
	};

	public interface TextLinkClickListener {
		void onTextLinkClick(View textView, String clickedString);
	}

	private TextLinkClickListener mListener;

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}

	/**
	 * Shows text with a clickable span over each hashtag, name and link in it.
	 */
	public void gatherLinksForText(String text) {
		SpannableString linkableText = new SpannableString(text);
		List<int[]> taken = new ArrayList<int[]>();

		for (Pattern pattern : LINK_PATTERNS) {
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				if (overlaps(taken, start, end)) {
					continue;
				}
				taken.add(new int[] { start, end });
				linkableText.setSpan(new LinkSpan(text.substring(start, end)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		setText(linkableText);
	}

	private static boolean overlaps(List<int[]> taken, int start, int end) {
		for (int[] range : taken) {
			if (start < range[1] && range[0] < end) {
				return true;
			}
		}
		return false;
	}

	private class LinkSpan extends ClickableSpan {
		private final String clickedString;

		LinkSpan(String clickedString) {
			this.clickedString = clickedString;
		}

		@Override
		public void onClick(View textView) {
			if (mListener != null) {
				mListener.onTextLinkClick(textView, clickedString);
			}
		}
	}
}
