/*
 * Lets the user browse the device file system from a start path and tick files, then returns the
 * ticked names and the current folder to the caller. onCreate marks the result as cancelled, wires
 * the two buttons, then loads the starting folder. getDir rebuilds the shared files list that the
 * list adapter displays, and onListItemClick calls getDir again to move into another folder. The
 * select button collects the checked non-folder entries and finishes with RESULT_OK.
 */
package download.cryply.xfsuploader;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public class FileDialog extends ListActivity {
	private static final String TAG = "XFS";
	private static final String ROOT = "/";
	private static final String PARENT = "../";

	private ArrayList<MyFile> files = new ArrayList<MyFile>();
	private TextView myPath;
	private String currentPath = ROOT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result, so leaving by cancel or back reports RESULT_CANCELED; only the select
		// button replaces it.
		setResult(RESULT_CANCELED, getIntent());
		setContentView(R.layout.file_dialog_main);
		myPath = (TextView) findViewById(R.id.path);
		setListAdapter(new ListAdapter(this, files));

		Button selectButton = (Button) findViewById(R.id.fdButtonSelect);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selected = new ArrayList<String>();
				for (MyFile file : files) {
					if (file.checked && !file.isFolder)
						selected.add(file.filename);
				}
				Intent intent = getIntent();
				// RESULT_PATH is the folder shown at that moment; selectedFiles holds bare names
				// relative to it.
				intent.putExtra("RESULT_PATH", currentPath);
				intent.putExtra("selectedFiles",
						selected.toArray(new String[selected.size()]));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.fdButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String startPath = getIntent().getStringExtra("START_PATH");
		getDir(startPath != null ? startPath : ROOT);
	}

	private void getDir(String dirPath) {
		File dir = new File(dirPath);
		File[] list = dir.listFiles();
		// listFiles returns null for an unreadable or non-directory path, and in that case the
		// root is listed instead.
		if (list == null) {
			dir = new File(ROOT);
			list = dir.listFiles();
		}
		currentPath = dir.getPath();
		Log.v(TAG, "FileDialog:" + currentPath);
		myPath.setText(getText(R.string.location) + ": " + currentPath);

		// TreeMaps keep the names sorted, so the list shows folders first and then files, each
		// group in alphabetical order.
		TreeMap<String, MyFile> dirsMap = new TreeMap<String, MyFile>();
		TreeMap<String, MyFile> filesMap = new TreeMap<String, MyFile>();
		for (File file : list) {
			(file.isDirectory() ? dirsMap : filesMap).put(file.getName(),
					new MyFile(file.getName(), 0, file.isDirectory(), 0));
		}

		files.clear();
		// The root has no parent, so the ../ entry appears only below it.
		if (dir.getParent() != null) {
			MyFile parent = new MyFile(PARENT, 0, true, 0);
			parent.isParent = true;
			files.add(parent);
		}
		files.addAll(dirsMap.values());
		files.addAll(filesMap.values());
		((ListAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MyFile item = files.get(position);
		if (!item.isFolder)
			return;

		// A parent entry steps up from currentPath; any other folder name is joined onto
		// currentPath.
		File dir = item.isParent ? new File(currentPath).getParentFile()
				: new File(currentPath, item.filename);
		if (dir.canRead()) {
			getDir(dir.getPath());
		} else {
			new AlertDialog.Builder(this)
					.setTitle("[" + item.filename + "] "
							+ getText(R.string.cant_read_folder))
					.setPositiveButton("OK", null).show();
		}
	}
}
