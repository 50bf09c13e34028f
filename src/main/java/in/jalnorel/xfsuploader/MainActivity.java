/*
 * Runs an Android client for a remote file host across three tabs. The Files tab browses server
 * folders through FileManagerAPI. The Queue tab lists local files that QueueDataSource stores for
 * upload, and the Stats tab shows per-day figures. Folder navigation keeps two parallel stacks of
 * folder ids and names; readFolder pushes and pops them, and onSaveInstanceState preserves them.
 * Uploads run one queue entry at a time in the nested UploadFileTask, whose result calls
 * uploadFileFinished or uploadFileFailed; both lead to nextFileUpload, which reloads the queue
 * from the database and starts the next task. The task is handed across rotation through
 * onRetainNonConfigurationInstance and reattached in onCreate.
 */
package in.jalnorel.xfsuploader;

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
import android.text.ClipboardManager;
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
import download.cryply.xfsuploader.QueueDataSource;
import download.cryply.xfsuploader.QueueItem;
import download.cryply.xfsuploader.QueueListAdapter;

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
 * The activity is itself the listener for item clicks, the start button and tab switches, so each
 * view registers this instance directly.
 */
public class MainActivity extends Activity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		View.OnClickListener,
		TabHost.OnTabChangeListener
{
	private static final String TAG = "XFS";
	private ListView mListView = null;
	private ListView qListView = null;
	private ArrayList<MyFile> itemArray;
	private MyListAdapter itemAdapter;
	/**
	 * In-memory copy of the upload queue. Reloads replace its contents rather than the reference,
	 * so queueAdapter keeps showing the same list object.
	 */
	private ArrayList<QueueItem> queue;
	private QueueListAdapter queueAdapter;
	private Button start_button = null;
	private FileManagerAPI api;
	/**
	 * Row index recorded when the context menu opens; the rename, delete, copy-link and open-link
	 * actions read it afterwards.
	 */
	private int last_selected_pos = 0;
	/**
	 * True while a run started from the button is active; startUpload reads it to decide whether
	 * the button stops or starts.
	 */
	private boolean uploading = false;
	BufferedInputStream buf_stream = null;
	private int current_file_id = 0;
	/**
	 * Index in queue of the entry being uploaded. It advances only on failure: a finished entry is
	 * deleted from the database, so after the reload the next entry slides into the same index.
	 */
	private int current_file_n = 0;
	private int current_tab = 0;
	private QueueDataSource db;
	/**
	 * Navigation stacks of folder ids and names, starting from root id 0 and an empty name.
	 * folders_p is joined with slashes to build the path shown in the title and stored with queued
	 * files.
	 */
	private ArrayList<Integer> folders;
	private ArrayList<String> folders_p;
	private int current_folder;
	private String current_folder_p;
	private boolean isAuthorized = false;
	/**
	 * Decides whether readFolder writes a title into the action bar; set in onCreate from screen
	 * height and API level.
	 */
	private boolean isActionBarVisible = false;
	private boolean isFirst = true;
	private MenuItem createFolderMenuItem = null;
	private MenuItem selectAllMenuItem = null;
	private boolean allSelected = false;
	/**
	 * Activity-side stop flag. nextFileUpload returns at once while it is set, and the running
	 * task is given its own copy through setStopped.
	 */
	private boolean isUploadStopped = true;
	/**
	 * Set after a successful upload so that the next tab switch reloads the file list.
	 */
	private boolean needRefresh = false;
	/**
	 * Start directory for the file picker; onActivityResult replaces it with the folder the files
	 * were last picked from.
	 */
	private String device_folder = Environment
			.getExternalStorageDirectory().toString();

	/**
	 * Supplies login_edit, password_edit and start_imm.
	 */
	private SharedPreferences appPreferences;

	private String login;
	private String pass;
	private String site_host = "";
	private String site = "";
	private TabHost tabHost;
	private LinearLayout tab1;
	/**
	 * Upload task currently or last running; it is kept across rotation.
	 */
	private UploadFileTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Lifts StrictMode's thread checks for the main thread, where this activity calls
		// FileManagerAPI methods such as auth, getFiles and getStats directly.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		site = getString(R.string.site);
		// site_host stays empty if the configured site is not a valid URL; it is used only in the
		// title and as the domain extra for SettingsActivity.
		try {
			site_host = new URL(site).getHost();
		} catch (Exception e) {
		}
		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		login = appPreferences.getString("login_edit", null);
		pass = appPreferences.getString("password_edit", null);
		// isFirst starts true on every new instance, including one created after rotation. So the
		// database is reopened and the stacks are reset to the root here, before the saved state
		// below overwrites them.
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
		// A task retained from the previous instance is reattached, so its progress and completion
		// callbacks reach this activity's queue and adapter.
		task = (UploadFileTask) getLastNonConfigurationInstance();
		if (task != null) {
			task.attach(this);
		}
		// Restores navigation and upload state. uploading is derived as the opposite of the stop
		// flag, so the start button keeps toggling the restored run correctly.
		if (savedInstanceState != null
				&& savedInstanceState.getStringArrayList("folders_p") != null) {
			folders_p = savedInstanceState.getStringArrayList("folders_p");
			folders = savedInstanceState.getIntegerArrayList("folders");
			current_folder = savedInstanceState.getInt("current_folder");
			current_file_n = savedInstanceState.getInt("current_file_n");
			isUploadStopped = savedInstanceState.getBoolean("isUploadStopped");
			uploading = !isUploadStopped;
			current_folder_p = savedInstanceState.getString("current_folder_p");
			current_tab = savedInstanceState.getInt("current_tab");
			Log.v(TAG, "after rotate:" + folders_p.toString());
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.v(TAG, "height:" + Integer.valueOf(dm.heightPixels).toString());
		// The action bar title is used only on displays taller than 500 pixels and on API levels
		// above 10. Otherwise onCreateOptionsMenu forces the menu items into the overflow.
		if (dm.heightPixels > 500) {
			try {
				new Build.VERSION();
				Log.v(TAG, "SDK:"
						+ Integer.valueOf(Build.VERSION.SDK_INT)
								.toString());
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					getActionBar();
					isActionBarVisible = true;
				} else {
					isActionBarVisible = false;
				}
			} catch (Exception e) {
				isActionBarVisible = false;
			}
		} else {
			isActionBarVisible = false;
		}
		qListView = (ListView) findViewById(R.id.queue);
		queueAdapter = new QueueListAdapter(this, queue);
		qListView.setAdapter(queueAdapter);
		mListView = (ListView) findViewById(R.id.list2);
		tabHost = (TabHost)findViewById(R.id.tabhost);  
		// setup must run before tabs are added, because the TabHost is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		// Tabs are added in the order Files, Queue, Stats, giving indices 0, 1 and 2; onTabChanged
		// and onOptionsItemSelected compare against these.
		TabHost.TabSpec filesSpec = tabHost.newTabSpec("Files");
		tab1 =(LinearLayout) findViewById(R.id.tab1);
		filesSpec.setContent(R.id.tab1);
		filesSpec.setIndicator("Files");
        TabHost.TabSpec queueSpec = tabHost.newTabSpec("Queue");
        queueSpec.setContent(R.id.tab2);
        queueSpec.setIndicator("Queue");
        tabHost.addTab(filesSpec);
        tabHost.addTab(queueSpec);
        TabHost.TabSpec statsSpec = tabHost.newTabSpec("Stats");
        statsSpec.setContent(R.id.tab3);
        statsSpec.setIndicator("Stats");
        tabHost.addTab(statsSpec);
        tabHost.setOnTabChangedListener(this);
		itemArray = new ArrayList<MyFile>();
		itemArray.clear();
		itemAdapter = new MyListAdapter(this, itemArray);
		mListView.setAdapter(itemAdapter);
		// api must exist before readFolder, which authenticates through it. readFolder is called
		// with init true so the restored stacks are not pushed again.
		api = new FileManagerAPI(site);
		Log.v(TAG, "1");
		readFolder(current_folder, current_folder_p, false, true);
		Log.v(TAG, "2");
		mListView.setLongClickable(true);
		mListView.setOnItemClickListener(this);
		// The list has no long-click listener set here, so long presses open the context menu
		// built in onCreateContextMenu.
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
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putStringArrayList("folders_p", folders_p);
		outState.putIntegerArrayList("folders", folders);
		outState.putInt("current_folder", current_folder);
		outState.putInt("current_file_n", current_file_n);
		outState.putBoolean("isUploadStopped", isUploadStopped);
		outState.putString("current_folder_p", current_folder_p);
		// Stores the visible tab so that current_tab can be restored from it.
		outState.putInt("current_tab", tabHost.getCurrentTab());
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the task before this instance goes away, so callbacks that arrive in between
		// are skipped by the activity null checks; onCreate reattaches it. Returns null if no
		// upload has been started.
		if (task != null) {
			task.detach();
		}
		return (task);
	}

	/**
	 * Uploads one QueueItem in the background as a series of multipart POSTs to urlServer, each
	 * carrying up to maxBufferSize bytes, then asks the API to assemble the parts. It holds the
	 * activity only between attach and detach. It opens its own database handle and API object;
	 * nextFileUpload copies the session and URLs into that object before execute.
	 */
	static class UploadFileTask extends AsyncTask<QueueItem, Integer, Long> {
		/**
		 * Zero-based chunk counter used in each part's filename, as in file_0, file_1.
		 */
		private Integer current_chunk;
		private FileInputStream fileInputStream;
		/**
		 * Chunk size of 3 * 1024 * 1024 = 3,145,728 bytes, so a 7,000,000-byte file goes out as
		 * three requests.
		 */
		int maxBufferSize = 3 * 1024 * 1024;
		MainActivity activity = null;
		public String urlServer = "";
		/**
		 * Set by any exception or non-200 response. It ends the chunk loop and makes onPostExecute
		 * call uploadFileFailed.
		 */
		boolean failed = false;
		/**
		 * Task-side stop flag, written from the UI thread through setStopped and checked between
		 * chunks and between reads.
		 */
		boolean isUploadStopped = false;

		private QueueDataSource db;
		private QueueItem currentFile = null;
		public FileManagerAPI api;

		UploadFileTask(MainActivity mainActivity) {
			attach(mainActivity);
			db = new QueueDataSource(mainActivity);
			db.open();
			api = new FileManagerAPI(mainActivity.getString(R.string.site));
			Log.v(TAG, "urlServer:" + urlServer);
		}

		void detach() {
			activity = null;
		}
		
		void setStopped(boolean what)
		{
			isUploadStopped = what;
		}

		void attach(MainActivity mainActivity) {
			activity = mainActivity;
		}

		@Override
		protected Long doInBackground(QueueItem... queueitems) {
			QueueItem item = queueitems[0];
			Log.v(TAG, "upload file " + item.filepath);
			// An item without a session id gets a new one: the MD5 hex of a random double's text,
			// stored through db.updateSID. The same value also forms the multipart boundary.
			if (item.sid==null || item.sid.isEmpty()) {
				String sid = Double.valueOf(new SecureRandom().nextDouble())
						.toString();
				sid = md5(sid);
				Log.v(TAG, sid);
				item.sid = sid;
				db.updateSID(item);
			}
			// Bytes counted since the last speed sample.
			long chunk_size = 0;
			current_chunk = 0;
			currentFile = item;
			Log.v(TAG, "urlServer1:" + urlServer);
			File file = new File(item.filepath);
			if (!file.isFile()) {
				failed = true;
			} else {
				try {
					FileInputStream fIn = new FileInputStream(file);
					fileInputStream = fIn;
					Time before = new Time();
					before.setToNow();
					// Each pass sends one chunk through readChunk, which reads from the shared
					// fileInputStream; the loop runs while available reports bytes left.
					while (fileInputStream.available() > 0 && !isUploadStopped && !failed) {
						readChunk();
						// Each chunk counts as a full maxBufferSize, not the bytes actually read;
						// for a 4,000,000-byte file the two passes add 6,291,456.
						item.uploaded += (long) maxBufferSize;
						chunk_size += maxBufferSize;
						if (activity != null) {
							Time time = new Time();
							time.setToNow();
							long delta_time = time.toMillis(true)
									- before.toMillis(true);
							// recompute the speed roughly every 3 seconds
							if (delta_time > 3000)
							{
								// Bytes per second over the sample window. For example, 6,291,456
								// bytes in 3,500 ms gives about 1,797,559 B/s.
								item.speed = chunk_size
										/ (delta_time / 1000.0);
								before.setToNow();
								chunk_size = 0;
							}
						}
						// onProgressUpdate ignores this value and re-reads currentFile instead.
						publishProgress((int) item.uploaded);
						current_chunk++;
					}
					// The speed is zeroed before the final publish, so the list stops showing a
					// rate once sending ends.
					item.speed = 0;
					
					publishProgress((int) item.uploaded);
					fIn.close();
					// compileFile joins the chunks only when no chunk failed and no stop was
					// requested. A stopped upload reaches onPostExecute as a success, and
					// uploadFileFinished then ignores it because the activity's own stop flag is
					// set.
					if (!isUploadStopped && !failed)
						failed = !api.compileFile(item, file.getName());
				} catch (Exception ex) {
					failed = true;
				}
			}
			// onPostExecute does not use the returned length; for a missing path File.length gives
			// 0.
			return file.length();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Copies the task's live item into the activity's queue at current_file_n. The size
			// check matters because a reload may have made the queue shorter.
			if (activity != null) {
				// the queue list belongs to the UI thread
				if (activity.current_file_n < activity.queue.size())
					activity.queue.set(activity.current_file_n, currentFile);
				activity.queueAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			Log.v(TAG, "done");
			// With no activity attached, as during rotation, the result is dropped and the run
			// does not move on to the next file.
			if (activity != null) {
				activity.queueAdapter.notifyDataSetChanged();
				if (failed)
					activity.uploadFileFailed();
				else
					activity.uploadFileFinished();
			}
		}

		/**
		 * Sends the next chunk from fileInputStream as one multipart POST with a sid field and a
		 * file part named file_<n>. The stream position carries over to the following call.
		 */
		public void readChunk() {
			// The boundary is three dashes plus sid. Each delimiter line prefixes two more dashes,
			// and the closing delimiter also ends with two.
			String boundary = "---" + currentFile.sid;
			String attachmentName = "file";
			String crlf = "\r\n";
			String twoHyphens = "--";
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
				DataOutputStream request = new DataOutputStream(
						connection.getOutputStream());
				request.writeBytes(twoHyphens + boundary + crlf);
				request.writeBytes("Content-Disposition: form-data; name=\"sid\""
						+ crlf);
				request.writeBytes(crlf);
				request.writeBytes(currentFile.sid + crlf);
				request.writeBytes(twoHyphens + boundary + crlf);
				request.writeBytes("Content-Disposition: form-data; name=\""
						+ attachmentName + "\"; filename=\""
						+ attachmentName + "_" + current_chunk.toString()
						+ "\"" + crlf);
				request.writeBytes("Content-Type: application/octet-stream"
						+ crlf);
				request.writeBytes(crlf);
				// Reads are sized by what available reports, capped at maxBufferSize in total. The
				// body ends early at end of stream or on a stop request.
				Integer bytesAvailable = fileInputStream.available();
				Integer bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				int totalbytesRead = 0;
				// For example, with 5,000,000 bytes left the first read asks for 3,145,728. If
				// that read fills the buffer, totalbytesRead reaches the limit, the loop ends, and
				// 1,854,272 bytes remain for the next call.
				while (bytesRead > 0 && (totalbytesRead < maxBufferSize)
						&& !isUploadStopped) {
					request.write(buffer, 0, bytesRead);
					totalbytesRead += bytesRead;
					if (totalbytesRead < maxBufferSize) {
						bytesAvailable = fileInputStream.available();
						bufferSize = Math
								.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0,
								bufferSize);
					} else {
						bytesRead = 0;
					}
				}
				request.writeBytes(crlf);
				request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
				// Reading the status completes the request; only status 200 counts as success.
				int serverResponseCode = connection.getResponseCode();
				String response = connection.getResponseMessage();
				if (serverResponseCode != HttpURLConnection.HTTP_OK)
					failed = true;
				request.flush();
				request.close();
			} catch (Exception e) {
				failed = true;
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		Log.v(TAG, "tab changed"+tabId);
		// current_tab mirrors the visible tab, so updateStat can restore it after rebuilding the
		// table.
		current_tab = tabHost.getCurrentTab();
		// Reloads the file list once after an upload finished, then clears the flag.
		if (needRefresh)
		{
			readFolder(current_folder, current_folder_p, false, true);
			needRefresh = false;
		}
		if (createFolderMenuItem!=null)
		{
			// The create-folder action is hidden on the Queue tab, index 1, and shown on the
			// others.
			if (tabHost.getCurrentTab()==1) {
				createFolderMenuItem.setVisible(false);
			} else {
				createFolderMenuItem.setVisible(true);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == start_button) {
			Log.v(TAG, "start_upload");
			startUpload();
		}
	}

	/**
	 * When a run is active, this stops both the activity and the running task. Otherwise it
	 * restarts from the first queue entry.
	 */
	public void startUpload() {
		if (uploading) {
			start_button.setText("Start upload");
			uploading = false;
			current_file_id = 0;
			isUploadStopped = true;
			if (task != null)
				task.setStopped(true);
		} else {
			uploading = true;
			current_file_n = 0;
			isUploadStopped = false;
			nextFileUpload();
		}
	}

	/**
	 * Reloads the queue from the database and starts a new UploadFileTask for the entry at
	 * current_file_n. The run ends when the index is past the end or the queue is empty. This is
	 * called to begin a run and after every finished or failed file.
	 */
	public void nextFileUpload() {
		if (isUploadStopped)
			return;
		else {
			ArrayList<QueueItem> fresh = db.getQueue();
			queue.clear();
			queue.addAll(fresh);
			queueAdapter.notifyDataSetChanged();
			if (queue.size()>0) {
				start_button.setText("Stop upload");
				Log.v(TAG, "FileN:" + Integer.valueOf(current_file_n).toString());
				if (current_file_n < queue.size()) {
					QueueItem item = queue.get(current_file_n);
					task = new UploadFileTask(this);
					// The task's API object gets this activity's session id and URLs, so it
					// uploads under the session that auth set up; urlServer is the upload URL plus
					// /up.cgi.
					task.api.SessionID = api.SessionID;
					task.api.server_url = api.server_url;
					task.api.api_url = api.api_url;
					task.api.upload_url = api.upload_url;
					Log.v(TAG, "upload_url:" + api.upload_url);
					task.urlServer = api.upload_url + "/up.cgi";
					Log.v(TAG, "urlServer0:" + task.urlServer);
					task.execute(item);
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
		// Ignored once the user has stopped the run. The finished entry is deleted, so after the
		// reload the next entry sits at the same current_file_n.
		if (!isUploadStopped) {
			needRefresh = true;
			QueueItem item = queue.get(current_file_n);
			db.deleteItem(item);
			Log.v(TAG, "upload done");
			nextFileUpload();
		}
	}

	public void uploadFileFailed() {
		// A failed entry stays in the database and is skipped by moving the index past it.
		current_file_n++;
		Log.v(TAG, "upload failed");
		nextFileUpload();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.v(TAG, "Click");
		MyFile item = itemArray.get(position);
		boolean isFolder = item.isFolder;
		boolean isParent = item.isParent;
		// Only folder rows navigate. The parent row has isParent set, so readFolder pops the
		// stacks instead of pushing.
		if (isFolder) {
			readFolder(item.id, item.filename, isParent, false);
		}
		Log.v(TAG, item.filename);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view,
			int position, long id) {
		Log.v(TAG, "LongPress");
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		new Build.VERSION();
		// Without the action bar title, on API levels above 10 every menu item is moved to the
		// overflow menu.
		if (!isActionBarVisible) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		}
		// Depends on the menu resource order: index 1 is create folder and index 2 is select all,
		// which onTabChanged and readFolder update.
		createFolderMenuItem = menu.getItem(1);
		selectAllMenuItem = menu.getItem(2);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "L:" + Integer.toString(v.getId()));
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Uses the adapter row id as the index into itemArray and keeps it in last_selected_pos
		// for the action handlers.
		int position = (int) info.id;
		last_selected_pos = position;
		MyFile item = itemArray.get(position);
		menu.setHeaderTitle("Actions [" + item.filename + "]");
		// Item ids 1 to 5 are the values onContextItemSelected dispatches on.
		menu.add(Menu.NONE, 1, 1, "Rename");
		menu.add(Menu.NONE, 2, 2, "Delete");
		menu.add(Menu.NONE, 3, 3, "Create Folder");
		menu.add(Menu.NONE, 4, 4, "Copy link to clipboard");
		menu.add(Menu.NONE, 5, 5, "Open link in browser");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();
		Log.v(TAG, "menu index:" + Integer.toString(menuItemIndex));
		if (menuItemIndex == 1) {
			rename();
		} else if (menuItemIndex == 2) {
			deleteSelected();
		} else if (menuItemIndex == 3) {
			createFolder();
		} else if (menuItemIndex == 4) {
			copyToClipboard();
		} else if (menuItemIndex == 5) {
			MyFile file = itemArray.get(last_selected_pos);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(file.link));
			startActivity(browserIntent);
		}
		return true;
	}

	public void copyToClipboard() {
		Log.v(TAG, "Copy to clipboard");
		MyFile item = itemArray.get(last_selected_pos);
		// Below API 11 only the text clipboard service exists. Later levels use ClipData, labelled
		// with the link itself.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(item.link);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(item.link, item.link));
		}
	}

	public void copyCheckedToClipboard() {
		String links = "";
		// Builds one newline-separated string: a checked folder adds whatever getFolderLinks
		// returns for it, and a checked file adds its own link. With nothing checked, the
		// clipboard receives an empty string.
		for (int i = 0; i < itemArray.size(); i++) {
			MyFile file = itemArray.get(i);
			if (file.checked) {
				if (file.isFolder)
				{
					links += api.getFolderLinks(file.id, 0) + "\n";
				}
				else
				{
					links += file.link + "\n";
				}
			}
		}
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(links);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(links, links));
		}
	}
	
	/**
	 * Fetches stats through the API and rebuilds the Stats table. Each day gets one five-column
	 * row: date, downloads/profit, sales/profit, refs and total.
	 */
	public void updateStat()
	{
		api.getStats();
		TextView ballance = (TextView)findViewById(R.id.ballance);
		ballance.setText(api.ballance);
		TextView space = (TextView)findViewById(R.id.space);
		space.setText(api.space);		
		TableLayout table = (TableLayout) findViewById(R.id.table1);
		table.setColumnStretchable(0, true);  
		table.setColumnStretchable(1, true);
		table.setColumnStretchable(2, true);  
		table.setColumnStretchable(3, true);
		table.setColumnStretchable(4, true);
		// Existing rows are removed first, so repeated calls do not stack duplicate rows.
		table.removeAllViews();
		Log.v(TAG,String.valueOf(api.stat.size()));
		tabHost.setCurrentTab(current_tab);
		for (int i=0;i<api.stat.size();i++)
		{
		    DayStat item = api.stat.get(i);
			TableRow row = new TableRow(this);
		    TextView tv1 = new TextView(this);
		    tv1.setText(item.date);
		    tv1.setPadding(1,1,5,1);
		    TextView tv2 = new TextView(this);
		    tv2.setText(item.downloads+"/"+item.profit_dl);
		    tv2.setPadding(1,1,5,1);
		    TextView tv3 = new TextView(this);
		    tv3.setText(item.sales+"/"+item.profit_sales);
		    tv3.setPadding(1,1,5,1);
		    TextView tv4 = new TextView(this);
		    tv4.setText(item.refs);
		    tv4.setPadding(1,1,5,1);
		    TextView tv5 = new TextView(this);
		    tv5.setText(item.total);
		    tv5.setPadding(1,1,5,1);
		    row.addView(tv1);
		    row.addView(tv2);
		    row.addView(tv3);
		    row.addView(tv4);
		    row.addView(tv5);
		    row.setLayoutParams(table.getLayoutParams());
		    table.addView(row);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.createfolder) {
			createFolder();
		} else if (item.getItemId() == R.id.selectall) {
			// Select all toggles. The title shows the next action, and the check state goes to the
			// visible tab's list: items on Files, index 0, and the queue otherwise. allSelected is
			// shared by both lists and reset by readFolder.
			if (allSelected) {
				selectAllMenuItem.setTitle("Select All");
			} else {
				selectAllMenuItem.setTitle("Select None");
			}
			if (tabHost.getCurrentTab()==0)
			{
				for (int i = 0; i < itemArray.size(); i++) {
					itemArray.get(i).checked = !allSelected;
				}
				itemAdapter.notifyDataSetChanged();
			}
			else
			{
				for (int i = 0; i < queue.size(); i++) {
					queue.get(i).checked = !allSelected;
				}
				queueAdapter.notifyDataSetChanged();				
			}
			allSelected = !allSelected;
		} else if (item.getItemId() == R.id.settings) {
			Log.v(TAG, "Run Settings");
			// Settings and the file picker both use request code 0. onActivityResult treats
			// RESULT_OK as a picked file list and RESULT_CANCELED as a return that needs the
			// credentials reread.
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("domain", site_host);
			startActivityForResult(i, 0);
			// startActivityForResult returns at once, so this reload uses the credentials held
			// before the settings screen opens; the refresh after editing happens in
			// onActivityResult.
			readFolder(current_folder, current_folder_p, false, true);
		} else if (item.getItemId() == R.id.addtoqueue) {
			Log.v(TAG, "Select file");
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			Log.v(TAG, Environment.getExternalStorageDirectory().toString());
			intent.putExtra("START_PATH",
					device_folder);
			intent.putExtra("CAN_SELECT_DIR", true);
			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
			startActivityForResult(intent, 0);

		} else if (item.getItemId() == R.id.deleteitem) {

			// Deletes checked server items on the Files tab and checked queue entries otherwise.
			if (tabHost.getCurrentTab()==0)
			deleteChecked();
			else
			deleteCheckedFromQueue();
		} else if (item.getItemId() == R.id.copytoclipboard) {
			copyCheckedToClipboard();
		}
		return true;
	}

	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		// Each readable regular file is queued with the current server folder id and the joined
		// folders_p path; the stack '', 'docs' gives '/docs/'. The chosen folder becomes the next
		// start path for the picker.
		if (resultCode == Activity.RESULT_OK) {
			Log.v(TAG, "current_folder:" + Integer.valueOf(current_folder));
			String device_folder = data.getStringExtra("RESULT_PATH");
			this.device_folder = device_folder;
			Log.v(TAG, this.device_folder);
			String selected[] = data
					.getStringArrayExtra("selectedFiles");
			Log.v(TAG, "selected:" + Integer.valueOf(selected.length));
			for (int i = 0; i < selected.length; i++) {
				String filename = device_folder + "/" + selected[i];
				Log.v(TAG, "aa:" + filename);
				File file = new File(filename);
				if (file.isFile() && file.canRead()) {
					Log.v(TAG, "got file ok" + filename);
					StringBuilder builder = new StringBuilder();
					for (String folder : folders_p) {
						builder.append(folder);
						builder.append("/");
					}
					db.addFile(filename, current_folder, builder.toString());
					// Switches to the Queue tab once at least one file has been queued.
					tabHost.setCurrentTab(1); 
				}
			}
			queue.clear();
			queue.addAll(db.getQueue());
			queueAdapter.notifyDataSetChanged();
			// With the start_imm preference on, a run begins right away unless one is already
			// active.
			boolean start_after_add = appPreferences.getBoolean("start_imm", false);
			if (!uploading && start_after_add)
				startUpload();
		} else {
			// The credentials are reread from preferences, then the folder and the stats are
			// reloaded.
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.v(TAG,"got file cancel");
				login = appPreferences.getString("login_edit", null);
				pass = appPreferences.getString("password_edit", null);
				Log.v(TAG, "login:" + login);
				readFolder(current_folder, current_folder_p, false, true);
				updateStat();
			}
		}
	}
	
	public void deleteCheckedFromQueue()
	{
		// Checked rows are deleted from the database first and the list is then reloaded from it,
		// so nothing is removed from queue while the loop runs.
		for (int i=0; i<queue.size();i++)
		{
			QueueItem item = queue.get(i);
			if (item.checked)
			{
				db.deleteItem(item);
			}
		}
		queue.clear();
		queue.addAll(db.getQueue());
		queueAdapter.notifyDataSetChanged();
	}

	public void deleteChecked() {
		// Sends one delete per checked row, choosing the folder or file call, and then reloads the
		// current folder once.
		for (int i=0;i<itemArray.size();i++)
		{
			MyFile file = itemArray.get(i);
			if (file.checked)
			{
				if (file.isFolder)
					api.deleteFolder(file.id);
				else
					api.deleteFile(file.id);
			}
		}
		readFolder(current_folder, current_folder_p,
				false, true);
	}	

	public void deleteSelected() {
		// Acts on the row whose context menu was opened.
		MyFile item = itemArray.get(last_selected_pos);
		Log.v(TAG, "Delete:" + item.filename);
		if (item.isFolder)
			api.deleteFolder(item.id);
		else
			api.deleteFile(item.id);
		readFolder(current_folder, current_folder_p,
				false, true);
	}

	public void rename() {
		int pos = mListView.getSelectedItemPosition();
		// The row comes from last_selected_pos; pos from getSelectedItemPosition is only logged.
		final MyFile file = itemArray.get(last_selected_pos);
		Log.v(TAG, file.filename);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Rename");
		alert.setMessage("Name");
		final EditText input = new EditText(this);
		input.setText(file.filename);
		alert.setView(input);
		// The rename call and reload run only when Ok is pressed, and the typed name is passed as
		// is, even when empty.
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if (file.isFolder)
				{
					api.renameFolder(value, file.id);
				}
				else
				{	
					api.renameFile(value, file.id);
				}
				readFolder(current_folder, current_folder_p,
						false, true);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
		Log.v(TAG, Integer.toString(pos));
	}

	public void createFolder() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Create folder");
		alert.setMessage("Folder name");
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// Creates the folder under the folder currently shown, then reloads that folder.
				api.createFolder(value, current_folder);
				readFolder(current_folder, current_folder_p,
						false, true);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Loads folder_id into itemArray, authenticating first when needed, and keeps the navigation
	 * stacks in step. Entering a child pushes, going to the parent pops, and init reloads without
	 * touching the stacks. A failed auth opens settings; a null listing shows api.last_error.
	 */
	public void readFolder(int folder_id, String folder_name, boolean isParent,
			boolean init) {
		Log.v(TAG, "read folder");
		ArrayList<MyFile> itemsNew = new ArrayList<MyFile>();
		// The list is cleared before loading, so after a failed auth or a null listing the Files
		// tab stays empty.
		itemArray.clear();
		allSelected = false;
		needRefresh = false;
		if (selectAllMenuItem != null)
			selectAllMenuItem.setTitle("Select All");
		boolean auth = isAuthorized;
		// auth becomes true only if api.auth succeeds, and a successful login also fills the stats
		// table.
		if (!isAuthorized) {
			auth = api.auth(login, pass);
			if (!auth) {
				Log.v(TAG, "not authorized");
				Intent i = new Intent(this, SettingsActivity.class);
				startActivityForResult(i, 0);
				return;
			} else {
				Log.v(TAG, "not authorized");
				updateStat();
			}
		}
		Log.v(TAG, "read Folder:" + Integer.toString(folder_id));
		Log.v(TAG, "Before:" + folders.toString());
		Log.v(TAG, "Before:" + folders_p.toString());
		if (auth) {
			itemsNew = api.getFiles(folder_id);
			if (itemsNew != null) {
				Log.v(TAG, "folder_name:" + folder_name);
				if (!init) {
					// Going up pops one entry from each stack. current_folder first takes the id
					// below the top, which the parent row created below receives, and is then set
					// to folder_id.
					if (isParent) {
						current_folder = folders
								.get(folders.size() - 2);
						current_folder_p = folders_p.get(
								folders_p.size() - 2).toString();
						folders.remove(folders.size() - 1);
						folders_p.remove(folders_p.size() - 1);
						Log.v(TAG, "Go to parent");
					} else {
						// Entering a child pushes the id of the folder being left and the name of
						// the folder entered.
						folders.add(current_folder);
						folders_p.add(folder_name);
					}
				}
				// Every folder except the root, id 0, gets a parent row at the top of the list,
				// marked isParent so that clicking it goes back up.
				if (folder_id != 0) {
					if (init) {
						current_folder = folders
								.get(folders.size() - 1);
					}
					MyFile parent = new MyFile("<Parent Folder>", 0,
							true, current_folder);
					int curr_folder = current_folder;
					parent.isParent = true;
					Log.v(TAG,
							"add parent to folder:"
									+ Integer.toString(curr_folder));
					itemsNew.add(0, parent);
				}
				// The current folder and its name are set to what was just loaded, whichever
				// branch ran above.
				current_folder = folder_id;
				current_folder_p = folder_name;
				itemArray.addAll(itemsNew);
				itemAdapter.notifyDataSetChanged();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(api.last_error);
				alert.setTitle("Error");
				alert.setPositiveButton("OK", null);
				alert.setCancelable(true);
				alert.create().show();
				return;
			}
		} else {
			Log.i(TAG, "false");
		}
		Log.v(TAG, "After:" + folders.toString());
		Log.v(TAG, "After:" + folders_p.toString());
		// The title shows login@host, the balance from the API and the joined path; the stack '',
		// 'a', 'b' yields '/a/b/'.
		if (isActionBarVisible) {
			StringBuilder builder = new StringBuilder();
			for (String folder : folders_p) {
				builder.append(folder);
				builder.append("/");
			}
			String title = "";
			if (!login.isEmpty())
				title = login + "@" + site_host;
			ActionBar actionBar = getActionBar();
			Log.v(TAG, "b:" + this.api.ballance);
			actionBar.setTitle(title + " (" + this.api.ballance + ") "
					+ builder.toString());
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
					| ActionBar.DISPLAY_SHOW_TITLE);
		}
	}

	/**
	 * Returns the MD5 of the string's platform-default bytes as lowercase hex, or an empty string
	 * if the digest fails. Bytes are written without zero padding, so 0x0a becomes 'a' and the
	 * result can be shorter than 32 characters.
	 */
	public static String md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer
						.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
