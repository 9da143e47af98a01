/*
 * Holds state shared by the account adapters: the activity, a list of account types of one kind
 * and a map from lowercased type name to drawable id. One constructor takes types directly and
 * uses dark icons; the other collects the distinct types of the given accounts and uses light
 * icons. Both fill the list and map through populateImageResourceMapAndTypeList, while
 * addSocialAccountTypeMapping extends them later without the payment or deleted checks.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.BaseAdapter;

import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.SocialAccountType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SocialBaseAdapter extends BaseAdapter {

	protected SocialBaseAdapter(Activity activity, List<SocialAccountType> socialAccountTypes, boolean isPaymentType) {
		_activity = activity;
		_socialAccountTypes = new ArrayList<SocialAccountType>();
		_imageResources = new HashMap<String, Integer>();
		_isPayment = isPaymentType;
		populateImageResourceMapAndTypeList(socialAccountTypes, DARK);
	}

	protected SocialBaseAdapter(Activity activity, boolean isPaymentType, List<SocialAccount> accounts) {
		_activity = activity;
		_socialAccountTypes = new ArrayList<SocialAccountType>();
		_imageResources = new HashMap<String, Integer>();
		_isPayment = isPaymentType;
		
		List<SocialAccountType> types = new ArrayList<SocialAccountType>();
		for (SocialAccount socialAccount : accounts) {
			SocialAccountType type = socialAccount.getSocialAccountType();
			// contains relies on SocialAccountType equality, so each type is passed on once
			// however many accounts share it.
			if (!types.contains(type)) {
				types.add(type);
			}
		}
		
		populateImageResourceMapAndTypeList(types, LIGHT);
	}
	
	/**
	 * Populates the imageResources and socialAccountTypes from the given types, using the given icon color prefix.
	 * 
	 * @param socialAccountTypes
	 */
	private void populateImageResourceMapAndTypeList(List<SocialAccountType> socialAccountTypes, String color) {
		Resources res = _activity.getResources();
		String pkg = _activity.getPackageName();
		for (SocialAccountType sat : socialAccountTypes) {
			
			// Types of the other kind get neither an icon entry nor a list slot.
			if (_isPayment == sat.isPaymentType()) {
				String name = sat.getName();
				// Example: prefix "light_" and name "My Bank" give
				// "drawable/socialicon_light_mybank", while the map key stays "my bank".
				String uri = "drawable/socialicon_" + color + name.replace(" ", "").toLowerCase();
				// Deleted types still get an icon entry, though only non-deleted ones join the
				// list.
				_imageResources.put(name.toLowerCase(), res.getIdentifier(uri, null, pkg));
				
				if (!_socialAccountTypes.contains(sat)) {
					if (!sat.isDeleted()) {
						_socialAccountTypes.add(sat);
					}
				}
			}
		}
	}
	
	protected void addSocialAccountTypeMapping(SocialAccount socialAccount) {
		SocialAccountType sat = socialAccount.getSocialAccountType();
		Resources res = _activity.getResources();
		String pkg = _activity.getPackageName();
		String name = sat.getName();
		String uri = "drawable/socialicon_" + LIGHT + name.replace(" ", "").toLowerCase();
		_imageResources.put(name.toLowerCase(), res.getIdentifier(uri, null, pkg));
		
		if (!_socialAccountTypes.contains(sat)) {
			_socialAccountTypes.add(sat);
		}
	}
	
	protected Activity _activity;
	protected List<SocialAccountType> _socialAccountTypes;
	protected Map<String, Integer> _imageResources;
	private boolean _isPayment;
	
	/**
	 * Prefixes inserted into drawable names to pick the dark or light icon set.
	 */
	private static final String DARK = "dark_";
	private static final String LIGHT = "light_";
}
