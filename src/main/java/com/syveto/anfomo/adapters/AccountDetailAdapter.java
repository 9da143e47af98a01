/*
 * Shows a fixed menu of account actions, one row per constant of the nested enum, and lets each
 * constant open the screen for its action. getView inflates a row with one TextView, keeps it in a
 * Holder set as the row's tag so recycled rows skip findViewById, and fills it from the constant's
 * string resource. A caller can take a constant from getItem and call its startActivity with the
 * current Device, which is passed on as JSON under a shared extra key.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syveto.anfomo.AddAccountActivity;
import com.syveto.anfomo.FomoActivity;
import com.syveto.anfomo.R;
import com.syveto.anfomo.SignUpOneActivity;
import com.syveto.anfomo.SignUpThreeActivity;
import com.syveto.anfomo.SignUpTwoActivity;
import com.syveto.anfomo.UpdateImageActivity;
import com.syveto.anfomo.model.Device;

public class AccountDetailAdapter extends BaseAdapter {
	
	public AccountDetailAdapter(Activity activity) {
		_activity = activity;
	}

	@Override
	public int getCount() {
		return AccountDetailData.values().length;
	}

	@Override
	public Object getItem(int position) {
		return AccountDetailData.values()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A null convertView means there is no row to recycle; a recycled row already carries the
		// Holder set as its tag below.
		if (convertView == null) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.account_detail_row, null);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.account_detail_row_title);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Position indexes the enum in declaration order, the same lookup getItem uses, so
		// reordering the constants reorders the rows.
		AccountDetailData detail = AccountDetailData.values()[position];
		holder.title.setText(detail.getTitleResource());
		
		return convertView;
	}
	
	private class Holder {
		TextView title;
	}
	
	/**
	 * Declaration order is the row order. Each constant overrides startActivity; four of them
	 * start for a result so the calling activity gets the outcome back.
	 */
	public enum AccountDetailData {
		UPDATE_PROFILE(R.string.account_detail_update_profile) {
			@Override
			public void startActivity(Activity activity, final Device device) {
				Intent intent = new Intent(activity, SignUpOneActivity.class);
				intent.putExtra(FomoActivity.SignUpFrom.getFlag(), FomoActivity.SignUpFrom.UPDATE.getValue());
				intent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
				// UPDATE_PROFILE, UPDATE_EMAIL_PASSWORD and UPDATE_LOCATION share UPDATE_USER_DATA_REQUEST_CODE, so a result
				// handler cannot tell them apart by code. UPDATE_ICON uses UPDATE_USER_PHOTO_CODE.
				activity.startActivityForResult(intent, FomoActivity.UPDATE_USER_DATA_REQUEST_CODE);
			}
		},
		UPDATE_EMAIL_PASSWORD(R.string.account_detail_update_email_and_password) {
			@Override
			public void startActivity(Activity activity, final Device device) {
				Intent intent = new Intent(activity, SignUpThreeActivity.class);
				intent.putExtra(FomoActivity.SignUpFrom.getFlag(), FomoActivity.SignUpFrom.UPDATE.getValue());
				intent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
				activity.startActivityForResult(intent, FomoActivity.UPDATE_USER_DATA_REQUEST_CODE);
			}
		},
		UPDATE_ICON(R.string.account_detail_update_icon) {
			@Override
			public void startActivity(Activity activity, Device device) {
				Intent intent = new Intent(activity, UpdateImageActivity.class);
				intent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
				activity.startActivityForResult(intent, FomoActivity.UPDATE_USER_PHOTO_CODE);
			}
		},
		UPDATE_LOCATION(R.string.title_update_location) {
			@Override
			public void startActivity(Activity activity, Device device) {
				Intent intent = new Intent(activity, SignUpTwoActivity.class);
				intent.putExtra(FomoActivity.SignUpFrom.getFlag(), FomoActivity.SignUpFrom.UPDATE.getValue());
				intent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
				activity.startActivityForResult(intent, FomoActivity.UPDATE_USER_DATA_REQUEST_CODE);
			}
		},
		SOCIAL_ACCOUNTS(R.string.account_detail_social_accounts) {
			@Override
			public void startActivity(Activity activity, Device device) {
				Intent intent = new Intent(activity, AddAccountActivity.class);
				intent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
				// Uses plain startActivity, so no result or request code comes back to the caller
				// for this entry.
				activity.startActivity(intent);
			}
		},
		/**
		 * startActivity is empty here, so calling it on LOG_OUT opens nothing.
		 */
		LOG_OUT(R.string.account_detail_log_out) {
			@Override
			public void startActivity(Activity activity, Device device) {
			}
		};
		
		/**
		 * String resource id shown as the row title by getView.
		 */
		private final int _titleResource;
		
		AccountDetailData(int titleResource) {
			_titleResource = titleResource;
		}
		
		public int getTitleResource() {
			return _titleResource;
		}
		
		public abstract void startActivity(Activity activity, Device device);
	}
	
	/**
	 * Only used to get the LayoutInflater for new rows.
	 */
	private Activity _activity;
}
