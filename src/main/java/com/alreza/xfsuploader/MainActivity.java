/*
 * Runs a client for a remote file manager with three tabs: a Files tab listing remote folders
 * fetched through FileManagerAPI, a Queue tab showing local upload entries kept in
 * QueueDataSource, and a Stats tab filled from api.stat. Folder navigation is tracked by the
 * parallel stacks folders and folders_p, which readFolder pushes, pops or keeps depending on its
 * flags. Uploads run one file at a time: startUpload calls nextFileUpload, which reloads the queue
 * from the database and starts an UploadFileTask on the entry at current_file_n. When the task
 * ends it calls back uploadFileFinished, which deletes the entry and continues, or
 * uploadFileFailed, which skips past it. The task posts each file as a series of multipart
 * requests of up to 3 MiB tagged with a random session id, then calls api.compileFile. Across a
 * configuration change the running task is handed over through onRetainNonConfigurationInstance,
 * and the folder stacks and upload flags go through the saved instance state.
 */
package com.alreza.xfsuploader;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import download.cryply.xfsuploader.DayStat;
import download.cryply.xfsuploader.FileDialog;
import download.cryply.xfsuploader.FileManagerAPI;
import download.cryply.xfsuploader.MyFile;
import download.cryply.xfsuploader.MyListAdapter;
import download.cryply.xfsuploader.QueueDataSource;
import download.cryply.xfsuploader.QueueItem;
import download.cryply.xfsuploader.QueueListAdapter;
import download.cryply.xfsuploader.R;
import download.cryply.xfsuploader.SelectionMode;
import download.cryply.xfsuploader.SettingsActivity;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * The activity is its own listener for list item clicks, the start button and tab changes, so each
 * of those callbacks below has to tell its sources apart itself.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener, TabHost.OnTabChangeListener {
	/**
	 * Index into itemArray of the row whose context menu was opened last; rename, deleteSelected,
	 * copyToClipboard and the open-link action all act on this row.
	 */
	private int last_selected_pos = 0;
	/**
	 * True while a queue run is active; startUpload reads it to decide whether the button press
	 * starts or stops the run.
	 */
	private boolean uploading = false;
	BufferedInputStream buf_stream = null;
	private static final String TAG = "XFS";
	private MyListAdapter itemAdapter;
	private TabHost tabHost;
	private MenuItem createFolderMenuItem;
	private MenuItem selectAllMenuItem;
	private ListView mListView;
	private ListView qListView;
	private FileManagerAPI api;
	private ArrayList<MyFile> itemArray;
	private ArrayList<QueueItem> queue;
	/**
	 * Id of the folder currently listed; 0 is the root, and for that id readFolder adds no parent
	 * entry.
	 */
	private int current_folder;
	private String current_folder_p;
	/**
	 * Stack whose top is the id of the current folder's parent; it starts as [0], and readFolder
	 * pushes and pops it together with folders_p.
	 */
	private ArrayList<Integer> folders;
	/**
	 * Folder names from the root, starting with "" for the root, so joining them with "/" gives
	 * the path shown in the title and stored with queued files.
	 */
	private ArrayList<String> folders_p;
	private int current_file_id = 0;
	/**
	 * Queue index of the file being uploaded; it is advanced only on failure, because a finished
	 * file is deleted and the next one then moves into the same index.
	 */
	private int current_file_n = 0;
	/**
	 * Tab index kept across rotation; updateStat selects it again after rebuilding the stats
	 * table.
	 */
	private int current_tab = 0;
	private QueueListAdapter queueAdapter;
	private boolean isAuthorized = false;
	private boolean isActionBarVisible = false;
	private boolean isFirst = true;
	private boolean allSelected = false;
	/**
	 * Run-level stop flag checked by nextFileUpload and uploadFileFinished; the task keeps its own
	 * copy, which is set through setStopped.
	 */
	private boolean isUploadStopped = true;
	/**
	 * Set after a successful upload so that the next tab change rereads the current remote folder.
	 */
	private boolean needRefresh = false;
	/**
	 * Start directory for the file picker; it is replaced by the last RESULT_PATH so the picker
	 * reopens where the user left off.
	 */
	private String device_folder = Environment.getExternalStorageDirectory()
			.toString();
	/**
	 * Host part of the site URL, used in the action bar title and passed to the settings screen;
	 * it stays "" if the URL cannot be parsed.
	 */
	private String site_host = "";
	private String site = "";
	private String login;
	private String pass;
	private QueueDataSource db;
	private Button start_button;
	private SharedPreferences appPreferences;
	private LinearLayout tab1;
	/**
	 * Upload task currently running, if any; it outlives this activity instance across a
	 * configuration change.
	 */
	private UploadFileTask task=null;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Allowing everything on the UI thread lets this activity make its direct network calls
		// (auth, listing, stats, delete, rename) without StrictMode rejecting them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		site = this.getString(R.string.site);
		// A malformed site URL is ignored here, which leaves site_host empty.
		try {
			URL url = new URL(site);
			site_host = url.getHost();
		} catch (Exception e) {
		}
		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Either value may be null if the settings have never been saved.
		login = appPreferences.getString("login_edit", null);
		pass = appPreferences.getString("password_edit", null);

		// isFirst starts true on every new instance, so this block runs again after each rotation,
		// opening the database, loading the queue and resetting the stacks to the root before any
		// saved state replaces them below.
		if (isFirst) {
			db = new QueueDataSource(this);
			db.open();
			queue = db.getQueue();
			Log.v(TAG, "login:" + login);
			folders = new ArrayList<Integer>();
			folders.add(0);
			folders_p = new ArrayList<String>();
			folders_p.add("");
			current_folder = 0;
			current_folder_p = "/";
			isFirst = false;

		}
		// The task returned by onRetainNonConfigurationInstance is attached to this new instance
		// so its progress and completion callbacks reach the visible UI.
		task=(UploadFileTask) getLastNonConfigurationInstance();
		if (task!=null)
			task.attach(this);
		// The stacks and flags are restored under the same keys onSaveInstanceState writes, and
		// uploading is derived from the stop flag instead of being saved.
		if (savedInstanceState != null)
			if (savedInstanceState.getStringArrayList("folders_p") != null) {
				folders_p = savedInstanceState.getStringArrayList("folders_p");
				folders = savedInstanceState.getIntegerArrayList("folders");
				current_folder = savedInstanceState.getInt("current_folder");
				current_file_n = savedInstanceState.getInt("current_file_n");
				isUploadStopped = savedInstanceState
						.getBoolean("isUploadStopped");
				uploading = !isUploadStopped;
				current_folder_p = savedInstanceState
						.getString("current_folder_p");
				current_tab = savedInstanceState.getInt("current_tab");
				Log.v(TAG, "after rotate:" + folders_p.toString());

			}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.v(TAG, "height:" + Integer.valueOf(metrics.heightPixels).toString());
		// Action bar titles are used only on displays taller than 500 px running an SDK above
		// GINGERBREAD_MR1; an exception from the check leaves them off, and the flag also controls
		// the menu layout.
		if (metrics.heightPixels > 500) {
			try {
				Build.VERSION version = new Build.VERSION();
				Log.v(TAG, "SDK:" + Integer.valueOf(version.SDK_INT).toString());
				if (version.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					this.getActionBar();
					isActionBarVisible = true;
				} else
					isActionBarVisible = false;
			} catch (Exception e) {
				isActionBarVisible = false;
			}
		} else
			isActionBarVisible = false;
		// queue list
		qListView = (ListView) findViewById(R.id.queue);
		// The adapter wraps the queue list object itself, so later code clears and refills that
		// same list in place rather than assigning a new one.
		queueAdapter = new QueueListAdapter(this, queue);

		qListView.setAdapter(queueAdapter);
		mListView = (ListView) findViewById(R.id.list2);
		tabHost = (TabHost) findViewById(R.id.tabhost);

		tabHost.setup();

		// Tabs are added in the order Files, Queue, Stats, and the rest of the activity relies on
		// those indices 0, 1 and 2.
		TabHost.TabSpec spec = tabHost.newTabSpec("Files");
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		spec.setContent(R.id.tab1);
		spec.setIndicator("Files");

		TabHost.TabSpec queueSpec = tabHost.newTabSpec("Queue");
		queueSpec.setContent(R.id.tab2);
		queueSpec.setIndicator("Queue");

		tabHost.addTab(spec);
		tabHost.addTab(queueSpec);

		TabHost.TabSpec statsSpec = tabHost.newTabSpec("Stats");
		statsSpec.setContent(R.id.tab3);
		statsSpec.setIndicator("Stats");

		tabHost.addTab(statsSpec);

		tabHost.setOnTabChangedListener(this);

		// itemAdapter shares itemArray, which readFolder clears and refills for each listing.
		itemArray = new ArrayList<MyFile>();
		itemArray.clear();
		itemAdapter = new MyListAdapter(this, itemArray);

		mListView.setAdapter(itemAdapter);

		api = new FileManagerAPI(site);
		Log.v(TAG, "1");
		// With refresh set to true, the first listing leaves the restored stacks unchanged and
		// also performs the initial authentication.
		readFolder(current_folder, current_folder_p, false, true);
		Log.v(TAG, "2");
		mListView.setLongClickable(true);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);

		start_button = (Button) findViewById(R.id.start_button);
		start_button.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key names must match the ones read in onCreate.
		outState.putStringArrayList("folders_p", folders_p);
		outState.putIntegerArrayList("folders", folders);
		outState.putInt("current_folder", current_folder);
		outState.putInt("current_file_n", current_file_n);
		outState.putBoolean("isUploadStopped", isUploadStopped);
		outState.putString("current_folder_p", current_folder_p);
		outState.putInt("current_tab", tabHost.getCurrentTab());

	}
	@Override 
	public Object onRetainNonConfigurationInstance() { 
	  if (task!=null)
		  task.detach(); 
	  return(task); 
	}
	
	public void onClick(View v) {
		if (v == start_button) {
			Log.v(TAG, "start_upload");
			startUpload();
		}

	}

	public void onTabChanged(String tabId) {
		Log.v(TAG, "tab changed" + tabId);
		current_tab = tabHost.getCurrentTab();
		// Applies the refresh that was put off after an upload finished.
		if (needRefresh) {
			readFolder(current_folder, current_folder_p, false, true);
			needRefresh = false;
		}
		if (createFolderMenuItem != null) {

			// Folder creation is hidden on the Queue tab (index 1) and shown on the other tabs.
			if (tabHost.getCurrentTab() == 1)
				createFolderMenuItem.setVisible(false);
			else
				createFolderMenuItem.setVisible(true);
		}
	}

	// UPLOAD
	public void startUpload() {
		// Stopping only raises the flags; the task ends its loops after the current request, and
		// the entry it was sending stays in the database.
		if (uploading) {
			start_button.setText("Start upload");
			uploading = false;
			current_file_id = 0;
			isUploadStopped = true;
			if (task!=null)
				task.setStopped(true);
		} else {
			// Each new run starts again at the head of the stored queue, so files skipped after
			// failures in an earlier run are retried.
			uploading = true;
			current_file_n = 0;
			isUploadStopped = false;
			nextFileUpload();
		}
	}

	public void nextFileUpload() {
		if (!isUploadStopped) {
			// The list is reloaded from the database because uploadFileFinished deletes entries
			// there; it is refilled in place so queueAdapter keeps showing it.
			ArrayList<QueueItem> queue = db.getQueue();
			this.queue.clear();
			this.queue.addAll(queue);
			queueAdapter.notifyDataSetChanged();
			if (this.queue.size() > 0) {
				start_button.setText("Stop upload");
				Log.v(TAG, "FileN:" + Integer.valueOf(current_file_n).toString());
				// An index past the end means every remaining entry has failed in this run, so the
				// run ends here.
				if (current_file_n < this.queue.size()) {
					QueueItem current = this.queue.get(current_file_n);
					// A new task is needed for each file because an AsyncTask can execute only
					// once; it copies the session and URLs of the logged-in api so its own
					// FileManagerAPI can post without logging in again.
					task = new UploadFileTask(this);
					task.api.SessionID=api.SessionID;
					task.api.server_url=api.server_url;
					task.api.api_url=api.api_url;
					task.api.upload_url=api.upload_url;
					Log.v(TAG,"upload_url:"+api.upload_url);
					// The upload endpoint is upload_url with "/up.cgi" appended, so an upload_url
					// ending in /cgi-bin gives /cgi-bin/up.cgi.
					task.urlServer=api.upload_url+"/up.cgi";
					Log.v(TAG, "urlServer0:"+task.urlServer);
					task.execute(current);
					isUploadStopped = false;
				} else {
					uploading = false;
					start_button.setText("Start upload");
					isUploadStopped = true;
				}
			} else {
				isUploadStopped = true;
				uploading = false;
				start_button.setText("Start upload");
			}
		}

	}

	public void uploadFileFinished() {
		// A completion that arrives after a stop is ignored, and the entry stays queued; otherwise
		// the entry at current_file_n is the file just sent, because the index does not move on
		// success.
		if (!isUploadStopped) {
			needRefresh = true;
			QueueItem item = queue.get(current_file_n);
			db.deleteItem(item);
			Log.v(TAG, "upload done");
			nextFileUpload();
		}
	}

	public void uploadFileFailed() {

		// The failed entry stays in the database and is skipped for the rest of this run;
		// nextFileUpload does nothing if the run was stopped.
		current_file_n++;
		Log.v(TAG, "upload failed");
		nextFileUpload();
	}

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Log.v(TAG, "Click");
		MyFile file = itemArray.get(pos);
		// Only folders navigate; the parent entry carries isParent, which makes readFolder pop the
		// stacks instead of pushing.
		if (file.isFolder)
			readFolder(file.id, file.filename, file.isParent, false);

		Log.v(TAG, file.filename);
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos,
			long id) {
		Log.v(TAG, "LongPress");
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		Build.VERSION version = new Build.VERSION();
		// Without an action bar on SDKs that have one, every menu item is moved into the overflow
		// menu.
		if (!isActionBarVisible && version.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem oldMenuItem = menu.getItem(i);
				oldMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		// The second and third entries of mainmenu are kept as the create-folder and select-all
		// items so their visibility and titles can be changed later.
		createFolderMenuItem = menu.getItem(1);
		selectAllMenuItem = menu.getItem(2);
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "L:" + Integer.toString(v.getId()));
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The adapter row id is taken as the itemArray index of the pressed row.
		last_selected_pos = (int) info.id;
		menu.setHeaderTitle("Actions [" + itemArray.get(last_selected_pos).filename
				+ "]");
		// These item ids 1 to 5 are the values onContextItemSelected compares against.
		menu.add(Menu.NONE, 1, 1, "Rename");
		menu.add(Menu.NONE, 2, 2, "Delete");
		menu.add(Menu.NONE, 3, 3, "Create Folder");
		menu.add(Menu.NONE, 4, 4, "Copy link to clipboard");
		menu.add(Menu.NONE, 5, 5, "Open link in browser");
	}

	public boolean onContextItemSelected(MenuItem aItem) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		int n = aItem.getItemId();
		Log.v(TAG, "menu index:" + Integer.toString(n));
		if (n == 1) {
			rename();
		} else if (n == 2) {
			deleteSelected();
		} else if (n == 3) {
			createFolder();
		} else if (n == 4) {
			copyToClipboard();
		} else if (n == 5) {
			MyFile file = itemArray.get(last_selected_pos);
			Intent i = new Intent("android.intent.action.VIEW",
					Uri.parse(file.link));
			startActivity(i);
		}

		return true;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	public void copyToClipboard() {
		Log.v(TAG, "Copy to clipboard");
		int pos = mListView.getSelectedItemPosition();
		MyFile file = itemArray.get(last_selected_pos);
		// Before HONEYCOMB only the text clipboard service exists; later versions use ClipData,
		// with the link serving as both label and text.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(file.link);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(file.link, file.link));
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
	public void copyCheckedToClipboard() {
		// Each checked folder adds the result of getFolderLinks and each checked file adds its
		// link, each followed by a newline; with nothing checked an empty string is copied.
		String lines = "";
		for (int i = 0; i < itemArray.size(); i++) {
			MyFile file = itemArray.get(i);
			if (file.checked) {
				if (file.isFolder) {
					lines += api.getFolderLinks(file.id, 0) + "\n";

				} else
					lines += file.link + "\n";
			}
		}
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(lines);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(lines, lines));
		}
	}

	// STAT

	@SuppressWarnings("deprecation")
	public void updateStat() {
		DayStat ds;
		// getStats fills api.ballance, api.space and api.stat, which the rest of this method only
		// reads.
		api.getStats();
		TextView tv = (TextView) findViewById(R.id.ballance);
		tv.setText(api.ballance);
		tv = (TextView) findViewById(R.id.space);
		tv.setText(api.space);
		TableLayout tl = (TableLayout) findViewById(R.id.table1);

		tl.setColumnStretchable(0, true);
		tl.setColumnStretchable(1, true);
		tl.setColumnStretchable(2, true);
		tl.setColumnStretchable(3, true);
		tl.setColumnStretchable(4, true);

		// The table is emptied first so that repeated refreshes do not stack duplicate rows.
		tl.removeAllViews();
		Log.v(TAG, String.valueOf(api.stat.size()));
		tabHost.setCurrentTab(current_tab);
		// Each DayStat becomes one row of five cells (date, downloads/profit, sales/profit, refs,
		// total), which matches the five stretchable columns set above.
		for (int i = 0; i < api.stat.size(); i++) {
			ds = api.stat.get(i);
			TableRow tr = new TableRow(this);

			TextView date = new TextView(this);
			date.setText(ds.date);
			date.setPadding(1, 1, 5, 1);
			TextView dl = new TextView(this);
			dl.setText(ds.downloads + "/" + ds.profit_dl);
			dl.setPadding(1, 1, 5, 1);
			TextView sl = new TextView(this);
			sl.setText(ds.sales + "/" + ds.profit_sales);
			sl.setPadding(1, 1, 5, 1);
			TextView rf = new TextView(this);
			rf.setText(ds.refs);
			rf.setPadding(1, 1, 5, 1);
			TextView t = new TextView(this);
			t.setText(ds.total);
			t.setPadding(1, 1, 5, 1);
			tr.addView(date);
			tr.addView(dl);
			tr.addView(sl);
			tr.addView(rf);
			tr.addView(t);
			tr.setLayoutParams(tl.getLayoutParams());
			tl.addView(tr);
		}
	}

	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem aItem) {
		if (aItem.getItemId() == R.id.createfolder) {
			createFolder();
		} else if (aItem.getItemId() == R.id.selectall) {
			// The title names the next action, and the check state is applied to the Files list on
			// tab 0 and to the queue on any other tab.
			if (allSelected)
				selectAllMenuItem.setTitle("Select All");
			else
				selectAllMenuItem.setTitle("Select None");
			if (tabHost.getCurrentTab() == 0) {
				for (int i = 0; i < itemArray.size(); i++)
					itemArray.get(i).checked = !allSelected;
				itemAdapter.notifyDataSetChanged();
			} else {
				for (int i = 0; i < queue.size(); i++)
					queue.get(i).checked = !allSelected;
				queueAdapter.notifyDataSetChanged();
			}
			allSelected = !allSelected;

		} else if (aItem.getItemId() == R.id.settings) {
			Log.v(TAG, "Run Settings");
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("domain", site_host);
			// The folder is reread right away, before the settings screen returns; the
			// RESULT_CANCELED branch of onActivityResult rereads the credentials and refreshes
			// again afterwards.
			startActivityForResult(intent, 0);
			readFolder(current_folder, current_folder_p, false, true);

		} else if (aItem.getItemId() == R.id.addtoqueue) {
			Log.v(TAG, "Select file");
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			String path = Environment.getExternalStorageDirectory().toString();
			Log.v(TAG, path);
			// The picker opens at the last directory used, or external storage on first use.
			intent.putExtra("START_PATH", device_folder);

			// can user select directories or not
			intent.putExtra("CAN_SELECT_DIR", true);
			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);

			// Both the picker and the settings screen use request code 0, so onActivityResult
			// tells them apart only by resultCode.
			startActivityForResult(intent, 0);
		} else if (aItem.getItemId() == R.id.deleteitem) {
			if (tabHost.getCurrentTab() == 0)
				deleteChecked();
			else
				deleteCheckedFromQueue();
		} else if (aItem.getItemId() == R.id.copytoclipboard) {
			copyCheckedToClipboard();
		}
		return true;
	}

	synchronized public void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			Log.v(TAG, "current_folder:" + Integer.valueOf(current_folder));

			// RESULT_PATH is the chosen directory and selectedFiles holds names relative to it, so
			// /sdcard/Music with "a.mp3" becomes /sdcard/Music/a.mp3.
			device_folder = data.getStringExtra("RESULT_PATH");
			Log.v(TAG, device_folder);
			String[] selectedFiles;

			selectedFiles = data.getStringArrayExtra("selectedFiles");
			Log.v(TAG, "selected:" + Integer.valueOf(selectedFiles.length));

			for (int a = 0; a < selectedFiles.length; a++) {
				String filePath = device_folder + "/" + selectedFiles[a];
				Log.v(TAG, "aa:" + filePath);
				File file = new File(filePath);
				// Directories and unreadable files are skipped without a message.
				if (file.isFile() && file.canRead()) {
					Log.v(TAG, "got file ok" + filePath);
					String folderName = "";
					// The remote path is rebuilt from folders_p, so ["", "docs"] gives "/docs/",
					// and it is stored together with the id of the folder listed now.
					for (String name : folders_p)
						folderName += name + "/";
					db.addFile(filePath, current_folder, folderName);
					tabHost.setCurrentTab(1);
				}
			}
			// The list is refilled in place from the database so it matches what was just stored.
			queue.clear();
			ArrayList<QueueItem> queue = db.getQueue();
			this.queue.addAll(queue);
			queueAdapter.notifyDataSetChanged();
			boolean start_immediately = appPreferences.getBoolean("start_imm",
					false);
			// With the start_imm preference set, adding files starts a run unless one is already
			// active.
			if (!uploading && start_immediately)
				startUpload();

		} else if (resultCode == RESULT_CANCELED) {
			// This branch also runs after the settings screen closes, so the credentials are read
			// again before the listing and the stats are refreshed.
			Log.v(TAG, "got file cancel");
			login = appPreferences.getString("login_edit", null);
			pass = appPreferences.getString("password_edit", null);
			Log.v(TAG, "login:" + login);
			readFolder(current_folder, current_folder_p, false, true);
			updateStat();

		}

	}

	public void deleteCheckedFromQueue() {
		// Entries are deleted in the database first, and the list is then reloaded from it instead
		// of being edited while the loop runs over it.
		for (int i = 0; i < queue.size(); i++) {
			QueueItem item = queue.get(i);
			if (item.checked) {

				db.deleteItem(item);
			}
		}
		queue.clear();
		ArrayList<QueueItem> queue = db.getQueue();
		this.queue.addAll(queue);
		queueAdapter.notifyDataSetChanged();
	}

	public void deleteChecked() {

		// Every checked entry is deleted on the server, as a folder or a file by its id, and the
		// listing is then reread once.
		for (int i = 0; i < itemArray.size(); i++) {
			MyFile file = itemArray.get(i);

			if (file.checked) {
				if (file.isFolder) {
					api.deleteFolder(file.id);
				} else {
					api.deleteFile(file.id);
				}
			}
		}
		readFolder(current_folder, current_folder_p, false, true);
	}

	public void deleteSelected() {
		MyFile selected_file = itemArray.get(last_selected_pos);
		Log.v(TAG, "Delete:" + selected_file.filename);
		if (selected_file.isFolder) {
			api.deleteFolder(selected_file.id);
		} else {
			api.deleteFile(selected_file.id);
		}
		readFolder(current_folder, current_folder_p, false, true);

	}

	public void rename() {
		// The dialog acts on the row from the context menu; pos is only logged.
		int pos = mListView.getSelectedItemPosition();
		final MyFile iFile = itemArray.get(last_selected_pos);
		Log.v(TAG, iFile.filename);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Rename");
		alert.setMessage("Name");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setText(iFile.filename);
		alert.setView(input);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String newname = input.getText().toString();
						// Folders and files are renamed through different API calls, both keyed by
						// the entry's id.
						if (iFile.isFolder) {
							api.renameFolder(newname, iFile.id);
						} else {
							api.renameFile(newname, iFile.id);

						}
						readFolder(current_folder, current_folder_p, false,
								true);
					}
				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});

		alert.show();
		Log.v(TAG, Integer.toString(pos));
	}

	public void createFolder() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Create folder");
		alert.setMessage("Folder name");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String name = input.getText().toString();
						// The new folder is created inside the folder listed at the moment Ok is
						// pressed.
						api.createFolder(name, current_folder);
						readFolder(current_folder, current_folder_p, false,
								true);
					}
				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});

		alert.show();
	}

	public void readFolder(int folder, String folder_p, boolean to_parent,
			boolean refresh) {
		Log.v(TAG, "read folder");
		// Selection state and the pending refresh are reset because the list is about to be
		// replaced.
		ArrayList<MyFile> results = new ArrayList<MyFile>();
		itemArray.clear();
		allSelected = false;
		needRefresh = false;
		if (selectAllMenuItem != null)
			selectAllMenuItem.setTitle("Select All");
		boolean isAuthorized = this.isAuthorized;
		// The isAuthorized field is never set to true in this class, so each call authenticates
		// with the current login and pass; on failure the settings screen opens and the list stays
		// empty, on success the stats are refreshed.
		if (!this.isAuthorized) {
			isAuthorized = api.auth(login, pass);
			if (!isAuthorized) {
				Log.v(TAG, "not authorized");
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivityForResult(intent, 0);
				return;
			} else {
				Log.v(TAG, "not authorized");
				updateStat();
			}
		}

		Log.v(TAG, "read Folder:" + Integer.toString(folder));
		Log.v(TAG, "Before:" + folders.toString());
		Log.v(TAG, "Before:" + folders_p.toString());

		if (isAuthorized) {

			// A null listing shows api.last_error and returns, leaving the list empty and the
			// stacks unchanged.
			results = api.getFiles(folder);
			if (results == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(api.last_error);
				builder.setTitle("Error");
				builder.setPositiveButton("OK", null);
				builder.setCancelable(true);
				builder.create().show();
				return;
			}
			Log.v(TAG, "folder_name:" + folder_p);
			// Refresh keeps the stacks; going to the parent pops one level and takes the new
			// parent from the entry below the top; otherwise the folder being left is pushed with
			// the new folder's name. Opening folder 5 "docs" and then 9 "x" from the root leaves
			// folders [0,0,5] and folders_p ["","docs","x"].
			if (!refresh) {
				if (to_parent) {
					this.current_folder = folders.get(folders.size() - 2);
					this.current_folder_p = folders_p.get(folders_p.size() - 2)
							.toString();
					folders.remove(folders.size() - 1);
					folders_p.remove(folders_p.size() - 1);
					Log.v(TAG, "Go to parent");
				} else {
					folders.add(this.current_folder);
					folders_p.add(folder_p);
				}
			}

			// The root gets no parent entry; on a refresh the top of folders supplies the parent
			// id, while during navigation current_folder still holds the folder being left, which
			// is the parent of the new one.
			if (folder != 0) {
				if (refresh)
					current_folder = folders.get(folders.size() - 1);
				MyFile iFile = new MyFile("<Parent Folder>", 0, true,
						current_folder);
				int folder_id = current_folder;
				iFile.isParent = true;
				Log.v(TAG, "add parent to folder:" + Integer.toString(folder_id));
				results.add(0, iFile);

			}
			// current_folder is updated only after the parent entry has been built from its old
			// value; changing this order would make the parent entry point to the folder itself.
			this.current_folder = folder;
			this.current_folder_p = folder_p;
			itemArray.addAll(results);
			itemAdapter.notifyDataSetChanged();
		} else
			Log.i(TAG, "false");
		Log.v(TAG, "After:" + folders.toString());
		Log.v(TAG, "After:" + folders_p.toString());
		// The title reads login@host (balance) followed by the path, so a login "u" in folders_p
		// ["","docs"] gives "u@host (balance) /docs/".
		if (isActionBarVisible) {
			String s = "";
			for (String t : folders_p)
				s += t + "/";
			String l = "";
			if (!login.isEmpty())
				l = login + "@" + site_host;
			ActionBar bar = this.getActionBar();
			Log.v(TAG, "b:" + api.ballance);
			bar.setTitle(l + " (" + api.ballance + ") " + s);
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_USE_LOGO);
		}
	}

	public static String md5(String s) {
		String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// Each byte is written in hex without zero padding, so bytes below 0x10 give a single
			// digit and the result can be shorter than 32 characters; any exception returns "".
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The task is a static nested class, so it holds only the explicit activity reference, which
	 * is cleared in detach and set in attach; it opens its own database connection and
	 * FileManagerAPI.
	 */
	static class UploadFileTask extends AsyncTask<QueueItem, Integer, Long> {
		private FileInputStream fileInputStream;
		private Integer current_chunk;
		/**
		 * Upper limit for one request body part: 3 × 1024 × 1024 = 3,145,728 bytes.
		 */
		int maxBufferSize = 1024 * 1024 * 3;
		MainActivity activity=null;
		public String urlServer = "";
		boolean failed = false;
		/**
		 * Set from the UI thread through setStopped and read by the background loops to end the
		 * upload early.
		 */
		boolean isUploadStopped=false;
		private QueueItem currentFile = null;
		private QueueDataSource db;
		public FileManagerAPI api;
		UploadFileTask(MainActivity a) {
			attach(a);

			db = new QueueDataSource(a);
			db.open();
			api = new FileManagerAPI(a.getString(R.string.site));
			Log.v(TAG, "urlServer:"+urlServer);
		}
		void detach() {
		    activity=null;
		  }
		void setStopped(boolean stop) {
			isUploadStopped=stop;
			  }
		void attach(MainActivity a) {
		    activity=a;
		  }
		@Override
		protected Long doInBackground(QueueItem... values) {
			QueueItem item = values[0];
			Log.v(TAG, "upload file " + item.filepath);
			// An entry without a sid gets the MD5 of a random double, stored with updateSID; an
			// entry that already has one keeps it, and the multipart boundary is built from it.
			if (item.sid==null || item.sid.isEmpty())
			{
			Double d = new SecureRandom().nextDouble();
			String sid = md5(d.toString());
			Log.v(TAG, sid);
			item.sid=sid;
			db.updateSID(item);
			}

			current_chunk = 0;
			currentFile = item;
			Log.v(TAG, "urlServer1:"+urlServer);
			File f = new File(item.filepath);
			// A path that is not a regular file fails the upload at once; File.length then returns
			// 0 as the result.
			if (!f.isFile()) {
				failed = true;
			} else {

				long totalSize = 0;
				try {
					fileInputStream = new FileInputStream(f);
					Time t_prev=new Time(); t_prev.setToNow();
					// Each pass sends one chunk in its own request while bytes remain and no stop
					// or failure has been seen.
					while (fileInputStream.available() > 0 && !isUploadStopped && !failed) {
						readChunk();
						// The counter grows by the full 3 MiB for each request, so a 7 MiB file
						// reports 9 MiB after its three requests.
						item.uploaded += maxBufferSize;
						totalSize+= maxBufferSize;
                        if (activity!=null){
							Time t_cur=new Time(); t_cur.setToNow();
							long dt= t_cur.toMillis(true) - t_prev.toMillis(true);
							// Speed is sampled only while an activity is attached and more than 3
							// s have passed: 6 MiB over 4000 ms gives 6,291,456 / 4 = 1,572,864
							// bytes per second, after which the sample restarts.
							if ( dt> 3000)
							{
							item.speed=totalSize/(dt/1000.0);
							t_prev.setToNow(); totalSize=0;
							}
						}
						publishProgress((int)item.uploaded);
						current_chunk++;
					}
					// The speed is cleared and one last progress update is posted even after a
					// stop or a failure.
					item.speed=0.0;
					publishProgress((int)item.uploaded);
					fileInputStream.close();					
					// compile file here
					if (!isUploadStopped && !failed)
					 failed = !api.compileFile(item, f.getName());
				} catch (Exception e) {failed = true;}
			}
			return f.length();

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// This runs on the UI thread and puts the task's updated item back at current_file_n
			// so the list shows the new progress and speed; the value passed in is not used.
			if (activity!=null) {
				// the queue list belongs to the UI thread
				if (activity.current_file_n < activity.queue.size())
					activity.queue.set(activity.current_file_n, currentFile);
				activity.queueAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			Log.v(TAG, "done");
			// A task that is detached when it finishes reports to neither callback.
			if (activity!=null){
			activity.queueAdapter.notifyDataSetChanged();
			if (failed)
				activity.uploadFileFailed();
			else
				activity.uploadFileFinished();
			}
		}

		public void readChunk() {
			DataOutputStream outputStream = null;
			// The boundary is the entry's sid with "---" in front, and each chunk is sent under
			// the part name file_ plus its index, such as file_0, file_1.
			String boundary = "---" + currentFile.sid;
			String fileName = "file_" + current_chunk.toString();
			try {
				URL url = new URL(urlServer);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestMethod("POST");

				connection.setRequestProperty("User-Agent", "XFS-Mobile");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				outputStream = new DataOutputStream(
						connection.getOutputStream());
				outputStream.writeBytes("--" + boundary + "\r\n");

				outputStream.writeBytes("Content-Disposition: form-data; name=\"sid\"\r\n\r\n");
				outputStream.writeBytes(currentFile.sid + "\r\n");

				outputStream.writeBytes("--" + boundary + "\r\n");
				outputStream.writeBytes("Content-Disposition: form-data; name=\""
						+ "file"
						+ "\"; filename=\""
						+ fileName
						+ "\"\r\n");
				outputStream
						.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

				int bytesAvailable = fileInputStream.available();
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				int nbytes = 0;
				// Bytes are copied until the 3 MiB limit is reached, the stream is empty or a stop
				// is seen; a short read leaves the rest for the next request.
				while ((bytesRead > 0) && (nbytes < maxBufferSize) && !isUploadStopped) {
					outputStream.write(buffer, 0, bytesRead);
					nbytes = nbytes + bytesRead;
					if (nbytes < maxBufferSize) {
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					} else
						bytesRead = 0;

				}
				outputStream.writeBytes("\r\n");

				outputStream.writeBytes("--" + boundary + "--" + "\r\n");

				// getResponseCode completes the request and reads the status, and any status other
				// than 200 fails the whole file; an exception anywhere here does the same.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					failed = true;
				connection.getResponseMessage();
				outputStream.flush();
				outputStream.close();
			} catch (Exception ex) {
				failed = true;
			}
		}

	}
}
