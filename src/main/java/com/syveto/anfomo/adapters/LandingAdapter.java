/*
 * Builds the home screen's icon rows, one per HomeIcon constant, each with a title, an image and a
 * click handler that opens the activity for that icon. A tap sends the current Device as JSON to
 * the target activity, and when the device model is not empty some targets are swapped through a
 * routing map. setDevice must be called with a non-null Device before any icon is tapped, because
 * the constructor leaves _device null and onClick dereferences it.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syveto.anfomo.AccountDetailActivity;
import com.syveto.anfomo.AccountNotLoggedActivity;
import com.syveto.anfomo.R;
import com.syveto.anfomo.SonarMapActivity;
import com.syveto.anfomo.WavesActivity;
import com.syveto.anfomo.model.Device;

import java.util.HashMap;
import java.util.Map;

public class LandingAdapter extends BaseAdapter {
	
	public LandingAdapter(Activity activity) {
		_activity = activity;
		_device = null;
		
		// Maps an icon's default activity to the one used when the device model is not empty; only
		// ACCOUNT has an entry.
		_hasDeviceRoutingMap = new HashMap<Class<? extends Activity>, Class<? extends Activity>>();
		_hasDeviceRoutingMap.put(HomeIcon.ACCOUNT.getClassForIcon(), AccountDetailActivity.class);
	}
	
	public void setDevice(Device device) {
		_device = device;
	}

	@Override
	public int getCount() {
		return HomeIcon.values().length;
	}

	@Override
	public Object getItem(int position) {
		return HomeIcon.values()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No convertView reuse: every call inflates a new row and builds a new listener.
		LayoutInflater inflater = _activity.getLayoutInflater();
		HomeIcon myIcon = (HomeIcon) getItem(position);
		View v = inflater.inflate(R.layout.landing_adapter_icon, null);
		v.setTag(myIcon);
		
		Holder h = new Holder();
		h.title = (TextView) v.findViewById(R.id.landing_adapter_icon_title);
		h.image = (ImageView) v.findViewById(R.id.landing_adapter_icon_image);
		h.layout = (RelativeLayout) v.findViewById(R.id.landing_adapter_icon_layout);
		
		h.title.setText(myIcon.getResourceIdForDisplayName());
		h.image.setImageResource(myIcon.getResourceIdForIcon());
		
		h.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeIcon icon = (HomeIcon) v.getTag();
				Class<?> clazz = icon.getClassForIcon();
			
				Intent intent;
				// Example: tapping ACCOUNT with a non-empty model finds AccountNotLoggedActivity
				// in the map and opens AccountDetailActivity; with an empty model, or for SONAR or
				// WAVES, the icon's own class is opened.
				if (!_device.isModelEmpty() && _hasDeviceRoutingMap.containsKey(clazz)) {
					clazz = _hasDeviceRoutingMap.get(clazz);
					intent = new Intent(_activity, clazz);
				} else {
					intent = new Intent(_activity, clazz);
				}
				
				// The device travels under the same extra key whichever activity is chosen.
				intent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
				_activity.startActivity(intent);
			}
		});
		
		return v;
	}
	
	private class Holder {
		public ImageView image;
		public TextView title;
		public RelativeLayout layout;
	}

	/**
	 * Declaration order sets the row positions used by getItem.
	 */
	private enum HomeIcon {
		SONAR(R.string.title_sonar, R.drawable.icon_sonar, SonarMapActivity.class),
		WAVES(R.string.title_waves, R.drawable.icon_waves, WavesActivity.class),
		ACCOUNT(R.string.title_account, R.drawable.icon_account, AccountNotLoggedActivity.class);
		
		private int _drawable;
		private Class<? extends Activity> _class;
		private int _displayName;
		
		HomeIcon(int displayName, int drawable, Class<? extends Activity> clazz) {
			_drawable = drawable;
			_class = clazz;
			_displayName = displayName;
		}
		
		public int getResourceIdForDisplayName() {
			return _displayName;
		}
		
		public int getResourceIdForIcon() {
			return _drawable;
		}
		
		public Class<? extends Activity> getClassForIcon() {
			return _class;
		}
	}
	
	private Activity _activity;
	private Device _device;
	private Map<Class<? extends Activity>, Class<? extends Activity>> _hasDeviceRoutingMap;
}
