/*
 * Binds a list of MyFile entries to rows that show an icon, a name and a checkbox, and writes each
 * checkbox change back to that entry's checked flag. Rows are recycled through a ViewHolder stored
 * in the row's tag. The checkbox tag holds the current position, so the one listener on each row
 * always updates the item that row is showing.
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

    /**
     * Returns the position itself rather than the MyFile, so callers wanting the entry must read
     * data at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
    	View v;
    	CheckBox checkBox;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
        	convertView = activity.getLayoutInflater().inflate(R.layout.file_dialog_row, null);
    		holder = new ViewHolder();
    		holder.v = convertView;
    		holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
        	// Set once for each inflated row; it finds its item through the checkbox tag, which is
        	// refreshed at every bind.
        	holder.checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
        	{
        		@Override
        		public void onCheckedChanged(CompoundButton buttonView,
        				boolean isChecked) {
        			int tag = (Integer) buttonView.getTag();
                    data.get(tag).checked = buttonView.isChecked();
        			Log.v("XFS2", buttonView.getTag().toString());
        		}
        	});
    		convertView.setTag( holder );
    		convertView.setTag( R.id.cb, holder.checkBox);
        } else {
    		holder = (ViewHolder) convertView.getTag( );
        }

		// Must come before setChecked below, because setChecked fires the listener: with a stale
		// tag, a row recycled from position 3 to 10 would copy item 10's state into item 3.
		holder.checkBox.setTag(Integer.valueOf(position)); // lets the listener find the row's item

        final TextView label = (TextView) convertView.findViewById(R.id.fdrowtext);
        final ImageView fimage = (ImageView) convertView.findViewById(R.id.fdrowimage);
        MyFile file = data.get(position);
        fimage.setImageResource(file.isFolder?R.drawable.folder : R.drawable.file);
        // Folders cannot be ticked, so their checked flag changes only through code.
        holder.checkBox.setEnabled(!file.isFolder);
        label.setText(file.filename);
        label.getTypeface();
        holder.checkBox.setChecked(file.checked);
        return convertView;
    }
}
