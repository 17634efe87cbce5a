/*
 * Displays a list of LightMode entries as clickable icons and reports each tap to one
 * OnModeClickListener. The selection is kept in two adapter fields, not in the entries.
 * setSelectedId and setLightOn store a value and rebind every row, and onBindViewHolder then turns
 * that value into each icon's selected state. The list is held by reference, so later edits to it
 * show only once the adapter is notified.
 */
package com.jieli.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jieli.bean.LightMode;

import java.util.List;

/**
 * Shows each light mode as its icon. The entry whose id is the selected id is selected, except
 * the last entry, the on/off toggle, which is selected while the light is on.
 */
public class LightModeAdapter extends RecyclerView.Adapter<LightModeAdapter.ViewHolder> {
	private List<LightMode> modes;
	private OnModeClickListener listener;
	/**
	 * Starts at 0, so until setSelectedId is called, any entry other than the last one whose id is
	 * 0 shows as selected.
	 */
	private int selectedId;
	private boolean lightOn;

	public LightModeAdapter(List<LightMode> modes) {
		this.modes = modes;
	}

	public void setOnModeClickListener(OnModeClickListener listener) {
		this.listener = listener;
	}

	public int getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
		notifyDataSetChanged();
	}

	public boolean isLightOn() {
		return lightOn;
	}

	public void setLightOn(boolean lightOn) {
		this.lightOn = lightOn;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return modes.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ImageView icon = new ImageView(parent.getContext());
		icon.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return new ViewHolder(icon);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final LightMode mode = modes.get(position);
		holder.icon.setImageResource(mode.getIconRes());
		// The last position is the toggle whatever its id. With 5 modes, position 4 follows
		// lightOn and positions 0 to 3 compare ids; with a single entry, only lightOn decides its
		// state.
		if (position == modes.size() - 1) {
			holder.icon.setSelected(lightOn);
		} else {
			holder.icon.setSelected(mode.getId() == selectedId);
		}
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The position is read at click time because the row may have moved since
					// binding, while mode is the entry captured at bind. getAdapterPosition can be
					// RecyclerView.NO_POSITION while a change is pending.
					listener.onModeClick(v, holder.getAdapterPosition(), mode);
				}
			}
		});
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView icon;

		public ViewHolder(ImageView icon) {
			super(icon);
			this.icon = icon;
		}
	}

	public interface OnModeClickListener {
		void onModeClick(View view, int position, LightMode mode);
	}
}
