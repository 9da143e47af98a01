/*
 * Lists a user's accounts of one kind, payment or not, and, when a list uses it as its
 * multi-choice listener, lets the user select rows and delete them. The constructor keeps only
 * accounts that are not deleted and whose type matches the payment flag, while the base class maps
 * type names to light icons. onItemCheckedStateChanged records position-to-checked entries,
 * retitles the action mode with the count and redraws so selected titles turn red; the delete item
 * removes the selected accounts from this adapter and hands them to the callback.
 */
package com.syveto.anfomo.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.SocialAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the ability to contextually delete entries - note, deleting entries only removes the data from the adapter.
 * In order to make the changes permanent, use this adapter in conjunction with the DeleteAccountCallback
 *
 */
@SuppressLint("UseSparseArrays")
public class SocialAccountAdapter extends SocialBaseAdapter implements AbsListView.MultiChoiceModeListener {
	
	public interface DeleteAccountCallback {
		public void handleDeleteAccounts(List<SocialAccount> accounts);
	}
	
	public SocialAccountAdapter(Activity activity, List<SocialAccount> accounts, boolean isPaymentType, DeleteAccountCallback callback) {
		super(activity, isPaymentType, accounts);
		_callback = callback;
		// Without a callback the on/off toggle image is hidden in every row.
		_hideToggle = _callback == null;
		
		// A new filtered list, so removing rows here leaves the caller's list unchanged; the
		// account objects themselves are shared.
		_accounts = new ArrayList<SocialAccount>();
		for (SocialAccount socialAccount : accounts) {
			if (!socialAccount.isDeleted() && socialAccount.getSocialAccountType().isPaymentType() == isPaymentType) {
				_accounts.add(socialAccount);
			}
		}
		
		// Leading space lets a count be prepended, so three selections give "3" followed by a
		// space and the resource text.
		_selectedString = " " + activity.getResources().getString(R.string.waves_selected);
		_currentSelection = new HashMap<Integer, Boolean>();
	}
	
	/**
	 * Flips the shared account object itself, redraws the list and returns the changed account.
	 */
	public SocialAccount toggleOnOrOffForPosition(int position) {
		SocialAccount sa = _accounts.get(position);
		sa.toggleOnOrOff();
		notifyDataSetChanged();
		return sa;
	}
	
	/**
	 * The icon mapping is registered before the add so getView finds an entry for a new type;
	 * neither add nor remove redraws the list.
	 */
	public void addSocialAccount(SocialAccount socialAccount) {
		addSocialAccountTypeMapping(socialAccount);
		_accounts.add(socialAccount);
	}
	
	public void removeSocialAccount(SocialAccount socialAccount) {
		_accounts.remove(socialAccount);
	}
	
	@Override
	public int getCount() {
		return _accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return _accounts.get(position);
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
			convertView = inflater.inflate(R.layout.add_account_row, null);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.add_account_row_text);
			holder.image = (ImageView) convertView.findViewById(R.id.add_account_row_image);
			holder.toggleImage = (ImageView) convertView.findViewById(R.id.add_account_row_toggle_image);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		SocialAccount socialAccount = _accounts.get(position);
		holder.title.setText(socialAccount.getName());
		
		// containsKey guards the unboxing; positions never checked stay unselected.
		if (_currentSelection.containsKey(position) && _currentSelection.get(position)) {
			holder.title.setTextColor(_activity.getResources().getColor(R.color.fomo_red));
		} else {
			holder.title.setTextColor(_activity.getResources().getColor(R.color.fomo_grey_0));
		}
		
		if (_hideToggle) {
			holder.toggleImage.setVisibility(View.GONE);
		} else {
			holder.toggleImage.setVisibility(View.VISIBLE);
			holder.toggleImage.setImageResource(socialAccount.isOn() ? R.drawable.toggle_on : R.drawable.toggle_off);
		}
		
		// Icon ids are keyed by the lowercased type name, as the base class stores them.
		holder.image.setImageResource(_imageResources.get(socialAccount.getSocialAccountType().getName().toLowerCase()));
		
		return convertView;
	}
	
	/**
	 * Unchecked rows stay in the map as false, so only true entries are counted.
	 */
	private String getSelectedString() {
		int count = 0;
		for (Integer key : _currentSelection.keySet()) {
			Boolean isSelected = _currentSelection.get(key);
			if (isSelected != null && isSelected) {
				++count;
			}
		}
		
		return count + _selectedString;
	}
	
	/**
	 * Keys are row positions from when they were checked, resolved against the current list.
	 */
	private List<SocialAccount> getSelectedAccounts() {
		List<SocialAccount> toRemove = new ArrayList<SocialAccount>();
		for (Integer key : _currentSelection.keySet()) {
			Boolean isSelected = _currentSelection.get(key);
			if (isSelected != null && isSelected) {
				toRemove.add(_accounts.get(key));
			}
		}
		
		return toRemove;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.modal_delete, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.modal_menu_delete) {
			// Selected accounts are collected before removal because the stored positions no
			// longer match rows once the list shrinks.
			List<SocialAccount> toRemove = getSelectedAccounts();
			_accounts.removeAll(toRemove);
			_currentSelection.clear();
			
			_callback.handleDeleteAccounts(toRemove);
			
			// Ending the mode also runs onDestroyActionMode, which clears the selection again.
			mode.finish();
			notifyDataSetChanged();
			handled = true;
		}
		
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		_currentSelection.clear();
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
			boolean checked) {
		
		// Unchecking stores false rather than removing the key, which getSelectedString and
		// getSelectedAccounts both allow for.
		_currentSelection.put(position, checked);
		mode.setTitle(getSelectedString());
		notifyDataSetChanged();
	}
	
	private class Holder {
		ImageView image;
		TextView title;
		ImageView toggleImage;
	}
	
	private boolean _hideToggle;
	private DeleteAccountCallback _callback;
	private List<SocialAccount> _accounts;
	private String _selectedString;
	private Map<Integer, Boolean> _currentSelection;
}
