/*
 * Lets the user browse a remote folder tree through FileManagerAPI, queue local files for upload,
 * push them to the server in chunks, and view earnings stats across three tabs (Files, Queue,
 * Stats). Queued files live in a QueueDataSource database, and `queue` is the UI copy of it,
 * reloaded after every change. startUpload and nextFileUpload start one UploadFileTask per queue
 * entry. When a task ends it calls back uploadFileFinished or uploadFileFailed, which starts the
 * next entry. Folder navigation uses the parallel stacks `folders` and `folders_p`, which
 * readFolder maintains. A running task survives rotation by being detached in
 * onRetainNonConfigurationInstance and reattached in onCreate.
 */
package ir.solmevan.xfsuploader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import download.cryply.xfsuploader.DayStat;
import download.cryply.xfsuploader.FileDialog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

public class MainActivity extends Activity implements OnItemClickListener,
		OnItemLongClickListener, OnClickListener, OnTabChangeListener {

	/**
	 * Log tag shared with the nested UploadFileTask.
	 */
	private static final String TAG = "XFS";

	private ListView mListView;
	private ListView qListView;

	private Button start_button;
	private TabHost tabHost;
	private LinearLayout tab1;

	/**
	 * Backing list of the Files tab adapter; readFolder clears and refills this same instance so
	 * itemAdapter keeps pointing at it.
	 */
	private ArrayList<MyFile> itemArray;
	private QueueDataSource db;
	/**
	 * UI copy of the upload queue; it is always refreshed with clear plus addAll from
	 * db.getQueue() so queueAdapter's reference stays valid.
	 */
	private ArrayList<QueueItem> queue;
	private QueueListAdapter queueAdapter;
	private FileManagerAPI api;
	private MyListAdapter itemAdapter;
	private MenuItem createFolderMenuItem;
	private MenuItem selectAllMenuItem;

	/**
	 * Row index recorded by onCreateContextMenu; rename, deleteSelected, copyToClipboard and "Open
	 * link" all act on this row.
	 */
	private int last_selected_pos = 0;
	/**
	 * Drives the Start/Stop toggle in startUpload, while isUploadStopped gates nextFileUpload and
	 * uploadFileFinished; both are flipped together.
	 */
	private boolean uploading = false;
	BufferedInputStream buf_stream = null;
	private int current_file_id = 0;
	/**
	 * Index into `queue` of the entry being uploaded. It stays put on success because the finished
	 * row is deleted and the list shifts up, and it advances by one on failure.
	 */
	private int current_file_n = 0;
	private String login;
	private String pass;
	private SharedPreferences appPreferences;
	private int current_tab = 0;
	private boolean isAuthorized = false;
	private boolean isActionBarVisible = false;
	private boolean isFirst = true;
	private boolean allSelected = false;
	private boolean isUploadStopped = true;
	/**
	 * Set after each successful upload; the next tab change reloads the remote folder so newly
	 * uploaded files show up.
	 */
	private boolean needRefresh = false;
	/**
	 * Ids of the ancestors of the current folder, starting from root 0; the last element is the
	 * parent of current_folder whenever current_folder is not root.
	 */
	private ArrayList<Integer> folders;
	/**
	 * Folder names from the root ("") down to the current folder; joined with "/" they form the
	 * path shown in the action bar and stored with queued files.
	 */
	private ArrayList<String> folders_p;
	private String current_folder_p;
	private int current_folder;

	/**
	 * Starting directory for the file picker, replaced by the directory chosen last.
	 */
	private String device_folder = Environment.getExternalStorageDirectory()
			.toString();
	private String site_host = "";
	private String site = "";

	/**
	 * Upload task in progress, if any; handed over across configuration changes so the upload
	 * keeps running.
	 */
	private UploadFileTask task = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Lifts all StrictMode thread checks on the main thread, because UI handlers such as
		// readFolder, updateStat and the delete and rename actions call the api directly.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		site = getString(R.string.site);
		// If R.string.site is not a valid URL, site_host stays "" and the action bar title shows
		// no host.
		try {

			URL u = new URL(site);
			site_host = u.getHost();

		} catch (Exception e) {
		}

		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		login = appPreferences.getString("login_edit", null);
		pass = appPreferences.getString("password_edit", null);

		// Opens the queue database, loads the queue and seeds both navigation stacks with the root
		// entry (id 0, name "").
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

		// A task handed over by onRetainNonConfigurationInstance is reattached so its progress and
		// completion callbacks reach this new instance.
		task = (UploadFileTask) getLastNonConfigurationInstance();

		if (task != null) {
			task.attach(this);
		}

		// The presence of "folders_p" marks a saved state from onSaveInstanceState; uploading is
		// rebuilt as the inverse of isUploadStopped.
		if (savedInstanceState != null) {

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
				Log.v("XFS", "after rotate:" + folders_p.toString());
			}
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.v("XFS", "height:" + Integer.valueOf(dm.heightPixels).toString());
		// The action bar title is used only on displays taller than 500 px running an API level
		// above 10; in every other case isActionBarVisible stays false, readFolder skips the
		// title, and onCreateOptionsMenu moves menu items into the overflow.
		if (dm.heightPixels > 500) {
			try {

				Build.VERSION vers = new Build.VERSION();

				Log.v("XFS",
						"SDK:" + Integer.valueOf(vers.SDK_INT).toString());

				if (vers.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					// Calling getActionBar works as a probe: any exception falls to the catch and
					// turns the title feature off.
					ActionBar actionBar = getActionBar();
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
		tabHost = (TabHost) findViewById(R.id.tabhost);

		tabHost.setup();

		// Tab indexes follow the order added here: 0 Files, 1 Queue, 2 Stats. onTabChanged,
		// onOptionsItemSelected and onActivityResult compare against these numbers.
		TabSpec filesSpec = tabHost.newTabSpec("Files");
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		filesSpec.setContent(R.id.tab1);
		filesSpec.setIndicator("Files");

		TabSpec queueSpec = tabHost.newTabSpec("Queue");
		queueSpec.setContent(R.id.tab2);
		queueSpec.setIndicator("Queue");

		tabHost.addTab(filesSpec);
		tabHost.addTab(queueSpec);

		TabSpec statsSpec = tabHost.newTabSpec("Stats");
		statsSpec.setContent(R.id.tab3);
		statsSpec.setIndicator("Stats");

		tabHost.addTab(statsSpec);
		tabHost.setOnTabChangedListener(this);

		itemArray = new ArrayList<MyFile>();
		itemArray.clear();

		itemAdapter = new MyListAdapter(this, itemArray);
		mListView.setAdapter(itemAdapter);

		// Must exist before readFolder below, which authenticates and lists files through it.
		api = new FileManagerAPI(site);

		Log.v(TAG, "1");

		// With refresh true, the stacks are left as restored and the current folder is simply
		// reloaded.
		readFolder(current_folder, current_folder_p, false, true);

		Log.v(TAG, "2");

		mListView.setLongClickable(true);
		mListView.setOnItemClickListener(this);

		registerForContextMenu(mListView); // allows the ListView to have a

		// context menu

		start_button = (Button) findViewById(R.id.start_button);

		start_button.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

	}

	/**
	 * Saves the navigation stacks and upload flags for onCreate to restore; the task itself
	 * travels through onRetainNonConfigurationInstance instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putStringArrayList("folders_p", folders_p);
		outState.putIntegerArrayList("folders", folders);
		outState.putInt("current_folder", current_folder);
		outState.putInt("current_file_n", current_file_n);
		outState.putBoolean("isUploadStopped", isUploadStopped);
		outState.putString("current_folder_p", current_folder_p);
		outState.putInt("current_tab", tabHost.getCurrentTab());
	}

	/**
	 * Detaches the task so its callbacks skip the activity being destroyed; the returned object is
	 * what getLastNonConfigurationInstance yields in the next onCreate.
	 */
	@Override
    public Object onRetainNonConfigurationInstance() {
        if (task!=null) {
            task.detach();
        }

        return(task);
    }

	@Override
	public void onClick(View v) {

		if (v == start_button) {
			Log.v(TAG, "start_upload");
			startUpload();
		}
	}

	/**
	 * Runs the reload deferred by needRefresh and hides "Create Folder" while the Queue tab (index
	 * 1) is shown.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Log.v(TAG, "tab changed" + tabId);
		current_tab = tabHost.getCurrentTab();
		if (needRefresh) {

			readFolder(current_folder, current_folder_p, false, true);
			needRefresh = false;
	}

		if (createFolderMenuItem != null) {
			if (tabHost.getCurrentTab() == 1) {
				createFolderMenuItem.setVisible(false);
			} else {
				createFolderMenuItem.setVisible(true);
			}

		}

	}

	/**
	 * Toggles uploading. Stopping sets the task's flag, which the chunk loop in doInBackground and
	 * the copy loop in readChunk check, and the unfinished entry stays in the database.
	 */
	public void startUpload() {

		if (uploading) {
			start_button.setText("Start upload");
			uploading = false;
			current_file_id = 0;
			isUploadStopped = true;
			if (task != null) {
				task.setStopped(true);
			}
		} else {
			// Each start begins again from the first queue entry.
			uploading = true;
			current_file_n = 0;
			isUploadStopped = false;
			nextFileUpload();
		}
	}

	/**
	 * Reloads the queue from the database before each file, since finished entries are deleted.
	 * Example: queue A, B, C with index 0. A succeeds and is deleted, so index 0 now selects B. If
	 * B fails, the index becomes 1 and selects C. Once the index reaches the queue size, uploading
	 * ends.
	 */
	public void nextFileUpload() {

		if (!isUploadStopped) {

			ArrayList<QueueItem> newQueue = db.getQueue();
			queue.clear();
			queue.addAll(newQueue);

			queueAdapter.notifyDataSetChanged();

			if (queue.size() > 0) {

				start_button.setText("Stop upload");

				Log.v(TAG, "FileN:" + Integer.valueOf(current_file_n).toString());

				if (current_file_n < queue.size()) {
					QueueItem current = queue.get(current_file_n);
					// A new task is built per file because an AsyncTask can execute only once. It
					// gets this api's session and URLs so its own FileManagerAPI can call
					// compileFile under the same login.
					task = new UploadFileTask(this);
					task.api.SessionID = api.SessionID;
					task.api.server_url = api.server_url;
					task.api.api_url = api.api_url;
					task.api.upload_url = api.upload_url;

					Log.v(TAG, "upload_url:" + api.upload_url);
					// Endpoint that receives each multipart chunk POST from readChunk.
					task.urlServer = api.upload_url + "/up.cgi";
					Log.v(TAG, "urlServer0:" + task.urlServer);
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

	/**
	 * Ignored after a stop. Otherwise it deletes the finished row and starts the next file without
	 * advancing current_file_n.
	 */
	public void uploadFileFinished() {

		if (!isUploadStopped) {
			needRefresh = true;
			QueueItem current = queue.get(current_file_n);
			db.deleteItem(current);
			Log.v(TAG, "upload done");
			nextFileUpload();
		}
	}

	/**
	 * Skips the failed entry, leaving it in the database; nextFileUpload does nothing if the
	 * upload was stopped meanwhile.
	 */
	public void uploadFileFailed() {

		current_file_n++;
		Log.v(TAG, "upload failed");
		nextFileUpload();

	}

	/**
	 * Only folder rows navigate; the "<Parent Folder>" row carries isParent, so readFolder pops
	 * the stacks instead of pushing.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View item,
			final int pos, final long id) {
		Log.v(TAG, "Click");
		final MyFile itemValue = (MyFile) itemArray.get(pos);
		boolean go_to_parent = false;
		boolean isFolder = itemValue.isFolder;
		if (isFolder) {
			go_to_parent = itemValue.isParent;
			readFolder(itemValue.id, itemValue.filename, go_to_parent, false);
		}

		Log.v(TAG, itemValue.filename);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent,
			final View item, final int pos, final long id) {
		Log.v(TAG, "LongPress");

		return true;
	}

	/**
	 * On devices where an action bar exists but the title feature is off, every item is forced
	 * into the overflow menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.mainmenu, menu);

		Build.VERSION vers = new Build.VERSION();
		if (!isActionBarVisible && (vers.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {

			for (int i = 0; i < menu.size(); i++) {
				MenuItem mi = menu.getItem(i);
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			}

		}

		// Relies on R.menu.mainmenu listing create-folder second and select-all third.
		createFolderMenuItem = menu.getItem(1);
		selectAllMenuItem = menu.getItem(2);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		Log.v(TAG, "L:" + Integer.toString(v.getId()));
		// Uses the adapter row id as the index into itemArray; the item ids 1 to 5 added below are
		// dispatched in onContextItemSelected.
		int pos = (int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id;

		last_selected_pos = pos;

		MyFile itemValue = (MyFile) itemArray.get(pos);

		menu.setHeaderTitle("Actions [" + itemValue.filename + "]");
		menu.add(0, 1, 1, "Rename"); // groupId, itemId, order, title
		menu.add(0, 2, 2, "Delete");
		menu.add(0, 3, 3, "Create Folder");
		menu.add(0, 4, 4, "Copy link to clipboard");
		menu.add(0, 5, 5, "Open link in browser");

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
			MyFile itemValue = (MyFile) itemArray.get(last_selected_pos);

			Intent myHttpIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(itemValue.link));
			startActivity(myHttpIntent);
		}
		return true;
	}

	/**
	 * Below Honeycomb the older text-only clipboard service is used; otherwise a ClipData carries
	 * the link as both label and text.
	 */
	public void copyToClipboard() {
		Log.v(TAG, "Copy to clipboard");
		int pos = mListView.getSelectedItemPosition();
		MyFile itemValue = (MyFile) itemArray.get(last_selected_pos);
		String clip = itemValue.link;
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(clip);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip1 = android.content.ClipData
					.newPlainText(clip, clip);
			clipboard.setPrimaryClip(clip1);
		}
	}

	/**
	 * Builds one line per checked row, expanding a checked folder through api.getFolderLinks(id,
	 * 0); with nothing checked the clipboard receives an empty string.
	 */
	public void copyCheckedToClipboard() {
		String clip = "";
		for (int i = 0; i < itemArray.size(); i++) {
			final MyFile itemValue1 = itemArray.get(i);
			if (itemValue1.checked) {
				if (itemValue1.isFolder) {
					String folderLinks = api.getFolderLinks(itemValue1.id, 0);
					clip += folderLinks + "\n";
				} else {
					clip += itemValue1.link + "\n";
				}
			}
		}

		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(clip);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip1 = android.content.ClipData
					.newPlainText(clip, clip);
			clipboard.setPrimaryClip(clip1);
		}

	}

	/**
	 * Fetches stats through the api and then reads its ballance, space and stat fields. The table
	 * is rebuilt on every call, one row per DayStat, with columns for date, downloads/profit,
	 * sales/profit, refs and total.
	 */
	public void updateStat() {

		api.getStats();
		TextView ballance_tv = (TextView) findViewById(R.id.ballance);
		TextView space_tv = (TextView) findViewById(R.id.space);
		ballance_tv.setText(api.ballance);
		space_tv.setText(api.space);
		TableLayout hsv = (TableLayout) findViewById(R.id.table1);
		hsv.setColumnStretchable(0, true);
		hsv.setColumnStretchable(1, true);
		hsv.setColumnStretchable(2, true);
		hsv.setColumnStretchable(3, true);
		hsv.setColumnStretchable(4, true);

		hsv.removeAllViews();
		Log.v(TAG, String.valueOf(api.stat.size()));

		// Reselects the stored tab, which is how a tab saved before rotation comes back once
		// readFolder has called this method.
		tabHost.setCurrentTab(current_tab);

		for (int i = 0; i < api.stat.size(); i++) {
			DayStat s = api.stat.get(i);
			TableRow tr = new TableRow(this);
			TextView t1 = new TextView(this);
			t1.setText(s.date);
			t1.setPadding(1, 1, 5, 1);
			TextView t2 = new TextView(this);
			t2.setText(s.downloads + "/" + s.profit_dl);
			t2.setPadding(1, 1, 5, 1);
			TextView t3 = new TextView(this);
			t3.setText(s.sales + "/" + s.profit_sales);
			t3.setPadding(1, 1, 5, 1);
			TextView t4 = new TextView(this);
			t4.setText(s.refs);
			t4.setPadding(1, 1, 5, 1);
			TextView t5 = new TextView(this);
			t5.setText(s.total);
			t5.setPadding(1, 1, 5, 1);

			tr.addView(t1);
			tr.addView(t2);
			tr.addView(t3);
			tr.addView(t4);
			tr.addView(t5);

			tr.setLayoutParams(hsv.getLayoutParams());

			hsv.addView(tr);

		}

	}

	/**
	 * Select All flips every row on the visible tab, and the title always names the action the
	 * next tap will perform.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		if (item.getItemId() == R.id.createfolder) {
			createFolder();

		} else if (item.getItemId() == R.id.selectall) {
			if (allSelected) {

				selectAllMenuItem.setTitle("Select All");
			} else {

				selectAllMenuItem.setTitle("Select None");
			}
			if (tabHost.getCurrentTab() == 0) {
				for (int i = 0; i < itemArray.size(); i++) {

					final MyFile itemValue1 = itemArray.get(i);
					itemValue1.checked = !allSelected;
				}
				itemAdapter.notifyDataSetChanged();
			} else {
				for (int i = 0; i < queue.size(); i++) {

					final QueueItem itemValue1 = queue.get(i);
					itemValue1.checked = !allSelected;
				}
				queueAdapter.notifyDataSetChanged();
			}
			allSelected = allSelected ? false : true;
		} else if (item.getItemId() == R.id.settings) {
			Log.v(TAG, "Run Settings");
			Intent myIntent = new Intent(MainActivity.this,
					SettingsActivity.class);

			// Both the settings screen and the file picker use request code 0, so onActivityResult
			// tells them apart by result code only.
			myIntent.putExtra("domain", site_host);
			startActivityForResult(myIntent, 0);

			readFolder(current_folder, current_folder_p, false, true);

		} else if (item.getItemId() == R.id.addtoqueue) {

			Log.v(TAG, "Select file");
			// The file picker starts in device_folder, allows directories, and returns RESULT_PATH
			// plus the selectedFiles names.
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			Log.v(TAG, Environment.getExternalStorageDirectory().toString());
			intent.putExtra("START_PATH", device_folder);
			intent.putExtra("CAN_SELECT_DIR", true);
			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);

			startActivityForResult(intent, 0);
		} else if (item.getItemId() == R.id.deleteitem) {
			if (tabHost.getCurrentTab() == 0) {
				deleteChecked();
			} else
				deleteCheckedFromQueue();
		} else if (item.getItemId() == R.id.copytoclipboard) {
			copyCheckedToClipboard();

		}
		return true;
	}

	/**
	 * RESULT_OK is treated as a picker result. Each readable regular file is queued with the
	 * current remote folder id and the path built from folders_p, for example ["", "docs", "pics"]
	 * gives "/docs/pics/". The queue tab is then shown, and the upload starts at once if the
	 * start_imm preference is set.
	 */
	@Override
	synchronized public void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			Log.v(TAG, "current_folder:" + Integer.valueOf(current_folder));
			String filePath = data.getStringExtra("RESULT_PATH");
			device_folder = filePath;
			Log.v(TAG, filePath);

			String[] f = data.getStringArrayExtra("selectedFiles");
			Log.v(TAG, "selected:" + Integer.valueOf(f.length));

			for (int i = 0; i < f.length; i++) {
				String filePath1 = filePath + "/" + f[i];
				Log.v(TAG, "aa:" + filePath1);
				File file = new File(filePath1);

				if (file.isFile() && file.canRead()) {
					Log.v(TAG, "got file ok" + filePath1);

					StringBuilder folder_name = new StringBuilder();

					for (String key : folders_p) {
						folder_name.append(key).append("/");
					}

					db.addFile(filePath1, current_folder,
							folder_name.toString());
					tabHost.setCurrentTab(1);

				}
			}

			queue.clear();
			ArrayList<QueueItem> newQueue = db.getQueue();

			queue.addAll(newQueue);
			queueAdapter.notifyDataSetChanged();

			boolean start_imm = appPreferences
					.getBoolean("start_imm", false);

			if ((!uploading) && start_imm) {
				startUpload();
			}

		} else if (resultCode == RESULT_CANCELED) {
			// A canceled result also covers returning from settings, so the credentials are reread
			// before the folder and stats are reloaded.
			Log.v(TAG, "got file cancel");

			login = appPreferences.getString("login_edit", null);
			pass = appPreferences.getString("password_edit", null);
			Log.v(TAG, "login:" + login);
			readFolder(current_folder, current_folder_p, false, true);
			updateStat();

		}
	}

	/**
	 * Removes every checked entry from the database, then reloads the list from it rather than
	 * editing `queue` in place.
	 */
	public void deleteCheckedFromQueue() {
		for (int i = 0; i < queue.size(); i++) {

			final QueueItem itemValue = queue.get(i);
			if (itemValue.checked != false) {
				db.deleteItem(itemValue);
			}
		}
		queue.clear();

		ArrayList<QueueItem> newQueue = db.getQueue();
		queue.addAll(newQueue);
		queueAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes each checked row remotely, choosing the folder or file call by row type, then
	 * reloads the current folder.
	 */
	public void deleteChecked() {
		for (int i = 0; i < itemArray.size(); i++) {
			final MyFile itemValue1 = itemArray.get(i);
			if (itemValue1.checked != false) {
				if (itemValue1.isFolder) {
					api.deleteFolder(itemValue1.id);
				} else {
					api.deleteFile(itemValue1.id);
				}
			}
		}
		readFolder(current_folder, current_folder_p, false, true);
	}

	public void deleteSelected() {
		final MyFile item1 = itemArray.get(last_selected_pos);
		Log.v(TAG, "Delete:" + item1.filename);
		if (item1.isFolder) {
			api.deleteFolder(item1.id);
		} else {
			api.deleteFile(item1.id);
		}
		readFolder(current_folder, current_folder_p, false, true);
	}

	/**
	 * Opens a dialog prefilled with the current name; OK sends the new name through the folder or
	 * file rename call and reloads the folder.
	 */
	public void rename() {
		final int position = mListView.getSelectedItemPosition();
		final MyFile item1 = itemArray.get(last_selected_pos);
		Log.v(TAG, item1.filename);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Rename");
		alert.setMessage("Name");

		final EditText input = new EditText(this);
		input.setText(item1.filename);
		alert.setView(input);
		alert.setPositiveButton(
				"Ok",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						if (item1.isFolder) {
							api.renameFolder(value, item1.id);
						} else {
							api.renameFile(value, item1.id);
						}
						readFolder(current_folder, current_folder_p, false,
								true);
					}
				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
		Log.v(TAG, Integer.toString(position));

	}

	/**
	 * The new folder is created inside current_folder as it stands when OK is pressed.
	 */
	public void createFolder() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Create folder");
		alert.setMessage("Folder name");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						String value = input.getText().toString();

						api.createFolder(value, current_folder);
						readFolder(current_folder, current_folder_p, false,
								true);

					}

				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		alert.show();
	}

	/**
	 * Lists folder_id and updates the stacks. refresh reloads without touching them, go_to_parent
	 * pops one level, and otherwise the folder being left is pushed. Example: at root with folders
	 * [0], opening folder 5 "docs" pushes 0, giving [0,0] and ["","docs"]; opening 9 "pics" then
	 * gives [0,0,5] and ["","docs","pics"]. The parent row of 9 gets id 5.
	 */
	public void readFolder(int folder_id, String folder_name,
			boolean go_to_parent, boolean refresh) {
		Log.v(TAG, "read folder");

		ArrayList<MyFile> items = new ArrayList<MyFile>();

		// The list is emptied before authentication, so a failed login or fetch returns with no
		// rows.
		itemArray.clear();

		allSelected = false;
		needRefresh = false;

		if (selectAllMenuItem != null) {
			selectAllMenuItem.setTitle("Select All");
		}
		boolean is_auth = isAuthorized;
		// When not marked authorized, it logs in with the stored credentials. On failure it opens
		// settings and returns; on success it refreshes the stats.
		if (!isAuthorized) {
			is_auth = api.auth(login, pass);

			if (!is_auth) {
				Log.v(TAG, "not authorized");

				Intent myIntent = new Intent(MainActivity.this,
						SettingsActivity.class);
				startActivityForResult(myIntent, 0);

				return;

			}
			Log.v(TAG, "not authorized");
			updateStat();

		}

		Log.v(TAG, "read Folder:" + Integer.toString(folder_id));
		Log.v(TAG, "Before:" + folders.toString());
		Log.v(TAG, "Before:" + folders_p.toString());
		if (is_auth) {

			items = api.getFiles(folder_id);

			// A null result means the api failed; its last_error is shown and the stacks are left
			// unchanged.
			if (items == null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(api.last_error)
						.setTitle("Error")
						.setPositiveButton("OK", null).setCancelable(true);

				AlertDialog alertDialog = builder.create();

				alertDialog.show();

				return;
			}

			Log.v(TAG, "folder_name:" + folder_name);

			if (!refresh) {

				if (go_to_parent) {

					// Popping from [0,0,5] / ["","docs","pics"] sets current_folder to 0 and the
					// name to "docs" before removing the last entries, so the parent row built
					// below for folder 5 points at 0.
					current_folder = (int) folders.get(folders.size() - 2);
					current_folder_p = folders_p.get(folders_p.size() - 2)
							.toString();

					folders.remove(folders.size() - 1);
					folders_p.remove(folders_p.size() - 1);
					Log.v(TAG, "Go to parent");

				} else {
					folders.add(current_folder);
					folders_p.add(folder_name);
				}

			}

			if (folder_id != 0) {

				if (refresh) {
					// On refresh, the stack top is used as the parent id, because current_folder
					// still equals folder_id here.
					current_folder = (int) folders.get(folders.size() - 1);
				}

				MyFile item1 = new MyFile("<Parent Folder>", Long.valueOf(0),
						true, current_folder);
				int parent_id = current_folder;
				item1.isParent = true;
				Log.v(TAG, "add parent to folder:" + Integer.toString(parent_id));
				items.add(0, item1);
			}

			// Only after the parent row is built does current_folder move to the folder just
			// listed.
			current_folder = folder_id;
			current_folder_p = folder_name;

			itemArray.addAll(items);
			itemAdapter.notifyDataSetChanged();

		} else {
			Log.i(TAG, "false");
		}
		Log.v(TAG, "After:" + folders.toString());
		Log.v(TAG, "After:" + folders_p.toString());

		// Title format is "login@host (balance) /path/", with the login part left out when the
		// login is empty.
		if (isActionBarVisible) {

			StringBuilder folder_name1 = new StringBuilder();

			for (String key : folders_p) {
				folder_name1.append(key).append("/");
			}

			String ttl = "";
			if (!login.isEmpty()) {

				ttl = login + "@" + site_host;
			}

			ActionBar actionBar = getActionBar();
			Log.v(TAG, "b:" + api.ballance);

			actionBar.setTitle(ttl+" (" + api.ballance + ") "
					+ folder_name1.toString());

			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
					| ActionBar.DISPLAY_SHOW_TITLE);

		}
	}

	/**
	 * Lowercase hex of the MD5 digest of the string's default-charset bytes. Each byte is printed
	 * without zero padding, so the result can be shorter than 32 characters; it returns "" if MD5
	 * is unavailable.
	 */
	public static String md5(String s) {
		String digest = "";
		try {

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(s.getBytes());
			// Convert the digest bytes to hex
			byte[] array = messageDigest.digest();
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < array.length; ++i) {

				sb.append(Integer.toHexString((array[i] & 0xFF)));

			}

			digest = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return digest;

	}

	/**
	 * Uploads one QueueItem in the background, using its own database connection and
	 * FileManagerAPI. The activity reference is attached and detached around rotations, and every
	 * UI callback checks it for null.
	 */
	static class UploadFileTask extends AsyncTask<QueueItem, Integer, Long> {

		/**
		 * Bytes sent per POST in readChunk, and the step by which the progress counters advance.
		 */
		int maxBufferSize = 384 * 1024 * 8; // 3 MB block size

		MainActivity activity = null;

		public String urlServer = "";

		/**
		 * Set by readChunk on a non-200 reply or exception, or by a failed compileFile;
		 * onPostExecute reads it to choose the success or failure callback.
		 */
		boolean failed = false;
		boolean isUploadStopped = false;
		private QueueItem currentFile = null;
		private Integer current_chunk;
		private FileInputStream fileInputStream;
		private QueueDataSource db;
		public FileManagerAPI api;

		/**
		 * urlServer is still empty here; nextFileUpload assigns it before execute.
		 */
		UploadFileTask(MainActivity activity) {
			attach(activity);

			db = new QueueDataSource(activity);
			db.open();
			api = new FileManagerAPI(activity.getString(R.string.site));
			Log.v(TAG, "urlServer:" + urlServer);
		}

		void detach() {
			activity = null;
		}
		void setStopped(boolean stopped) {
			isUploadStopped = stopped;
		}

		void attach(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Long doInBackground(QueueItem... qItem) {

			QueueItem item = qItem[0];
			Log.v(TAG, "upload file "+item.filepath);
		

			// Gives the item a random session id and stores it in the database, so a later retry
			// of the same entry reuses it; readChunk also builds its multipart boundary from it.
			if (item.sid == null || item.sid.isEmpty()) {
				double random_num = (new SecureRandom().nextDouble());
				String sid = md5(Double.valueOf(random_num).toString());
				Log.v(TAG, sid);
				item.sid = sid;
				db.updateSID(item);
			}

			current_chunk = 0;
			currentFile = item;
			long totalSize = 0;
			
			Log.v(TAG, "urlServer1:" + urlServer);

			File sourceFile = new File(item.filepath);
			if (sourceFile.isFile()) {
				try {
					fileInputStream = new FileInputStream(sourceFile);
					Time start = new Time();
					start.setToNow();
					long totalSize1 = 0;

					// Each pass sends one chunk in a single POST, until the stream reports no
					// bytes left, a stop is requested, or a chunk fails.
					while (fileInputStream.available() > 0 && !isUploadStopped && !failed) {
						readChunk();

						item.uploaded += maxBufferSize;
						totalSize1 += maxBufferSize;
						if (activity!=null) {
							Time stop = new Time();
							stop.setToNow();

							long diff = stop.toMillis(true)
									- start.toMillis(true);
							// Speed is recalculated once more than 3 s have passed, as bytes per
							// second over that window. Example: 3 blocks of 3,145,728 bytes in
							// 4000 ms gives 9,437,184 / 4 = 2,359,296 B/s.
							if (diff > 3000) {
								item.speed = (double) totalSize1
										/ ((double) diff / 1000);
								start.setToNow();
								totalSize1 = 0;
							}
						}
						publishProgress(Integer.valueOf((int) item.uploaded));

						current_chunk++;
					}
					// Clears the speed and publishes a final progress value so the row shows the
					// upload as idle.
					item.speed = 0;
					publishProgress(Integer.valueOf((int) item.uploaded));

					fileInputStream.close();
				
					// After every chunk is sent, the server is asked to assemble them under the
					// original file name; a false reply marks the upload failed.
					if (!isUploadStopped && !failed)
						failed = !api.compileFile(item, sourceFile.getName());
				
				} catch (Exception e) {
					failed = true;
				}
			} else {
				failed = true;
			}
			// Returns the source file's length, which is 0 when the path is not an existing file.
			totalSize = sourceFile.length();

			return (totalSize);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			// Puts the task's item object into the row at current_file_n so the adapter draws its
			// uploaded and speed values.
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

			// While detached, the outcome reaches no activity and no next file is started.
			if (activity!=null) {
				activity.queueAdapter.notifyDataSetChanged();

				if (failed) {
					activity.uploadFileFailed();
				} else {
					activity.uploadFileFinished();
				}
			}
		}

		/**
		 * POSTs one multipart request with two parts: the sid field and up to maxBufferSize bytes
		 * of the shared file stream, named file_N after the chunk counter (for example file_2 for
		 * the third chunk).
		 */
		public void readChunk() { // try connectiong server

			String twoHyphens = "--";
			// Boundary is "---" plus the sid, and each delimiter line below prefixes it with "--".
			String boundary = "---" + currentFile.sid;
			String lineEnd = "\r\n";
			DataOutputStream outputStream = null;

			try {
				URL url = new URL(urlServer);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");
				conn.setRequestProperty("User-Agent", "XFS-Mobile");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				outputStream = new DataOutputStream(conn.getOutputStream());

				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\"sid\""
								+ lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(currentFile.sid + lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"file_"
								+ current_chunk.toString() + "\"" + lineEnd);
				outputStream
						.writeBytes("Content-Type: application/octet-stream"
								+ lineEnd);
				outputStream.writeBytes(lineEnd);

				// A single read may return fewer bytes than asked, so the loop below keeps reading
				// until the block is full, the stream is empty or a stop is requested.
				int bytesAvailable = fileInputStream.available();

				Integer bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				int bytesRead = fileInputStream
						.read(buffer, 0, bufferSize);
				int totalRead = 0;
				while (bytesRead > 0 && totalRead < maxBufferSize
						&& !isUploadStopped) {
				
					outputStream.write(buffer, 0, bytesRead);
					totalRead += bytesRead;
					if (totalRead < maxBufferSize) {
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);

						bytesRead = fileInputStream.read(buffer, 0,
								bufferSize);
					} else {
						bytesRead = 0;
					}

				}

				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens
						+ lineEnd);

				// Reading the response code completes the request; anything but 200 marks the
				// whole upload failed, which ends the chunk loop.
				int code = conn.getResponseCode();
				String msg = conn.getResponseMessage();
				if (code != HttpURLConnection.HTTP_OK)
					failed = true;
			

				outputStream.flush();
				outputStream.close();
				outputStream = null;

			} catch (Exception ex) {
				failed = true;
			}

		}

	}

}
