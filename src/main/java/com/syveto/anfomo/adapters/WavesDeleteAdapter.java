/*
 * Base for lists that delete items through a contextual multi-choice action mode. Each check
 * change records position to checked in a map, sets the mode title to the selected count and
 * redraws, so subclasses can color selected rows through isThisPositionSelected. On the delete
 * action, the subclass first reports the selected items in deleteCalled, then those entries are
 * removed from the list returned by getContent, the mode is finished and the list redraws. Ending
 * the mode clears the selection.
 */
package com.syveto.anfomo.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.syveto.anfomo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lint is silenced because the selection map uses Integer keys in a HashMap.
 */
@SuppressLint("UseSparseArrays")
public abstract class WavesDeleteAdapter extends BaseAdapter implements AbsListView.MultiChoiceModeListener {
	protected Activity _activity;
	/**
	 * Unchecked positions stay in the map with false, so counts and lookups test the value and not
	 * just the key.
	 */
	private Map<Integer, Boolean> _currentSelection;
	private String _selectedString;
	
	protected int _selectedColor, _normalColor;

	protected WavesDeleteAdapter(Activity context) {
		_activity = context;
		// Starts with a space so getSelectedString can put the count in front, e.g. 3 selected
		// gives "3" plus this text.
		_selectedString = " " + context.getResources().getString(R.string.waves_selected);
		_currentSelection = new HashMap<Integer, Boolean>();
		Resources r = context.getResources();
		_normalColor = r.getColor(R.color.fomo_grey_0);
		_selectedColor = r.getColor(R.color.fomo_red);
	}

	public abstract void deleteCalled();

	private int getSelectedCount() {
		int count = 0;
		Iterator<Integer> iter = _currentSelection.keySet().iterator();
		while (iter.hasNext()) {
			int key = iter.next();
			Boolean isSelected = _currentSelection.get(key);
			if (isSelected != null && isSelected) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Collects the objects first and then calls removeAll, since removing by index one at a time
	 * would shift later positions; removeAll drops every element equal to a collected one.
	 */
	private <T> void removeSelectedEntries(List<T> content) {
		List<T> toRemove = new ArrayList<T>();
		Iterator<Integer> iter = _currentSelection.keySet().iterator();
		while (iter.hasNext()) {
			int key = iter.next();
			Boolean isSelected = _currentSelection.get(key);
			if (isSelected != null && isSelected) {
				toRemove.add(content.get(key));
			}
		}
		content.removeAll(toRemove);
	}
	
	public abstract List<?> getContent();
	
	protected boolean isThisPositionSelected(int position) {
		Boolean bool = _currentSelection.get(position);
		return bool != null && bool;
	}
	
	protected String getSelectedString() {
		return getSelectedCount() + _selectedString;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.modal_delete, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		int action = item.getItemId();
		if (action == R.id.modal_menu_delete) {
			// Order matters: deleteCalled reads the selection before the entries are removed, and
			// mode.finish() triggers onDestroyActionMode, which clears the selection.
			deleteCalled();
			removeSelectedEntries(getContent());
			mode.finish();
			notifyDataSetChanged();
			result = true;
		}
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		_currentSelection.clear();
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
			boolean checked) {
		// put replaces any earlier state for the position, so unchecking stores false.
		_currentSelection.put(position, checked);
		mode.setTitle(getSelectedString());
		notifyDataSetChanged();
	}

}
