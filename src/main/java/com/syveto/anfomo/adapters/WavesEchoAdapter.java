/*
 * Shows echoes, each wrapping a ping, with the ping's image and name, an expiry line and the
 * posting user's name. Both the constructor and setEchoes run filterEchoes, which hides coupon
 * pings that have no attachment. Selection coloring and deletion come from WavesDeleteAdapter, and
 * deleteCalled passes the selected echoes to the callback before the base class removes them from
 * _content.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.knuckleheads.khtoolbox.foundation.KHTime;
import net.knuckleheads.khtoolbox.utility.KHLimitedBitmapCache;

public class WavesEchoAdapter extends WavesDeleteAdapter {
	public interface WavesDeleteEchoCallback {
		public void deleteTheseEchoes(List<Echo> echoes);
	}

	private static final String TAG = WavesEchoAdapter.class.getSimpleName();
	
	private KHLimitedBitmapCache _imageCache;
	private WavesDeleteEchoCallback _callback;
	private Map<String, Integer> _pingTypeMap;
	private List<Echo> _content;
	private String _expiresText;

	public WavesEchoAdapter(Activity context, List<Echo> echoes, WavesDeleteEchoCallback callback) {
		super(context);
		_content = filterEchoes(echoes);
		_callback = callback;
		_imageCache = new KHLimitedBitmapCache(context, this);
		_pingTypeMap = new HashMap<String, Integer>();
		// Ends with a space so the descriptive date can be appended straight after it.
		_expiresText = context.getResources().getString(R.string.echo_expires) + " ";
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
	 * Refilters the new list but does not notify the view; the caller must call
	 * notifyDataSetChanged.
	 */
	public void setEchoes(List<Echo> echoes) {
		_content = filterEchoes(echoes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Echo echo = _content.get(position);
		Ping ping = echo.getPing();
		Holder h;
		if (convertView == null) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.waves_echo_row, null);
			h = new Holder();
			h.image = (ImageView) convertView.findViewById(R.id.waves_echo_row_image);
			h.titleText = (TextView) convertView.findViewById(R.id.waves_echo_row_title);
			h.expirationText = (TextView) convertView.findViewById(R.id.waves_echo_row_expiration);
			h.detailText = (TextView) convertView.findViewById(R.id.waves_echo_row_detail_text);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}

		Bitmap bitmap = _imageCache.getImage(ping.getUrlForImageRecursive());
		h.image.setImageBitmap(bitmap);
		
		h.titleText.setText(ping.getName());
		if (isThisPositionSelected(position)) {
			h.titleText.setTextColor(_selectedColor);
		} else {
			h.titleText.setTextColor(_normalColor);
		}

		Date expiration = ping.getExpirationDate();
		// A null date or one at time zero counts as no expiry; the line is hidden and cleared so a
		// reused row shows no old date.
		if (expiration != null && expiration.getTime() != 0) {
			Calendar c = Calendar.getInstance();
			c.setTime(expiration);
			h.expirationText.setText(_expiresText + KHTime.getDescriptiveDateString(c));
			h.expirationText.setVisibility(View.VISIBLE);
		} else {
			h.expirationText.setVisibility(View.GONE);
			h.expirationText.setText("");
		}
		
		User user = ping.getUser();
		if (user != null) {
			h.detailText.setText(user.getName());
		}

		return convertView;
	}

	private class Holder {
		ImageView image;
		TextView titleText;
		TextView expirationText;
		TextView detailText;
	}

	/**
	 * A ping is dropped when its type name, lowercased, is "coupon" and the echo's attachment URL
	 * is the literal text "null": a coupon with that text is logged and hidden, while a coupon
	 * with a real URL or any other type is kept.
	 */
	private ArrayList<Echo> filterEchoes(List<Echo> echoes) {
		ArrayList<Echo> filteredList = new ArrayList<Echo>();
		for (Echo e : echoes) {
			Ping p = e.getPing();
			if (p.getPingType().getName().toLowerCase().equals("coupon") && e.getUrlForAttachment().equals("null")) {
				Log.d(TAG, "hiding coupon ping with no attachment");
			} else {
				filteredList.add(e);
			}
		}
		return filteredList;
	}

	@Override
	public List<?> getContent() {
		return _content;
	}
	
	@Override
	public void deleteCalled() {
		List<Echo> echoes = new ArrayList<Echo>();
		// Collects the selected echoes by position so the callback receives them before the base
		// class removes them from the list.
		for (int i = 0; i < getCount(); i++) {
			if (isThisPositionSelected(i)) {
				echoes.add((Echo) getItem(i));
			}
		}
		_callback.deleteTheseEchoes(echoes);
	}

}
