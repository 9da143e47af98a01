/*
 * Lists the account types of one kind for the user to pick from, each row showing the type's icon
 * and name. The base constructor keeps only non-deleted types whose payment flag matches and maps
 * each lowercased name to a dark-variant icon; getView reads both base fields and reuses rows
 * through a Holder tag. getSocialAccountTypeForName searches the same filtered list.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.SocialAccountType;

import java.util.List;

public class SocialAccountTypeAdapter extends SocialBaseAdapter {

	public SocialAccountTypeAdapter(Activity activity, List<SocialAccountType> socialAccountTypes, boolean isPaymentType) {
		super(activity, socialAccountTypes, isPaymentType);
	}

	/**
	 * Linear search ignoring case; returns the first matching type, or null when none matches or
	 * the type was filtered out.
	 */
	public SocialAccountType getSocialAccountTypeForName(String name) {
		SocialAccountType socialAccountType = null;
		name = name.toLowerCase();
		for (SocialAccountType type : _socialAccountTypes) {
			if (type.getName().equalsIgnoreCase(name)) {
				socialAccountType = type;
				break;
			}
		}
		
		return socialAccountType;
	}
	
	@Override
	public int getCount() {
		return _socialAccountTypes.size();
	}

	@Override
	public Object getItem(int position) {
		return _socialAccountTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.social_account_type_row, null);
			holder = new Holder();
			holder.image = (ImageView) convertView.findViewById(R.id.social_account_type_image);
			holder.text = (TextView) convertView.findViewById(R.id.social_account_type_text);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		SocialAccountType sat = _socialAccountTypes.get(position);
		String name = sat.getName();
		// The map key is the lowercased name, matching how the base class stores it.
		holder.image.setImageResource(_imageResources.get(name.toLowerCase()));
		holder.text.setText(name);
		
		return convertView;
	}
	
	private class Holder {
		public ImageView image;
		public TextView text;
	}
}
