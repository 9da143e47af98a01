/*
 * Backs a list of pings ordered by distance from the user. The constructor and
 * setPingsAndLocationAndRefresh both store the location when one is given, then rebuild _pings
 * through sortPings. sortPings works out each ping's distance once a location is known, drops
 * pings in the "other" category and sorts the rest nearest first. getView fills each reused row,
 * sends a list-impression analytics request for the ping, and shows either the formatted distance
 * or a fixed unknown-distance text.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveto.anfomo.R;
import com.syveto.anfomo.SonarMapActivity;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.knuckleheads.khtoolbox.foundation.KHMath;

public class SonarAdapter extends PingBaseAdapter {
	/** Class tag for debugging and logging */
	private static String TAG = PingBaseAdapter.class.getSimpleName();

	private Comparator<Ping> _comparator;

	/**
	 * -310 lies outside every real latitude and longitude, so haveKnownLocation, which tests for
	 * values under -300, treats these starting values as no location yet.
	 */
	private double _latitude = -310;
	private double _longitude = -310;
	private Activity _activity;
	private String _milesText;
	private String _unknownDistanceText;

	public SonarAdapter(Activity context, List<Ping> pings, Location userLocation) {
		super(context, pings);
		_activity = context;
		_comparator = new Comparator<Ping>() {

			@Override
			public int compare(Ping lhs, Ping rhs) {
				double result = lhs.getDistanceFromLocation() - rhs.getDistanceFromLocation();
				// Turns the double difference into its sign; a plain int cast would truncate a gap
				// of 0.4 miles to 0 and call the two pings equal.
				return result < 0 ? -1 : result > 0 ? 1 : 0;
			}
		};
		_milesText = " " + context.getResources().getString(R.string.sonar_miles);
		_unknownDistanceText = context.getResources().getString(R.string.sonar_unknown_distance);

		setLocation(userLocation);
		_pings = sortPings(pings);
	}

	/**
	 * This may be called off the UI thread; the swap and the redraw are both posted to it, so the
	 * list never sees the new pings before the notify.
	 */
	public void setPingsAndLocationAndRefresh(final List<Ping> pings, final Location userLocation) {
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setLocation(userLocation);
				_pings = sortPings(pings);
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * A null location keeps the previous coordinates, so once a location is known it stays known.
	 */
	private void setLocation(Location location) {
		if (null != location) {
			_latitude = location.getLatitude();
			_longitude = location.getLongitude();
		}
	}
	
	private boolean haveKnownLocation() {
		return !(_latitude < -300) && !(_longitude < -300);
	}

	private ArrayList<Ping> sortPings(List<Ping> toSort) {
		ArrayList<Ping> sortedList = new ArrayList<Ping>();
		if (null != toSort) {
			for (Ping ping : toSort) {
				// Without a location no distance is worked out, and the sort uses whatever
				// getDistanceFromLocation already returns.
				if (haveKnownLocation()) {
					ping.calculateDistanceFromCoordinates(_latitude, _longitude);
				}
				// The category name is lowercased first, so "Other" and "OTHER" are dropped too.
				if (!ping.getPingCategory().getName().toLowerCase().equals("other")) {
					sortedList.add(ping);
				}
			}
			// A null input list skips this and yields an empty list rather than null.
			Collections.sort(sortedList, _comparator);
		}
		
		return sortedList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.sonar_row, null);
			h = new Holder();
			h.image = (ImageView) convertView.findViewById(R.id.sonar_row_image);

			h.titleText = (TextView) convertView.findViewById(R.id.sonar_row_title);
			h.distanceText = (TextView) convertView.findViewById(R.id.sonar_row_distance_text);

			h.detailText = (TextView) convertView.findViewById(R.id.sonar_row_detail_text);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		Ping ping = _pings.get(position);
		// The adapter must be built with a SonarMapActivity, or this cast throws
		// ClassCastException when the first row is drawn.
		Device device = ((SonarMapActivity)_activity).getDevice();
		
		// A new controller and impression request are made on every bind, so a row that scrolls
		// off and back is reported again.
		AnalyticsRequestController arc = new AnalyticsRequestController(_activity, device.getToken());
		arc.initiateRequestForListImpression(String.valueOf(ping.getId()));
		
		Bitmap bitmap = _imageCache.getImage(ping.getUrlForImageRecursive());
		h.image.setImageBitmap(bitmap);
		h.titleText.setText(ping.getName());
		h.distanceText.setText(getDistanceString(ping.getDistanceFromLocation()));

		h.detailText.setText(ping.getDetails());
		return convertView;
	}

	private class Holder {
		ImageView image;
		TextView titleText;
		TextView distanceText;
		TextView detailText;
	}

	private String getDistanceString(double distance) {
		String result;
		if (!haveKnownLocation()) {
			result = _unknownDistanceText;
		} else {
			// Only the exact text "1.0" takes the singular form: 1.0 gives "1.0" plus the unit
			// text without its last character, while 2.5 gives "2.5" plus the full unit text.
			result = KHMath.getStringFromDouble(distance, 1);
			// Exactly one unit drops the trailing plural letter
			result = result.equals("1.0") ? result + _milesText.substring(0, _milesText.length() - 1) : result + _milesText;
		}
		return result;
	}
}
