/*
 * Binds a list of MyFile entries to rows of the item layout. getView reuses recycled rows through
 * a ViewHolder, picks a folder, audio, video or plain file icon, and for non-folders shows a
 * reformatted creation date plus a size from getFileSize. Each row's checkbox carries its current
 * position as a tag, so toggling it writes the state back into the caller's list.
 */
package com.galvivio.xfsuploader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyListAdapter extends BaseAdapter {

	private static LayoutInflater inflater = null;

	private ArrayList<MyFile> data;
	private Activity activity;

	public MyListAdapter(Activity a, ArrayList<MyFile> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return this.data.size();
	}

	/**
	 * Returns the position itself as a boxed Integer, not the MyFile at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Divides by 1024 per level for G, M or K, choosing the largest threshold the size exceeds:
	 * 1536 gives 1.5K, and 5,000,000 gives 4.768... then 4.76M. At 1024 bytes or fewer no branch
	 * runs and the result is empty.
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
		} 
		// Keeps the digits before the dot and at most two after it, cutting rather than rounding.
		ssize = ssize.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1") + sfx; 
		
		return ssize;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item, null);
			holder = new ViewHolder();
			holder.v = convertView;
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				 @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					 int getPosition = (Integer) buttonView.getTag();
					 data.get(getPosition).checked=buttonView.isChecked();
					 Log.v("XFS", ((Integer) buttonView.getTag()).toString());
				    }
				  }); 
				  convertView.setTag( holder );
	              convertView.setTag(R.id.cb, holder.checkBox);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Must come before setChecked below, because setChecked can fire the listener, which reads
		// this tag; a stale tag would copy the new item's state into the item this row showed
		// before.
		holder.checkBox.setTag(position); 
		TextView text = (TextView) convertView.findViewById(R.id.text);
		TextView txt_size = (TextView) convertView.findViewById(R.id.textsize);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);

		MyFile item = data.get(position); 
		
		Long filesize  = item.filesize;
		boolean isfolder = item.isFolder;
		boolean cb = item.checked;

		text.setText(item.filename);
		Typeface t = text.getTypeface();
		holder.checkBox.setChecked(cb);
		if(isfolder) { 
			image.setImageResource(R.drawable.folder2);
			// Folders get a bold face and no size or date text; the chosen typeface is applied
			// once after both branches.
			t=Typeface.create("Arial", Typeface.BOLD); 
			txt_size.setText("");
		} else {
			
		  if (item.ftype != null && !item.ftype.isEmpty() && item.ftype.startsWith("audio")) {
			  image.setImageResource(R.drawable.audio);
		  }
		  else if (item.ftype != null && !item.ftype.isEmpty() && item.ftype.startsWith("video")) {
			  image.setImageResource(R.drawable.video);
		  }
		  else
			  image.setImageResource(R.drawable.file2);
		  t=Typeface.create("Arial", Typeface.NORMAL);
		  
		  String dateStr = "";
		  // Parses item.created with this pattern and re-prints it as d MMM y HH:mm; if parsing
		  // throws for any reason, dateStr stays empty and only the size follows.
		  SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy kk:mm",Locale.getDefault());
		  try {
			Date mDate = format.parse(item.created);
			java.text.DateFormat df = DateFormat.getMediumDateFormat(activity);
			java.text.DateFormat timeDF = java.text.DateFormat.getTimeInstance();
			java.text.DateFormat dateDF = java.text.DateFormat.getDateInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM y HH:mm");
			dateStr = dateFormat.format(mDate);
		  } catch (Exception e) {	}

		  txt_size.setText(dateStr+"     "+getFileSize(filesize));
		  
		}
		text.setTypeface(t);
		
		
		return convertView;
	}

	public class ViewHolder {
		CheckBox checkBox;
		View v;
	}

}
