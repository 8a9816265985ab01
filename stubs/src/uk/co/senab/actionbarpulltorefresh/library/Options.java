// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.Options).
// The stand-in's header never minimizes, so noMinimize() changes nothing.
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {
	public static Builder create() {
		return new Builder();
	}

	public static final class Builder {
		public Builder noMinimize() {
			return this;
		}

		public Options build() {
			return new Options();
		}
	}
}
