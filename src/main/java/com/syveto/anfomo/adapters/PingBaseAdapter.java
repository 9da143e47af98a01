/*
 * Base for adapters that list Ping objects: it answers count, item and id from the list reference
 * it is given, holds an image cache built with this adapter, and leaves getView to subclasses. Two
 * helpers turn a ping's category color or type name into a drawable id, each checking its memo map
 * first, then building a drawable name and asking Resources.getIdentifier, caching only ids it
 * finds, and falling back to a fixed drawable when no such resource exists.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.BaseAdapter;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.PingCategory;
import com.syveto.anfomo.model.PingType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.knuckleheads.khtoolbox.utility.KHLimitedBitmapCache;

public abstract class PingBaseAdapter extends BaseAdapter {

	public PingBaseAdapter(Activity activity, List<Ping> pings) {
		_activity = activity;
		_pings = pings;
		_pingCategoryMap = new HashMap<String, Integer>();
		_pingTypeMap = new HashMap<String, Integer>();		
		_imageCache = new KHLimitedBitmapCache(activity, this);
	}

	@Override
	public int getCount() {
		return _pings.size();
	}

	@Override
	public Object getItem(int position) {
		return _pings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Default behavior for pings is to return the correct image based upon the Ping Category
	 */
	protected int getPingResourceForPingCategory(PingCategory category) {
		
		int resource = 0;
		String color = category.getColor();
		if (_pingCategoryMap.containsKey(color)) {
			try {
				resource = _pingCategoryMap.get(color);
			} catch (Exception ex) {}
		}
		
		// Zero is getIdentifier's not-found value and also this method's "not yet resolved"
		// marker.
		if (resource == 0) {
			Resources res = _activity.getResources();
			String pkg = _activity.getPackageName();
			// Example: color "Dark Blue" becomes "drawable/sonar_ping_category_darkblue" after
			// spaces are removed and case is lowered.
			String uri = "drawable/sonar_ping_category_" + color.replace(" ", "").toLowerCase();
			resource = res.getIdentifier(uri, null, pkg);
			// Misses are not stored, so an unknown color repeats the getIdentifier lookup on every
			// call.
			if (resource != 0) {
				_pingCategoryMap.put(color, resource);
			}
		}
		
		if (resource == 0) {
			resource = R.drawable.sonar_ping_category_green;
		}
		
		return resource;
	}
	
	/**
	 * Default behavior for pings is to return the callout icon named after the first word of the Ping Type,
	 * falling back to the connection icon when none is found.
	 */
	protected int getPingResourceForPingType(PingType type) {
		
		int resource = 0;
		// Example: "Live Music Event" becomes "live", so the lookup is
		// "drawable/waves_callout_live_icon"; types sharing a first word share an icon.
		String category = type.getName().toLowerCase().trim();
		if (category.contains(" ")) {
			category = category.substring(0, category.indexOf(" "));
		}
		
		if (_pingTypeMap.containsKey(category)) {
			try {
				resource = _pingTypeMap.get(category);
			} catch (Exception e) {}
		}
		
		if (resource == 0) {
			Resources res = _activity.getResources();
			String pkg = _activity.getPackageName();
			String uri = "drawable/waves_callout_" + category + "_icon";
			resource = res.getIdentifier(uri, null, pkg);
			if (resource != 0) {
				_pingTypeMap.put(category, resource);
			}
		}
		
		// Fallback for any first word with no matching drawable.
		if (resource == 0) {
			resource = R.drawable.waves_callout_connection_icon;
		}
		
		return resource;
	}
	
	protected Activity _activity;
	protected List<Ping> _pings;
	protected KHLimitedBitmapCache _imageCache;
	protected Map<String, Integer> _pingCategoryMap;
	protected Map<String, Integer> _pingTypeMap;
}
