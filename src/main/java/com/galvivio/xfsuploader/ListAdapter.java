/*
 * Binds a list of MyFile entries to file_dialog_row views, each showing a folder or file icon, the
 * name, and a checkbox whose state is written back to the entry's checked field. Row views are
 * recycled through a ViewHolder stored in the view's tag. The checkbox's own tag carries the
 * position it currently shows, so the one listener created per row view always writes to the right
 * entry.
 */
package com.galvivio.xfsuploader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<MyFile> data;
	private static LayoutInflater inflater=null;

	public ListAdapter(Activity a, ArrayList<MyFile> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		// This returns the position, not the MyFile; callers index their own list.
		return position;
	}
	@Override
	public long getItemId(int position){
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View vi = convertView;
		ViewHolder holder;
		
		
		
		if(convertView==null){  
	        vi = activity.getLayoutInflater().inflate(R.layout.file_dialog_row, null);
	        holder = new ViewHolder();

	        holder.rowView = vi;
	        holder.name = (CheckBox) vi.findViewById(R.id.cb);
	        
	        // The listener is created only when a row is inflated, so it reads the position from
	        // the tag rather than capturing it.
	        holder.name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,
	                    boolean isChecked) {
	                // Lets first get the position from the tag
	                int position = (Integer)buttonView.getTag();

	                // Set the value of checkbox to maintain its state.
	                data.get(position).checked = buttonView.isChecked();
	                Log.v("XFS2",buttonView.getTag().toString());	
	            }
	        });
	        vi.setTag(holder);
	        vi.setTag(R.id.cb, holder.name);
		} 
		else {
            holder = (ViewHolder) vi.getTag();
        }	
	
		// This must run before setChecked further down. setChecked fires the listener, which reads
		// this tag, so a recycled row would otherwise write into the entry it showed before.
		holder.name.setTag(position);
		
		
		TextView text=(TextView)vi.findViewById(R.id.fdrowtext);;
		ImageView image=(ImageView)vi.findViewById(R.id.fdrowimage);
		MyFile song = data.get(position);
		image.setImageResource((song.isFolder==true)?R.drawable.folder:R.drawable.file);
		Boolean isFolder = song.isFolder;
		Boolean c = song.checked;
		// Folders get a disabled checkbox, so the user can tick only files.
		if (isFolder) { holder.name.setEnabled(false); }
		else {  holder.name.setEnabled(true);  } 
		text.setText(song.filename);
		Typeface face = text.getTypeface();
		holder.name.setChecked(c);
		return vi;
	}
	
	public class ViewHolder {

		View rowView;
		CheckBox name;
		
	}	
}
