/*
 * Binds each MyScreenInfo in the list to the layout passed in as resource, reusing recycled views
 * when the grid supplies them.
 */
package com.telbetra.android.kittylock.animate.myscreen;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetra.android.kittylock.animate.R;

import java.util.ArrayList;

/**
 * Grid cell of a theme: its preview and name. The active theme's cell is highlighted.
 */
public class MyScreenAdapter extends ArrayAdapter<MyScreenInfo> {
	/**
	 * The layout id that getView inflates whenever no recycled view is available.
	 */
	private int resource;

	public MyScreenAdapter(Context context, int resource, ArrayList<MyScreenInfo> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			// The context must be an Activity, or this cast throws. Inflating with a null parent
			// discards the layout root's own layout params.
			rowView = ((Activity) getContext()).getLayoutInflater().inflate(resource, null);
		}
		MyScreenInfo info = getItem(position);
		((ImageView) rowView.findViewById(R.id.txtImage)).setImageDrawable(info.getImage());
		((TextView) rowView.findViewById(R.id.txtName)).setText(info.getAppName());
		// The background is set on every bind, including to 0 to clear it, because a recycled view
		// may still carry the highlight from the active theme at another position.
		rowView.setBackgroundResource(info.isActive() ? R.color.active_theme : 0);
		return rowView;
	}
}
