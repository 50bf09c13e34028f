/*
 * Binds the upload queue to rows of the item2 layout, showing the path, target folder name,
 * progress, speed and a size read from the file on disk. Row views are recycled through a
 * ViewHolder in the row tag. Each checkbox stores its position in its own tag, so its listener
 * updates checked on the current QueueItem. uploaded and speed are read on every bind, so new
 * progress appears only when the list is redrawn.
 */
package download.cryply.xfsuploader;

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

    private Activity activity;
    private ArrayList<QueueItem> data;
    private static LayoutInflater inflater=null;
    private String TAG = "XFS";
    
    public QueueListAdapter(Activity a, ArrayList<QueueItem> d) {
        activity = a;
        data=d;
		inflater = (LayoutInflater)activity.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	 * Unlike getSpeed, values of 1024 or less come back as the plain number without a unit, e.g.
	 * 500 gives "500"; larger ones are scaled, e.g. 3221225472 gives 3.0 and "3.0G".
	 */
	public String getFileSize(long bytes)
	{
		Double d = (double)bytes;

        String postfix = "";

		if( d > (1024.0 * 1024.0 * 1024.0)  )
		{
			d = (d/1024.0/1024.0/1024.0);
			postfix = "G";
		}
		else if( d > (1024.0 * 1024.0)  )
		{
			d = (d/1024.0/1024.0);
			postfix = "M";
		}
		else if( d > 1024.0  )
		{
			d = (d/1024.0);
			postfix ="K";
		}
		else
		{
			return Long.valueOf(bytes).toString();
		}
		return d.toString().replaceFirst("^(\\d+\\.\\d?\\d?).*","$1") + postfix;
	}

	// Speeds of 1024 or less yield an empty string
	public String getSpeed(double bytesPerSecond)
	{
		Double d = bytesPerSecond;
		String postfix = "";
		String sNumber = "";
		if( d > (1024.0 * 1024.0 * 1024.0)  )
		{
			d = (d/1024.0/1024.0/1024.0);
			postfix = "G";
			sNumber = d.toString();
		}
		else if( d > (1024.0 * 1024.0)  )
		{
			d = (d/1024.0/1024.0);
			postfix = "M";
			sNumber = d.toString();
		}
		else if( d > 1024.0  )
		{
			d = (d/1024.0);
			postfix ="K";
			sNumber = d.toString();
		}
		return sNumber.replaceFirst("^(\\d+\\.\\d?\\d?).*","$1") + postfix;
	}
    public class ViewHolder {
    	View v;
    	CheckBox checkBox;
    }
    public View getView(int position, View convertView, ViewGroup parent) { 
        ViewHolder holder;
        if (convertView == null) {
          convertView = activity.getLayoutInflater().inflate(R.layout.item2, null);
          holder = new ViewHolder();
          holder.v = convertView;
          holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
          holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
  			@Override
  			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  				int tag = (Integer)buttonView.getTag(); 
  				QueueItem f = data.get(tag);
  				f.checked = buttonView.isChecked();
                Log.v(TAG, buttonView.getTag().toString());
            }
  		});
          
          convertView.setTag( holder );
          convertView.setTag(R.id.cb, holder.checkBox);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }
        // This is set before setChecked below, because setChecked may fire the listener, which
        // looks up the item by this tag.
        holder.checkBox.setTag( position );

        TextView tv_filepath = (TextView) convertView.findViewById(R.id.text);
        TextView subtext = (TextView) convertView.findViewById(R.id.text2);

		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.pb1);
		TextView textsize = (TextView) convertView.findViewById(R.id.textsize);
		TextView textspeed = (TextView) convertView.findViewById(R.id.textspeed);

		QueueItem f = data.get( position );
		// File.length gives 0 for a missing file, which leaves the bar at 0 and shows the size as
		// "0".
		Long filesize = (new File(f.filepath)).length();
		if( filesize > 0 && f.uploaded > 0) {
			// filesize / 100 is whole-number division, so for 2000 bytes with 500 uploaded the bar
			// gets 500 / 20 = 25 percent.
			progressBar.setProgress((int) ((float) f.uploaded / (filesize / 100)));
		}
		else{
			progressBar.setProgress(0);
		}
        // Zero or negative speed clears the text instead of formatting a rate.
        if( f.speed > 0 ) {
            textspeed.setText(getSpeed(f.speed) + "/s");
        }
        else {
            textspeed.setText("");
        }

		tv_filepath.setText(f.filepath);

		subtext.setText(f.folder_name);
		subtext.layout(-100,0,0,0);

		tv_filepath.getTypeface();

		holder.checkBox.setChecked(f.checked);

        textsize.setText(getFileSize(filesize));
        return convertView;
    } 
}
