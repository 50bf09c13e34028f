/*
 * Binds QueueItem entries to rows of the item2 layout, showing path, folder name, size, upload
 * progress and speed. File size is read from disk with File.length on each bind, so a missing file
 * reads as 0 and its bar resets to zero. Each recycled checkbox carries its current position as a
 * tag, so toggles are routed back into the shared queue list.
 */
package com.galvivio.xfsuploader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class QueueListAdapter extends BaseAdapter {
private ArrayList<QueueItem> data;
private Activity activity;
private String TAG = "XFS";
private static LayoutInflater inflater = null;
	public QueueListAdapter(Activity a, ArrayList<QueueItem> d) {
		  activity = a;
		  data = d;
		  inflater = (LayoutInflater) activity
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }

	public int getCount() {
		return this.data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Unlike getSpeed, sizes of 1024 bytes or less come back as the plain byte count with no
	 * suffix, so 800 gives 800. Larger sizes scale to K, M or G and keep up to two decimals,
	 * unrounded.
	 */
	public String getFileSize(long tsize) {
		String ssize = "";
		String sfx = "";
		double size = (double) tsize;
		if (size > (1024*1024*1024)) {
			Double size2 = (size/1024)/1024/1024;
			sfx = "G";
			ssize = size2.toString();
		} else if (size > (1024*1024)) {
			Double size2 = (size/1024)/1024;
			sfx = "M";
			ssize = size2.toString();
		} else if (size > 1024) {
			Double size2 = size/1024;
			sfx = "K";
			ssize = size2.toString();
		} else return Long.valueOf(tsize).toString();
		ssize = ssize.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1") + sfx; 
		
		return ssize;
	}
	
	/**
	 * Takes a byte rate: 1,572,864 gives 1.5M, to which getView appends /s. At or below 1024 no
	 * branch runs and the result is empty.
	 */
	public String getSpeed(double size) {
		String ssize = "";
		String sfx = "";
		if (size > (1024*1024*1024)) {
			Double size2 = (size/1024)/1024/1024;
			sfx = "G";
			ssize = size2.toString();
		} else if (size > (1024*1024)) {
			Double size2 = (size/1024)/1024;
			sfx = "M";
			ssize = size2.toString();
		} else if (size > 1024) {
			Double size2 = size/1024;
			sfx = "K";
			ssize = size2.toString();
		}
		
		ssize = ssize.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1") + sfx; 
		
		return ssize;
	}

	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		 
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item2, null);
			holder = new ViewHolder();
			holder.v = convertView;
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				 @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					 int getPosition = (Integer) buttonView.getTag();
					 data.get(getPosition).checked=buttonView.isChecked();
					 Log.v(TAG, buttonView.getTag().toString());
				    }
				  }); 
				  convertView.setTag( holder );
	              convertView.setTag(R.id.cb, holder.checkBox);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set before setChecked below, which may fire the listener that reads this tag to find the
		// queue item.
		holder.checkBox.setTag(position); 
		
		TextView text = (TextView) convertView.findViewById(R.id.text);
		TextView folder = (TextView) convertView.findViewById(R.id.text2);
		ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.pb1);
		TextView txt_size = (TextView) convertView.findViewById(R.id.textsize);
		TextView txt_speed = (TextView) convertView.findViewById(R.id.textspeed);
		QueueItem item = data.get(position);
		Boolean cb = item.checked; 
		
		File file = new File(item.filepath);
		Long filesize = file.length();
		
		if (filesize>0 && item.uploaded>0) {
			// filesize/100 is integer division, so 2,000,000 bytes with 500,000 uploaded gives
			// 500,000/20,000 = 25 percent.
			int percent_ok = (int) ((float)item.uploaded/(filesize/100));
			pb.setProgress(percent_ok);
		} else pb.setProgress(0);
		
		// Speed is shown only once a positive rate is recorded; otherwise the field is cleared of
		// text left by a recycled row.
		if (item.speed>0) {
			txt_speed.setText(getSpeed(item.speed)+"/s");
		} else txt_speed.setText("");

		text.setText(item.filepath);
		folder.setText(item.folder_name);
		folder.layout(-100, 0, 0, 0);
		
		text.getTypeface();
		
		holder.checkBox.setChecked(cb);
		txt_size.setText(getFileSize(filesize));

		
		
		return convertView;
	}

	public class ViewHolder {
		CheckBox checkBox;
		View v;
	}

}
