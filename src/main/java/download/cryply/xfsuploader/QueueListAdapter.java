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

	public String getFileSize(long l)
	{
		Double d = (double)l;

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
			return Long.valueOf(l).toString();
		}
		return d.toString().replaceFirst("^(\\d+\\.\\d?\\d?).*","$1") + postfix;
	}

	// Speeds of 1024 or less yield an empty string
	public String getSpeed(double l)
	{
		Double d = (double)l;
		String s = "";
		String sNumber = "";
		if( d > (1024.0 * 1024.0 * 1024.0)  )
		{
			d = (d/1024.0/1024.0/1024.0);
			s = "G";
			sNumber = d.toString();
		}
		else if( d > (1024.0 * 1024.0)  )
		{
			d = (d/1024.0/1024.0);
			s = "M";
			sNumber = d.toString();
		}
		else if( d > 1024.0  )
		{
			d = (d/1024.0);
			s ="K";
			sNumber = d.toString();
		}
		return sNumber.replaceFirst("^(\\d+\\.\\d?\\d?).*","$1") + s;
	}
    public class ViewHolder {
    	View v;
    	CheckBox name;
    }
    public View getView(int position, View convertView, ViewGroup parent) { 
        ViewHolder holder;
        if (convertView == null) {
          convertView = activity.getLayoutInflater().inflate(R.layout.item2, null);
          holder = new ViewHolder();
          holder.v = convertView;
          holder.name = (CheckBox) convertView.findViewById(R.id.cb);
          holder.name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
  			@Override
  			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  				int obj = (Integer)buttonView.getTag(); 
  				QueueItem f = (QueueItem)data.get(obj);
  				f.checked = buttonView.isChecked();
                Log.v(TAG, buttonView.getTag().toString());
            }
  		});
          
          convertView.setTag( holder );
          convertView.setTag(R.id.cb, holder.name);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setTag( position );

        TextView tv_filepath = (TextView) convertView.findViewById(R.id.text);
        TextView subtext = (TextView) convertView.findViewById(R.id.text2);

		ProgressBar pb1 = (ProgressBar) convertView.findViewById(R.id.pb1);
		TextView textsize = (TextView) convertView.findViewById(R.id.textsize);
		TextView textspeed = (TextView) convertView.findViewById(R.id.textspeed);

		QueueItem f = data.get( position );
        boolean bChecked = f.checked;
		Long filesize = (new File(f.filepath)).length();
		if( filesize > 0 && f.uploaded > 0) {
			pb1.setProgress((int) ((float) f.uploaded / (filesize / 100)));
		}
		else{
			pb1.setProgress(0);
		}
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

		holder.name.setChecked(bChecked);

        textsize.setText(getFileSize(filesize));
        return convertView;
    } 
}
