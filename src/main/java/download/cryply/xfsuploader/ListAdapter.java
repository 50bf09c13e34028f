/*
 * Backs a list of MyFile rows that each have a checkbox, and writes checkbox changes straight into
 * the caller's items so the caller can read MyFile.checked later. Rows are recycled through a
 * ViewHolder kept in the row's tag. Each checkbox's tag holds the position it currently shows, and
 * the one listener made per row uses that tag to find the item to update.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {
	/**
	 * This is the caller's list itself, so checked flags are set on the caller's own elements.
	 */
	private ArrayList<MyFile> data;	
	private static LayoutInflater inflater=null;
	private Activity activity;
	
	public class ViewHolder {
		CheckBox checkBox;  
	    View	row;
	};
	
	public ListAdapter(Activity activity, ArrayList<MyFile> items) { 
		this.activity=activity;
		data = items; 
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } 

	@Override
	public int getCount() { 
	    return data.size(); 
	} 

    @Override 
    public Object getItem(int pos) { 
    	return pos; 
    } 
 
    @Override 
    public long getItemId(int pos) { 
    	return pos; 
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) { 
    	 View row; 
    	 ViewHolder holder;
    	 
    	    // A new row gets its holder and listener once, and a recycled row reuses both.
    	    if (convertView == null) {
    	    	row = activity.getLayoutInflater().inflate(R.layout.file_dialog_row, null);

    	    	holder = new ViewHolder();
            holder.row= row;
            holder.checkBox = (CheckBox) row.findViewById(R.id.cb);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {                
                	// Reads the position from the tag, because one listener serves every item this
                	// row shows over time.
                	int tag = (Integer)buttonView.getTag();
                	MyFile file = data.get(tag);
                    file.checked = buttonView.isChecked();
                    
                    Log.v("XFS2",buttonView.getTag().toString());                                        
                }
            });
            row.setTag(holder);
            row.setTag(R.id.cb, holder.checkBox);
    	    } else {
    	    	row = convertView;
    	        holder = (ViewHolder) row.getTag();
    	    }

    	    // Set before setChecked below, so the listener fired by setChecked updates the item
    	    // now shown, not the one the recycled row held before.
    	    holder.checkBox.setTag(pos);
    	
        TextView label= (TextView)row.findViewById(R.id.fdrowtext);
        ImageView icon= (ImageView)row.findViewById(R.id.fdrowimage);
        MyFile file = data.get(pos);
        icon.setImageResource(file.isFolder ? R.drawable.folder : R.drawable.file);
        // Folders cannot be ticked, though their checked flag is still displayed.
        holder.checkBox.setEnabled(!file.isFolder);

        label.setText(file.filename);
        label.getTypeface(); 
        holder.checkBox.setChecked(file.checked);
        return row; 
    }
}
