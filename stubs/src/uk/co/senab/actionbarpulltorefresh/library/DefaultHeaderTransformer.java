// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer):
// the header a PullToRefreshLayout shows while refreshing, one line of text.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Builds the header as one hidden TextView, without the progress bar of the library's inflated
 * header.
 */
public class DefaultHeaderTransformer {
	private final TextView headerView;

	public DefaultHeaderTransformer(Context context) {
		headerView = new TextView(context);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		headerView.setPadding(padding, padding, padding, padding);
		headerView.setGravity(Gravity.CENTER);
		headerView.setBackgroundColor(0xEE333333);
		headerView.setTextColor(Color.WHITE);
		headerView.setText("Loading\u2026");
		headerView.setVisibility(View.GONE);
	}

	public View getHeaderView() {
		return headerView;
	}

	public void setRefreshingText(CharSequence text) {
		headerView.setText(text);
	}
}
