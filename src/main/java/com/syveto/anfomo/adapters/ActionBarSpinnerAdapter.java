/*
 * Wraps an ArrayAdapter built from a string-array resource so an action bar spinner can show those
 * items, passing every SpinnerAdapter call straight to it except the two view methods, which
 * restyle the text. The closed spinner prefixes the item with a title string and a space, so title
 * "T" and item "X" show as "T X", while drop-down rows keep the bare item text.
 */
package com.syveto.anfomo.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.syveto.anfomo.R;

public class ActionBarSpinnerAdapter implements SpinnerAdapter {	
	
	public ActionBarSpinnerAdapter(Activity activity, ActionBarForActivity values) {
		// Both views come from the simple_spinner_dropdown_item layout, whose root is a TextView,
		// which the casts in getView and getDropDownView rely on.
		_adapter = ArrayAdapter.createFromResource(activity, values.getArrayResourceValue(), android.R.layout.simple_spinner_dropdown_item);
		// The trailing space separates the title from the item text that getView appends.
		_title = activity.getResources().getString(values.getTitleResourceValue()) + " ";
		_colorWhite = activity.getResources().getColor(R.color.white);
		// setTextSize(float) reads the value as scaled pixels.
		_textSize = 18f;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		_adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		_adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return _adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return _adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return _adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return _adapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) _adapter.getView(position, convertView, parent);
		// ArrayAdapter rewrites the item text on every getView call, so the prefix does not pile
		// up on recycled views.
		tv.setText(_title + tv.getText());
		tv.setTextColor(_colorWhite);
		tv.setTextSize(_textSize);
		return tv;
	}

	@Override
	public int getItemViewType(int position) {
		return _adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return _adapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return _adapter.isEmpty();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) _adapter.getDropDownView(position, convertView, parent);
		tv.setTextColor(_colorWhite);
		// Same size as getView but written as a literal, so changing _textSize leaves drop-down
		// rows unchanged.
		tv.setTextSize(18f);
		return tv;
	}
	
	/**
	 * Each constant pairs the string-array of items with the title string used as the prefix.
	 */
	public enum ActionBarForActivity {
		WAVES(R.array.waves_menu_view_items, R.string.title_waves),
		SONAR(R.array.sonar_menu_view_items, R.string.title_sonar);
		
		private final int _arrayResource;
		private final int _titleResource;
		
		ActionBarForActivity(int resource, int title) {
			_arrayResource = resource;
			_titleResource = title;
		}
		
		public final int getArrayResourceValue() {
			return _arrayResource;
		}
		
		public final int getTitleResourceValue() {
			return _titleResource;
		}
	}
	
	private SpinnerAdapter _adapter;
	private String _title;
	private int _colorWhite;
	private float _textSize;
}
