/*
 * Supplies song rows for a list. Each row shows the song's 1-based position and title, and the row
 * whose MusicInfo id equals playingId is selected and red. setPlayingId stores the id and asks the
 * list to redraw. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.jieli.bluetoothplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jieli.audio.media_player.MusicInfo;
import com.zhongxinagda.bluetoothplayer.R;

import java.util.List;

public class MusicListAdapter extends BaseAdapter {
	private List<MusicInfo> items;
	private LayoutInflater inflater;
	/**
	 * Starts at 0, so a song with id 0 is highlighted before setPlayingId is first called.
	 */
	private long playingId;

	public MusicListAdapter(Context context, List<MusicInfo> songs) {
		this.items = songs;
		this.inflater = LayoutInflater.from(context);
	}
	
	public void setPlayingId(long playingId) {
		this.playingId = playingId;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not song ids, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_music, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_music_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Position 0 with title "Intro" shows as "1-Intro".
		holder.titleView.setText((position + 1) + "-" + items.get(position).getTitle());
		holder.titleView.setSelected((playingId == items.get(position).getId()));
		holder.titleView.setTextColor(
				playingId == items.get(position).getId() ? Color.RED : Color.rgb(31, 39, 52));
		return convertView;
	}

	public static class ViewHolder {
		public TextView titleView;
	}
}
