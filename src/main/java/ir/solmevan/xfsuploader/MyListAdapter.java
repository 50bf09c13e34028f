/*
 * Adapter that renders a list of MyFile entries as rows with a checkbox, an icon, the name and,
 * for files only, a creation date plus a human-readable size. getView inflates a new row or reuses
 * a recycled one, keeps a ViewHolder in the row's tag, and binds the entry at that position. The
 * checkbox listener writes the checked state back into the list passed to the constructor, so that
 * list must be the one being displayed.
 */
package ir.solmevan.xfsuploader;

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
	 
    private Activity activity;
    private static LayoutInflater inflater=null;
    private ArrayList<MyFile> data;
     
    public MyListAdapter(Activity a, ArrayList<MyFile> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return data.size();
    }
 
    /**
     * Returns the position itself rather than the MyFile stored at it.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Picks the largest unit whose value is strictly above 1, so exactly 1024 bytes gives k = 1.0
     * and no unit. Example: 1,572,864 bytes gives m = 1.5, then "1.5", then "1.5M".
     */
    public String getFileSize(long size){
    	String hrSize = "";
		    double k = size/1024.0;
		    double m = ((size/1024.0)/1024.0);
		    double g = (((size/1024.0)/1024.0)/1024.0);
		    String format = "";
		    if ( g > 1 ) {
		        hrSize  = Double.toString(g);
		       format = "G";
		    } else if ( m > 1 ) {
		        hrSize  = Double.toString(m);
		        format = "M";
		    } else if ( k > 1 ) {
		        hrSize  = Double.toString(k);
		        format = "K";
		    }
		    // Truncates rather than rounds to at most two decimals, so "1.23456" keeps "1.23".
		    hrSize = hrSize.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1");
		    hrSize = hrSize + format;
		    // values in the form 512.85M; sizes up to 1K give an empty string
    	return hrSize;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder viewHolder;
    	
    	// Only a freshly inflated row gets a holder and a listener; recycled rows reuse both
    	// through the view tag.
    	if (convertView == null) {
    		convertView = activity.getLayoutInflater().inflate(R.layout.item, null);
    		viewHolder = new ViewHolder();
    		viewHolder.v = convertView;
    		viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.cb);
    		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag holds the position set on the latest bind, so a recycled checkbox
					// updates the item now shown rather than the one it was created for.
					int position = (Integer)buttonView.getTag();
					data.get(position).checked = buttonView.isChecked();
					Log.v("XFS",buttonView.getTag().toString());
				}
			});
    		convertView.setTag(viewHolder);
            convertView.setTag(R.id.cb, viewHolder.checkBox);
        } else viewHolder = (ViewHolder)convertView.getTag();
    	
    	// This must come before setChecked below, because setChecked can fire the listener, and
    	// the listener reads this tag to find which item to update.
    	viewHolder.checkBox.setTag(position);
    	
        TextView filename = (TextView)convertView.findViewById(R.id.text); // Filename
        TextView tvFilesize = (TextView)convertView.findViewById(R.id.textsize); // date and file size
        ImageView thumb=(ImageView)convertView.findViewById(R.id.image); // thumbnail
        
        MyFile entry = data.get(position);
        
        Long filesize = entry.filesize;
        boolean folder = entry.isFolder;
        boolean checked = entry.checked;
        
        filename.setText(entry.filename);
        
        Typeface font = filename.getTypeface();
        
        viewHolder.checkBox.setChecked(checked);        
        
        // Folders get a bold name and an empty date and size line; files get a normal-weight name.
        if (folder)
        {        	
        	thumb.setImageResource(R.drawable.folder2);
        	font = Typeface.create("Arial", Typeface.BOLD);
        	tvFilesize.setText("");
        }else
        {
        	// The icon is chosen by the prefix of ftype: audio first, then video, otherwise a
        	// generic file icon.
        	if (entry.ftype != null && !entry.ftype.isEmpty() && entry.ftype.startsWith("audio"))
        		thumb.setImageResource(R.drawable.audio);
        	else
        		if (entry.ftype != null && !entry.ftype.isEmpty() && entry.ftype.startsWith("video"))
        			thumb.setImageResource(R.drawable.video);
        		else
        			thumb.setImageResource(R.drawable.file2);
        	font = Typeface.create("Arial", Typeface.NORMAL);
        	Date crd = null;
        	String strCrd = "";
        	// Parses the stored creation text as day.month.year with a 1–24 hour clock, then
        	// re-renders it with an abbreviated month name. If parsing throws, strCrd stays empty
        	// and only the size is shown.
        	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm", Locale.getDefault());
        	try {
				crd = sdf.parse(entry.created);
				java.text.DateFormat formatter = DateFormat.getMediumDateFormat(activity);
				formatter = java.text.DateFormat.getTimeInstance();
				formatter = java.text.DateFormat.getDateInstance();
				SimpleDateFormat convdf = new SimpleDateFormat("d MMM y HH:mm");
				strCrd = convdf.format(crd);
			} catch (Exception e) {
				
			}
        	tvFilesize.setText(strCrd + "     " + getFileSize(filesize));
        }         
        
        filename.setTypeface(font);
        
        return convertView;
    }
    
    public class ViewHolder {
        View v;
        CheckBox checkBox;
    }
}
