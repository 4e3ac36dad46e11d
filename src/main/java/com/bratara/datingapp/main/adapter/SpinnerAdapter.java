/*
 * Wraps ArrayAdapter so that both the closed spinner and its drop-down rows pass through
 * applyTextSize after the base class inflates or recycles them.
 */
package com.bratara.datingapp.main.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner rows from a String array. A text size set with setTextSize applies to the shown item and
 * the drop-down rows; 0 keeps the layout's size.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	private float textSize = 0;

	public SpinnerAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);
	}

	public void setTextSize(float size) {
		textSize = size;
		// Makes the spinner fetch its views again, so the new size reaches rows already on screen.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return applyTextSize(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return applyTextSize(super.getDropDownView(position, convertView, parent));
	}

	private View applyTextSize(View view) {
		// Sizes are in sp; a non-positive size, or a row whose root isn't a TextView, comes back
		// unchanged.
		if (textSize > 0 && view instanceof TextView)
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return view;
	}
}
