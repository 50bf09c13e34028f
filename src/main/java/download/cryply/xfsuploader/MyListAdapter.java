/*
 * Binds a list of MyFile entries to rows of the item layout. Each row shows the name and an icon
 * chosen by the folder flag or the type prefix; file rows also show a reformatted creation time
 * and a short size. getView reuses recycled rows through a ViewHolder kept in the row's tag. Each
 * row's checkbox writes its state back into the MyFile at the position stored in the checkbox tag.
 * The constructor keeps the caller's list itself, so the caller's changes appear once the list is
 * redrawn.
 */
package download.cryply.xfsuploader;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<MyFile> data;
    /**
     * Static, so each new adapter overwrites it; getView inflates through the activity instead.
     */
    private static LayoutInflater inflater=null;
    
    public MyListAdapter(Activity a, ArrayList<MyFile> d) {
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
    
    // Sizes of 1024 bytes or less yield an empty string
    public String getFileSize(long bytes)
    {
    	// The size is divided by the largest unit it exceeds, e.g. 1536 bytes gives 1.5 and
    	// "1.5K"; the regex then keeps at most two fraction digits, so 2.34567 becomes "2.34".
    	String postfix = "";
    	String sNumber = "";
    	Double d = (double)bytes;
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
          convertView = activity.getLayoutInflater().inflate(R.layout.item, null);
          holder = new ViewHolder();
          holder.v = convertView;
          holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
          // The listener is created once per inflated row and reads the position from the checkbox
          // tag only when the box changes, so it serves whichever item the row is later rebound
          // to.
          holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
  			@Override
  			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  				int tag = (Integer)buttonView.getTag(); 
  				MyFile f = data.get(tag); 
  				f.checked = buttonView.isChecked();
  				Log.v("XFS", buttonView.getTag().toString());
  			}
  		});
          
          convertView.setTag( holder );
          convertView.setTag(R.id.cb, holder.checkBox);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }
        // This must come before setChecked below, since setChecked can fire the listener, which
        // unboxes this tag to find the item; a stale or missing tag would write into the wrong
        // MyFile or fail on null.
        holder.checkBox.setTag( position );

        TextView text = (TextView) convertView.findViewById(R.id.text);
		TextView textsize = (TextView) convertView.findViewById(R.id.textsize);
		ImageView imageView = (ImageView)  convertView.findViewById(R.id.image);
		
		MyFile f = data.get( position );
		text.setText( f.filename );
		
		Typeface tf = text.getTypeface();
		
		holder.checkBox.setChecked( f.checked );
		if( f.isFolder )
		{
			imageView.setImageResource(R.drawable.folder2);
			tf = Typeface.create("Arial",Typeface.BOLD);
    		textsize.setText("");
		}
		else 
        {
			// ftype is matched only by prefix, so any type beginning with audio or video gets that
			// icon; null or empty falls to the generic file icon.
			if( f.ftype != null && !f.ftype.isEmpty() && f.ftype.startsWith("audio") )
			{
				imageView.setImageResource(R.drawable.audio);
			}
			else if( f.ftype != null && !f.ftype.isEmpty() && f.ftype.startsWith("video") )
			{
    			imageView.setImageResource(R.drawable.video);
			}
			else
			{
    			imageView.setImageResource(R.drawable.file2);
			}
			tf = Typeface.create("Arial",Typeface.NORMAL);
			
			String sFormattedDate = "";
			// Any parse failure leaves the date empty, so the line then shows just the spacing and
			// the size.
			try{
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy kk:mm", Locale.getDefault());
				Date convertedDate = df.parse(f.created);
	            android.text.format.DateFormat.getMediumDateFormat(activity);
	            java.text.DateFormat.getTimeInstance();
	            java.text.DateFormat.getDateInstance();
	            SimpleDateFormat sdfFullDate = new SimpleDateFormat("d MMM y HH:mm");
	            sFormattedDate =  sdfFullDate.format(convertedDate);
			}catch(Exception e){}
    		textsize.setText(sFormattedDate + "     " + getFileSize(f.filesize));
        }
		text.setTypeface(tf);
        return convertView;
    } 
}
