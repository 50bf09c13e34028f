/*
 * Adapter that shows queued uploads as rows with a checkbox, the path, the folder name, a progress
 * bar, the size and the speed. getView reuses rows through a ViewHolder tag and binds the
 * QueueItem at each position. The file size is read from disk on every bind, and progress is the
 * item's uploaded count measured against that size. The checkbox listener writes the checked state
 * back into the shared list.
 */
package ir.solmevan.xfsuploader;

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
	
	private String TAG = "XFS";
	 
    private Activity activity;
    private static LayoutInflater inflater=null;
    private ArrayList<QueueItem> data;
     
    public QueueListAdapter(Activity a, ArrayList<QueueItem> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public int getCount() {
        return data.size();
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Uses the same unit thresholds, but sizes up to 1024 bytes come back as a plain count: 1024
     * gives "1024", and 1536 gives k = 1.5 and then "1.5K".
     */
    public String getFileSize(long size){
    	String hrSize = "";
		    double k = size/1024.0;
		    double m = ((size/1024.0)/1024.0);
		    double g = (((size/1024.0)/1024.0)/1024.0);
		    String format;
		    if ( g > 1 ) {
		        hrSize  = Double.toString(g);
		       format = "G";
		    } else if ( m > 1 ) {
		        hrSize  = Double.toString(m);
		        format = "M";
		    } else if ( k > 1 ) {
		        hrSize  = Double.toString(k);
		        format = "K";
		    } else {
		        // plain byte count
		        return Long.valueOf(size).toString();
		    }
		    hrSize = hrSize.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1");
		    hrSize = hrSize + format;
		    // values in the form 512.85M
    	return hrSize;
    }
    
    //returns kb, mb, gb
    public String getSpeed(double speed){
    	// Applies the same thresholds to a bytes-per-second value. At or below 1024 it returns an
    	// empty string, so the caller shows only "/s".
    	String hrSpeed = "";
		    double k = speed/1024.0;
		    double m = ((speed/1024.0)/1024.0);
		    double g = (((speed/1024.0)/1024.0)/1024.0);		    
		    String format = "";
		    
		    if ( g > 1 ) {
		        hrSpeed  = Double.toString(g);
		       format = "G";
		    } else if ( m > 1 ) {
		        hrSpeed  = Double.toString(m);
		        format = "M";
		    } else if ( k > 1 ) {
		        hrSpeed  = Double.toString(k);
		        format = "K";
		    }
		    hrSpeed = hrSpeed.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1");
		    hrSpeed = hrSpeed + format;
		    // values in the form 512.85M
    	return hrSpeed;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder viewHolder;
    	
    	if (convertView == null) {
    		convertView = activity.getLayoutInflater().inflate(R.layout.item2, null);
    		viewHolder = new ViewHolder();
    		viewHolder.v = convertView;
    		viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.cb);
    		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag holds the row's current position, so a recycled checkbox updates the
					// item that is now displayed.
					int position = (Integer)buttonView.getTag();
					data.get(position).checked = buttonView.isChecked();
					Log.v(TAG,buttonView.getTag().toString());
				}
			});
    		convertView.setTag(viewHolder);
            convertView.setTag(R.id.cb, viewHolder.checkBox);
        } else viewHolder = (ViewHolder)convertView.getTag();
    	
    	// This must precede setChecked, because the listener fired by setChecked looks up the
    	// current position in this tag.
    	viewHolder.checkBox.setTag(position);
    	
        TextView filename = (TextView)convertView.findViewById(R.id.text); // Filename
        TextView foldername = (TextView)convertView.findViewById(R.id.text2); // foldername
        ProgressBar prog = (ProgressBar)convertView.findViewById(R.id.pb1);
        TextView tvFilesize = (TextView)convertView.findViewById(R.id.textsize); // file size
        TextView tvSpeed = (TextView)convertView.findViewById(R.id.textspeed);
        
        QueueItem entry = data.get(position);
        
        boolean checked = entry.checked;        
        // The size comes from the file on disk, so a missing file reads as length 0 and shows "0"
        // with an empty progress bar.
        File f = new File(entry.filepath);
        Long filesize = f.length();
        if (filesize > 0 && entry.uploaded > 0){
        	// The percentage is the uploaded bytes divided by one hundredth of the size, with that
        	// hundredth in whole bytes: 250,000 uploaded of 1,000,000 gives 250000 / 10000 = 25.
        	float percent = (float) entry.uploaded / (filesize / 100);
	        Integer prog_amount = (int)(percent);
	        prog.setProgress(prog_amount);
        }else{
        	prog.setProgress(0);
        }
        // The speed text shows only while speed is positive; otherwise it is cleared so a recycled
        // row does not keep an old value.
        if (entry.speed > 0){
        	tvSpeed.setText(getSpeed(entry.speed) + "/s");
        }
        else
        {
        	tvSpeed.setText("");
        }
        
        filename.setText(entry.filepath);
        foldername.setText(entry.folder_name);
        foldername.layout(-100, 0, 0, 0);
        
        filename.getTypeface();
        
        viewHolder.checkBox.setChecked(checked);
        tvFilesize.setText(getFileSize(filesize));
        
        return convertView;
    }
    
    public class ViewHolder {
        View v;
        CheckBox checkBox;
    }
}
