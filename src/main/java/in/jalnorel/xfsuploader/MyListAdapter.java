/*
 * Binds a list of MyFile entries to rows of the item layout for a ListView. Each row shows the
 * entry's name and a folder, audio, video or generic file icon, and files also get a reformatted
 * creation time and a readable size. Rows are recycled: a ViewHolder kept in each row's tag
 * carries the row's checkbox. That checkbox has one listener, which writes the checked state back
 * into the MyFile at the position last stored in the checkbox's tag. The adapter works on the
 * caller's list directly, so checkbox changes show up in whoever owns that list.
 */
package in.jalnorel.xfsuploader;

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

import download.cryply.xfsuploader.MyFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * The caller's list is held by reference; getCount and getView read it live and the checkbox
	 * listener writes into its elements.
	 */
	private ArrayList<MyFile> data;
	private static LayoutInflater inflater = null;

	public MyListAdapter(Activity a, ArrayList<MyFile> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself rather than the MyFile at it, so callers wanting the entry index
	 * their own list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {

		CheckBox checkBox;
		View v;

	}

	/**
	 * Scales a byte count to G, M or K by repeated division by 1024, then trims the decimal text.
	 * For 3,000,000 bytes, 3,000,000 / 1024 / 1024 = 2.8610229..., which becomes 2.86M; 1536 bytes
	 * gives 1.5K.
	 */
	public String getFileSize(long filesize) {
		String ext = "";
		String fs_string = "";
		double filesize2 = (double) filesize;
		if (filesize2 > (1024 * 1024 * 1024)) {
			Double tmp = (Double) filesize2 / 1024 / 1024 / 1024;
			fs_string = tmp.toString();
			ext = "G";
		} else if (filesize2 > (1024 * 1024)) {
			Double tmp = (Double) filesize2 / 1024 / 1024;
			fs_string = tmp.toString();
			ext = "M";
		} else if (filesize2 > (1024)) {
			Double tmp = (Double) filesize2 / 1024;
			fs_string = tmp.toString();
			ext = "K";
		}
		// The regex keeps the integer part, the dot and up to two following digits, and drops
		// everything after them.
		fs_string = fs_string.replaceFirst("^(\\d+\\.\\d?\\d?).*", "$1") + ext;
		return fs_string;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered, so the holder and its checkbox
		// listener are created once per row view and then reused.
		if (convertView == null) {
			convertView = activity.getLayoutInflater()
					.inflate(R.layout.item, null);
			holder = new ViewHolder();
			holder.v = convertView;
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// The position comes from the checkbox tag, not the captured getView
							// position, because this listener stays attached while the row view is
							// recycled for other positions.
							int getPosition = (Integer) buttonView.getTag();
							data.get(getPosition).checked = buttonView
									.isChecked();

							Log.v("XFS", buttonView.getTag().toString());
						}
					});
			convertView.setTag(holder);
			convertView.setTag(R.id.cb, holder.checkBox);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// This must run before setChecked below. setChecked can fire the listener, which reads
		// this tag, so a stale tag would write the checked state into the entry this row showed
		// before.
		holder.checkBox.setTag(position);
		final TextView filename = (TextView) convertView
				.findViewById(R.id.text);
		final TextView filesize = (TextView) convertView
				.findViewById(R.id.textsize);
		final ImageView fileimage = (ImageView) convertView
				.findViewById(R.id.image);

		MyFile myfile_t = data.get(position);
		Long filesize_t = myfile_t.filesize;
		Boolean isfolder_t = myfile_t.isFolder;
		Boolean checked_t = myfile_t.checked;

		filename.setText(myfile_t.filename);
		Typeface tf = filename.getTypeface();

		holder.checkBox.setChecked(checked_t);

		// Folders get a bold face and an empty size line; files get an icon chosen by the prefix
		// of ftype.
		if (isfolder_t) {
			fileimage.setImageResource(R.drawable.folder2);
			tf = Typeface.create("Arial", Typeface.BOLD);
			filesize.setText("");
		} else {

			if (myfile_t.ftype != null && !myfile_t.ftype.isEmpty()
					&& myfile_t.ftype.startsWith("audio"))
				fileimage.setImageResource(R.drawable.audio);
			else if (myfile_t.ftype != null && !myfile_t.ftype.isEmpty()
					&& myfile_t.ftype.startsWith("video"))
				fileimage.setImageResource(R.drawable.video);
			else
				fileimage.setImageResource(R.drawable.file2);
			tf = Typeface.create("Arial", Typeface.NORMAL);
			// The created text is parsed with this pattern, where kk is the hour of day from 1 to
			// 24, and reprinted as day, short month, year and 24-hour time. If parsing fails the
			// exception is swallowed and the date text stays empty, so only the size is shown.
			String inputPattern = "dd.MM.yyyy kk:mm";
			SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern,
					Locale.getDefault());
			Date date = null;
			String formattedDate = "";
			try {
				date = inputFormat.parse(myfile_t.created);
				java.text.DateFormat dt = DateFormat
						.getMediumDateFormat(activity);
				java.text.DateFormat tf2 = java.text.DateFormat
						.getTimeInstance();
				dt = java.text.DateFormat.getDateInstance();
				SimpleDateFormat outputFormat = new SimpleDateFormat(
						"d MMM y HH:mm");
				formattedDate = outputFormat.format(date);
			} catch (Exception e) {
			}

			filesize.setText(formattedDate + "     " + getFileSize(filesize_t));
		}
		filename.setTypeface(tf);

		return convertView;
	}

}
