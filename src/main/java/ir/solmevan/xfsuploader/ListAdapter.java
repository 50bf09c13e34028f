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

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
    	View v;
    	CheckBox name;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
        	convertView = activity.getLayoutInflater().inflate(R.layout.file_dialog_row, null);
    		holder = new ViewHolder();
    		holder.v = convertView;
    		holder.name = (CheckBox) convertView.findViewById(R.id.cb);
        	holder.name.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        	{
        		@Override
        		public void onCheckedChanged(CompoundButton buttonView,
        				boolean isChecked) {
        			int pp2 = (Integer) buttonView.getTag();
                    data.get(pp2).checked = buttonView.isChecked();
        			Log.v("XFS2", buttonView.getTag().toString());
        		}
        	});
    		convertView.setTag( holder );
    		convertView.setTag( R.id.cb, holder.name);
        } else {
    		holder = (ViewHolder) convertView.getTag( );
        }

		holder.name.setTag(Integer.valueOf(position)); // lets the listener find the row's item

        final TextView fradio = (TextView) convertView.findViewById(R.id.fdrowtext);
        final ImageView fimage = (ImageView) convertView.findViewById(R.id.fdrowimage);
        MyFile filename = data.get(position);
        fimage.setImageResource(filename.isFolder?R.drawable.folder : R.drawable.file);
        boolean c = filename.isFolder;
        boolean b = filename.checked;
        holder.name.setEnabled(!c);
        fradio.setText(filename.filename);
        fradio.getTypeface();
        holder.name.setChecked(b);
        return convertView;
    }
}
