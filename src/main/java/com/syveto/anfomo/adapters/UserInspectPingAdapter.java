/*
 * Lists pings with their image, category and type icons, name and details, using the _pings list,
 * image cache and icon lookups of PingBaseAdapter. It also acts as the list's item click listener.
 * A tap serializes the device and the tapped ping to JSON strings and opens PingDetailActivity
 * with both as extras.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveto.anfomo.PingDetailActivity;
import com.syveto.anfomo.R;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;

import java.util.List;

public class UserInspectPingAdapter extends PingBaseAdapter implements AdapterView.OnItemClickListener {
	private Device _device;
	
	public UserInspectPingAdapter(Activity context, List<Ping> pings, Device device) {
		super(context, pings);
		_device = device;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the holder stored in the view's tag, so findViewById runs only when a new row is
		// inflated.
		Holder h;
		if (convertView == null) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.user_inspect_ping_row, null);
			h = new Holder();
			h.image = (ImageView) convertView.findViewById(R.id.user_ping_image);
			h.categoryImage = (ImageView) convertView.findViewById(R.id.user_ping_category_image);
			h.typeImage = (ImageView) convertView.findViewById(R.id.user_ping_type_image);
			h.name = (TextView) convertView.findViewById(R.id.user_ping_title);
			h.details = (TextView) convertView.findViewById(R.id.user_ping_detail_text);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		Ping ping = _pings.get(position);

		Bitmap bitmap = _imageCache.getImage(ping.getUrlForImageRecursive());
		h.image.setImageBitmap(bitmap);
		// Icon resource ids come from PingBaseAdapter's lookups for the ping's category and type.
		h.categoryImage.setImageResource(getPingResourceForPingCategory(ping.getPingCategory()));
		h.typeImage.setImageResource(getPingResourceForPingType(ping.getPingType()));
		h.name.setText(ping.getName());
		h.details.setText(ping.getDetails());
		
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The click position is used directly as the index into _pings, so it must match the
		// adapter's own row order.
		Ping ping = _pings.get(position);
		Intent intent = new Intent(_activity, PingDetailActivity.class);
		// PingDetailActivity must read these same two extra keys and parse the JSON strings back.
		intent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
		intent.putExtra("com.syveto.anfomo.model.ping", ping.toJson().toString());
		_activity.startActivity(intent);
	}
	
	private class Holder {
		ImageView image, categoryImage, typeImage;
		TextView name,details;
		
	}
}
