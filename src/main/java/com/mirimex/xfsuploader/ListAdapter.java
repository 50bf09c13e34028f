/*
 * Shows a list of MyFile entries as rows with a folder or file icon, the name and a checkbox, and
 * writes checkbox changes back into each entry's checked flag. Rows are recycled. A new row view
 * gets a ViewHolder and one listener, and each bind stores the row's position in the checkbox tag
 * so that listener updates the right entry.
 */
package com.mirimex.xfsuploader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import download.cryply.xfsuploader.R;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<MyFile> data;
	private static LayoutInflater inflater = null;

	public class ViewHolder {
		View v;
		CheckBox checkBox;
	}

	/**
	 * The list is kept by reference, so the caller's later edits show up once the adapter is told
	 * the data changed.
	 */
	public ListAdapter(Activity a, ArrayList<MyFile> list) {
		this.activity = a;
		this.data = list;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the MyFile.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder holder;
		if (convertView == null) {

			rowView = this.activity.getLayoutInflater().inflate(
					R.layout.file_dialog_row, null);

			// configure view holder
			holder = new ViewHolder();
			holder.v = rowView;
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.cb);
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							int getPosition = (Integer) buttonView.getTag();
							data.get(getPosition).checked = buttonView.isChecked();
							Log.v("XFS2", buttonView.getTag().toString());
						}
					});

			rowView.setTag(holder);
			rowView.setTag(R.id.cb, holder.checkBox);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		// The tag must be set before setChecked below. setChecked fires the listener, which reads
		// this tag, so a stale position would copy this row's state into another entry.
		holder.checkBox.setTag(position);

		TextView text = (TextView) rowView.findViewById(R.id.fdrowtext);
		ImageView image = (ImageView) rowView.findViewById(R.id.fdrowimage);
		MyFile file = data.get(position);
		if (file.isFolder)
			image.setImageResource(R.drawable.folder);
		else
			image.setImageResource(R.drawable.file);

		// Folders get a disabled checkbox, so only files can be ticked from the list.
		holder.checkBox.setEnabled(!file.isFolder);
		text.setText(file.filename);
		text.getTypeface();
		holder.checkBox.setChecked(file.checked);

		return rowView;
	}

}
