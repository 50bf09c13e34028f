/*
 * Binds queued uploads to rows of the item2 layout. Each row shows the file's path, target folder
 * name, size read from the file on disk, upload progress and current speed. Rows are recycled
 * through a ViewHolder in the row tag, and each row's single checkbox listener writes the checked
 * state into the QueueItem at the position stored in the checkbox tag. Progress and speed come
 * from the uploaded and speed fields of the shared list, so a row reflects new values only when
 * getView runs for it again.
 */
package in.jalnorel.xfsuploader;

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

public class QueueListAdapter extends BaseAdapter{   
	
	 private String TAG="XFS";	
    private Activity activity;
    /**
     * The caller's list is used directly; checkbox changes are written into its items.
     */
    private ArrayList<QueueItem> data;
    private static LayoutInflater inflater=null;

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
   * Scales like the file list's size text, except that sizes of 1024 bytes or less come back as
   * the plain number with no suffix. For example, 900 gives 900, and 5,242,880 gives 5,242,880 /
   * 1024 / 1024 = 5.0, shown as 5.0M.
   */
  public String getFileSize(long filesize){
  	String ext="";
  	String fs_string="";
  	double filesize2=(double)filesize;
  	if(filesize2>(1024*1024*1024))
  	{
  		Double tmp=(Double)filesize2/1024/1024/1024;
  		fs_string=tmp.toString();
  		ext="G";
  	}
  	else if(filesize2>(1024*1024))
  	{
  		Double tmp=(Double)filesize2/1024/1024;
  		fs_string=tmp.toString();
  		ext="M";
  	}
  	else if(filesize2>(1024))
  	{
  		Double tmp=(Double)filesize2/1024;
  		fs_string=tmp.toString();
  		ext="K";
  	}
  	else return Long.valueOf(filesize).toString();
  	fs_string=fs_string.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1")+ext;
  	return fs_string;
  } 
  
  /**
   * Formats a bytes-per-second rate with G, M or K, keeping at most two decimals; 2048.0 gives
   * 2.0K and 1,572,864.0 gives 1.5M.
   */
  public String getSpeed(double speed){
  	String ext="";
  	String fs_string="";
  	if(speed>(1024*1024*1024))
  	{
  		Double tmp=(Double)speed/1024/1024/1024;
  		fs_string=tmp.toString();
  		ext="G";
  	}
  	else if(speed>(1024*1024))
  	{
  		Double tmp=(Double)speed/1024/1024;
  		fs_string=tmp.toString();
  		ext="M";
  	}
  	else if(speed>(1024))
  	{
  		Double tmp=(Double)speed/1024;
  		fs_string=tmp.toString();
  		ext="K";
  	}
  	else
  		fs_string="";
  	
  	fs_string=fs_string.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1")+ext;
  	return fs_string;
  } 
  
    public class ViewHolder  {
       
        CheckBox checkBox;
        View v;
       
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {    	  
      final ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item2, null);
            holder = new ViewHolder();
            holder.v=convertView;
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// The position is read from the tag because the row view, and with it this
					// listener, is reused for other positions.
					int getPosition = (Integer) buttonView.getTag();  
					data.get(getPosition).checked=buttonView.isChecked();
		                Log.v(TAG, buttonView.getTag().toString());
				}           	
        	});
            convertView.setTag(holder);            
            convertView.setTag(R.id.cb, holder.checkBox);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set before setChecked further down, so that if the listener fires it updates the item
        // now shown in this row.
        holder.checkBox.setTag(position);
        final TextView filename = (TextView) convertView.findViewById(R.id.text);
         TextView foldername = (TextView) convertView.findViewById(R.id.text2);
         final ProgressBar pb1 = (ProgressBar) convertView.findViewById(R.id.pb1); 
         final TextView filesize = (TextView) convertView.findViewById(R.id.textsize); 
         final TextView speed = (TextView) convertView.findViewById(R.id.textspeed); 
        
        
        QueueItem myfile_t=data.get(position);
        Boolean checked_t=myfile_t.checked;
        // The size used here is the current length of the file at filepath, not a stored value. A
        // missing file reads as length 0, which keeps the progress at 0.
        File tmpf=new File(myfile_t.filepath);
        Long filesize_t=tmpf.length();
 
        
        // The percentage is uploaded divided by one hundredth of the size, with that hundredth
        // taken by integer division. A 50,000-byte file with 12,500 bytes uploaded gives 12,500 /
        // 500 = 25.
        if(filesize_t>0&&myfile_t.uploaded>0)
        pb1.setProgress((int)((float)myfile_t.uploaded/(filesize_t/100)));
        else pb1.setProgress(0);
        // The speed text is cleared unless a positive speed is recorded.
        if(myfile_t.speed>0)
        speed.setText(getSpeed(myfile_t.speed)+"/s");
        else
        speed.setText("");
        filename.setText(myfile_t.filepath);        
        foldername.setText(myfile_t.folder_name);
        foldername.layout(-100, 0, 0, 0);
        filename.getTypeface();
        
       
        holder.checkBox.setChecked(checked_t);       
            
       filesize.setText(getFileSize(filesize_t)); 
                
        return convertView;
    }    

}
