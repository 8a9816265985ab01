/*
 * Lists the YouTube channels named in the string-array resources video_channel_ids and
 * video_channel_names (same order). A tap makes that channel the one FeedAccount lists and opens
 * its videos in YoutubeListActivity.
 */
package com.lorrolor.video;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.R;

public class VideoChannelsListFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	private ListView channelsListView;
	private String[] channelIDs;
	private String[] channelNames;

	/**
	 * Default constructor used by Android OS.
	 */
	public VideoChannelsListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_channels_list, container, false);

		channelsListView = (ListView) rootView.findViewById(R.id.listView);
		channelsListView.setOnItemClickListener(this);

		// The channels come from resources, so they are listed at once, before any page selection.
		refresh();

		return rootView;
	}

	/**
	 * Called when this page becomes visible: sets the title and lists the channels if they are
	 * not listed yet.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		if (getActivity() != null) {
			getActivity().getActionBar().setTitle(this.getResources().getString(R.string.tabVideoChannels));
		}

		if (channelsListView != null && channelsListView.getAdapter() == null) {
			refresh();
		}
	}

	/**
	 * Reads the channels from the resources and lists their names.
	 */
	public void refresh() {
		if (getActivity() == null || channelsListView == null) {
			return;
		}
		channelIDs = this.getResources().getStringArray(R.array.video_channel_ids);
		channelNames = this.getResources().getStringArray(R.array.video_channel_names);

		channelsListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.video_channel_row, R.id.titleTextView, channelNames));
	}

	//Click Listing Item
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.v(this.getClass().getSimpleName(), "Channel: " + channelNames[position] + " (" + channelIDs[position] + ")");
		FeedAccount.getInstance().setChannelID(channelIDs[position]);
		FeedAccount.getInstance().setChannelName(channelNames[position]);
		// The list downloads the chosen channel's videos when it is first shown.
		FeedAccount.getInstance().setFirstLoad(true);

		startActivity(new Intent(this.getActivity(), YoutubeListActivity.class));
	}

	public void scrollToTop() {
		if (channelsListView != null) {
			channelsListView.smoothScrollToPosition(0);
		}
	}
}
