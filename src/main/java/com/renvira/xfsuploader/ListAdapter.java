/*
 * Feeds a list of MyFile entries into a list view, one row each with an icon, the name and a
 * checkbox. Ticking a checkbox writes the state back into that entry's checked field, so callers
 * read the selection from their own list. Folders show a disabled checkbox.
 */
package com.renvira.xfsuploader;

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

import download.cryply.xfsuploader.R;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {
     
    private Activity activity;
     
    private ArrayList<MyFile> data;      
    private static LayoutInflater inflater=null;
     
    /**
     * fl is kept by reference, so checkbox changes land in the caller's list.
     */
    public ListAdapter(Activity a, ArrayList<MyFile> fl) {
        activity = a;
        data=fl;        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return data.size();
    }
 
    /**
     * Returns the position, not the MyFile; callers index into their own list.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.file_dialog_row, null);
            
            holder=new ViewHolder();
            holder.view=convertView;
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.cb);
            // Installed once per inflated row; because rows are recycled, the listener finds its
            // entry through the checkbox tag instead of a captured position.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int getPosition = (Integer) buttonView.getTag();
                    data.get(getPosition).checked = buttonView.isChecked();
                    Log.v("XFS2",buttonView.getTag().toString());
                }
            }); 
            convertView.setTag(holder);
            convertView.setTag(R.id.cb, holder.checkBox);
            
        } else holder=(ViewHolder) convertView.getTag();
        
        // The tag must be updated before setChecked below, since setChecked can fire the listener,
        // which would otherwise write into the entry of the row's previous position.
        holder.checkBox.setTag(position);
        TextView text=(TextView)convertView.findViewById(R.id.fdrowtext);;
        
        ImageView image=(ImageView)convertView.findViewById(R.id.fdrowimage);;
         MyFile file = data.get(position);
        
        holder.checkBox.setEnabled(!file.isFolder);
        
        image.setImageResource(file.isFolder ? R.drawable.folder : R.drawable.file );
        
        text.setText(file.filename);
        Typeface boldTypeface = text.getTypeface();
        // Restores the stored state; a listener call triggered here writes the same value back.
        holder.checkBox.setChecked(file.checked);
         return convertView;
    }    
    public class ViewHolder {
            View view;
            CheckBox checkBox;
        }  
}
