/*
 * Shows a user's connections, each with the connected user's name and image and, if enabled, an
 * on/off toggle. Tapping a toggle flips that connection in place, reports it through the callback
 * and redraws. In multi-choice mode WavesDeleteAdapter colors selected names, and on delete it
 * calls deleteCalled, which passes the selected connections to the callback, before it removes
 * them from _content.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.User;
import com.syveto.anfomo.model.UserConnection;

import java.util.ArrayList;
import java.util.List;

import net.knuckleheads.khtoolbox.utility.KHLimitedBitmapCache;

public class WavesConnectionsAdapter extends WavesDeleteAdapter implements View.OnClickListener {
	/**
	 * The owner supplies this to persist changes: one call with every connection chosen for
	 * deletion, and one for each toggled connection.
	 */
	public interface WavesDeleteConnectionsCallback {
		public void deleteTheseConnections(List<UserConnection> connections);

		public void updateConnection(UserConnection connection);
	}

	private WavesDeleteConnectionsCallback _callback;
	private final boolean _shouldShowToggle;
	private KHLimitedBitmapCache _imageCache;
	/**
	 * Holds the caller's list itself, and WavesDeleteAdapter removes deleted entries from it, so
	 * the list must allow removal and the caller sees the change.
	 */
	private List<UserConnection> _content;

	public WavesConnectionsAdapter(Activity context, boolean showToggle,
			List<UserConnection> userConnections, WavesDeleteConnectionsCallback callback) {
		super(context);
		_callback = callback;
		_content = userConnections;
		_shouldShowToggle = showToggle;

		// Each adapter owns its own bitmap cache, built with this adapter.
		_imageCache = new KHLimitedBitmapCache(context, this, 16, 3);
	}

	@Override
	public int getCount() {
		return _content.size();
	}

	@Override
	public Object getItem(int position) {
		return _content.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must do so before the list shows the new
	 * data.
	 */
	public void setConnections(List<UserConnection> userConnections) {
		_content = userConnections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.waves_connection_row, null);
			h = new Holder();
			h.image = (ImageView) convertView.findViewById(R.id.waves_connection_row_image);
			h.title = (TextView) convertView.findViewById(R.id.waves_connection_row_text);
			h.toggleImage = (ImageView) convertView.findViewById(R.id.waves_connection_row_toggle_image);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		UserConnection connection = _content.get(position);
		User user = connection.getConnectedUser();
		
		h.title.setText(user.getName());
		// The color is set on every bind because a reused row keeps the color of whatever it
		// showed before.
		if (isThisPositionSelected(position)) {
			h.title.setTextColor(_selectedColor);
		} else {
			h.title.setTextColor(_normalColor);
		}

		Bitmap bitmap = _imageCache.getImage(user.getUrlForImage());
		h.image.setImageBitmap(bitmap);
		
		if (_shouldShowToggle) {
			h.toggleImage.setVisibility(View.VISIBLE);
			h.toggleImage.setImageResource(connection.isOn() ? R.drawable.toggle_on : R.drawable.toggle_off);
			// The connection rides in the view's tag, so onClick finds it without needing the row
			// position.
			h.toggleImage.setTag(connection);
			h.toggleImage.setOnClickListener(this);
		} else {
			h.toggleImage.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private class Holder {
		ImageView image, toggleImage;
		TextView title;
	}

	@Override
	public List<?> getContent() {
		return _content;
	}

	@Override
	public void onClick(View view) {
		UserConnection connection = (UserConnection) view.getTag();
		// Flips the same object held in _content, so the redraw below shows the new state.
		connection.toggleIsOn();
		_callback.updateConnection(connection);
		notifyDataSetChanged();
	}

	@Override
	public void deleteCalled() {
		List<UserConnection> connections = new ArrayList<UserConnection>();
		// Walks positions 0 to getCount() - 1 and collects only those marked selected in the base
		// class.
		for (int i = 0; i < getCount(); i++) {
			if (isThisPositionSelected(i)) {
				connections.add((UserConnection) getItem(i));
			}
		}
		_callback.deleteTheseConnections(connections);
	}
}
