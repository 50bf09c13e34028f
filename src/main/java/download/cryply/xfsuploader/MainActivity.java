/*
 * Drives a mobile client for a file-hosting account: it browses the remote folder tree through a
 * FileManagerAPI object, queues local files in a QueueDataSource database and uploads them one at
 * a time with a background task that survives rotation. Folder navigation goes through readFolder,
 * which logs in on demand and keeps two parallel stacks of folder ids and names;
 * onSaveInstanceState carries both stacks across restarts. An upload run goes startUpload, then
 * nextFileUpload, which starts an UploadFileTask for the queue entry at current_file_n. The task
 * posts the file in fixed-size chunks and asks the server to assemble them. On completion it calls
 * uploadFileFinished or uploadFileFailed, and both loop back into nextFileUpload. The queue list
 * is reloaded from the database after each add, delete or upload step, so the database holds what
 * remains to upload.
 */
package download.cryply.xfsuploader;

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
import android.view.MenuInflater;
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

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

public class MainActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener, TabHost.OnTabChangeListener {
	/**
	 * Default shared preferences: login_edit and password_edit hold the credentials, and start_imm
	 * holds the auto-start choice.
	 */
	private SharedPreferences appPreferences;
	private String login;
	private String pass;

	private static final String TAG = "XFS";
	private Button start_button;
	private LinearLayout tab1;
	private FileManagerAPI api;
	/**
	 * Stack of folder ids. Each entry is the folder that was current before a descent, so the last
	 * entry is the parent of the folder shown. It starts as [0] for the root.
	 */
	private ArrayList<Integer> folders;
	/**
	 * Stack of folder names, parallel to folders and starting with "" for the root. Joined with
	 * "/", it gives the path shown in the title and the remote path stored with queued files.
	 */
	private ArrayList<String> folders_p;
	/**
	 * Backing list of mListView's adapter. It is cleared and refilled in place so the adapter
	 * keeps the same list reference.
	 */
	private ArrayList<MyFile> itemArray;
	/**
	 * In-memory mirror of the database queue that backs queueAdapter. It is reloaded with clear
	 * and addAll so the adapter's list reference stays valid.
	 */
	private ArrayList<QueueItem> queue;
	private MyListAdapter itemAdapter;
	private QueueListAdapter queueAdapter;
	private ListView qListView;
	private ListView mListView;
	/**
	 * Position of the row whose context menu was opened; the context actions read it after the
	 * menu closes.
	 */
	private int last_selected_pos = 0;
	/**
	 * True while a queue run is active. It sets the start button label and decides whether
	 * startUpload stops or starts a run.
	 */
	private boolean uploading = false;
	BufferedInputStream buf_stream = null;

	private int current_file_id = 0;
	/**
	 * Index in queue of the entry being uploaded. After a success it stays put, because the
	 * finished item is deleted and the next one shifts into its place; after a failure it moves
	 * forward.
	 */
	private int current_file_n = 0;
	private int current_folder;
	private String current_folder_p;
	private TabHost tabHost;
	private QueueDataSource db;

	private int current_tab = 0;
	private boolean isAuthorized = false;
	/**
	 * True only when the screen is taller than 500 pixels and the platform has an action bar. It
	 * decides whether readFolder writes a title and whether menu items are pushed to the overflow.
	 */
	private boolean isActionBarVisible = false;
	private boolean isFirst = true;
	private boolean allSelected = false;
	private MenuItem createFolderMenuItem;
	private MenuItem selectAllMenuItem;
	/**
	 * Kept apart from uploading: uploadFileFinished and nextFileUpload return early while it is
	 * set, so a stop takes effect even while a task is still finishing.
	 */
	private boolean isUploadStopped = true;
	/**
	 * Set after a successful upload so that the file list is re-read on the next tab switch.
	 */
	private boolean needRefresh = false;

	/**
	 * Start directory for the file picker. It is replaced by the last directory the picker
	 * returned.
	 */
	private String device_folder = Environment.getExternalStorageDirectory()
			.toString();
	/**
	 * Host part of site. It stays empty when the site string does not parse as a URL.
	 */
	private String site_host = "";
	private String site = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Permits all operations on the main thread, so the API calls made directly from UI
		// callbacks are not flagged by the platform's default thread policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		site = getString(R.string.site);
		try {
			site_host = new URL(site).getHost();
		} catch (Exception e) {
		}

		appPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		login = appPreferences.getString("login_edit", null);
		pass = appPreferences.getString("password_edit", null);

		// isFirst is an instance field that starts as true, so this block runs for every new
		// instance, including the one created after a rotation. The saved-state block below then
		// replaces the fresh root stacks.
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

		// An upload task retained across a configuration change is reattached here, so its
		// progress and completion callbacks reach this new instance.
		task = (UploadFileTask) getLastNonConfigurationInstance();
		if (task != null) {
			task.attach(this);
		}

		// uploading is restored from isUploadStopped so the start button toggles in step with the
		// run the retained task may still be performing.
		if (savedInstanceState != null
				&& savedInstanceState.getStringArrayList("folders_p") != null) {
			folders_p = savedInstanceState.getStringArrayList("folders_p");
			folders = savedInstanceState.getIntegerArrayList("folders");
			current_folder = savedInstanceState.getInt("current_folder");
			current_file_n = savedInstanceState.getInt("current_file_n");
			isUploadStopped = savedInstanceState
					.getBoolean("isUploadStopped");
			uploading = !isUploadStopped;
			current_folder_p = savedInstanceState.getString("current_folder_p");
			current_tab = savedInstanceState.getInt("current_tab");
			Log.v(TAG, "after rotate:" + folders_p.toString());
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		Log.v(TAG, "height:" + Integer.valueOf(height).toString());

		// A screen over 500 pixels tall on API level 11 or newer is treated as able to show the
		// action bar. Any exception from getActionBar falls back to no action bar.
		if (height > 500) {
			try {
				int i = Build.VERSION.SDK_INT;
				Log.v(TAG, "SDK:" + Integer.valueOf(i).toString());
				if (i > Build.VERSION_CODES.GINGERBREAD_MR1) {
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

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec spec = tabHost.newTabSpec("Files");
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		spec.setContent(R.id.tab1);
		spec.setIndicator("Files");

		TabHost.TabSpec queueSpec = tabHost.newTabSpec("Queue");
		queueSpec.setContent(R.id.tab2);
		queueSpec.setIndicator("Queue");

		tabHost.addTab(spec);
		tabHost.addTab(queueSpec);

		// The spec variable is reused for the third tab after the first two tabs are added.
		spec = tabHost.newTabSpec("Stats");
		spec.setContent(R.id.tab3);
		spec.setIndicator("Stats");

		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(this);

		itemArray = new ArrayList<MyFile>();
		itemArray.clear();
		itemAdapter = new MyListAdapter(this, itemArray);
		mListView.setAdapter(itemAdapter);

		api = new FileManagerAPI(site);
		Log.v(TAG, "1");

		// Loads the current folder. On first start this logs in; without valid credentials it
		// opens the settings screen instead.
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

		// The two stacks and the current folder are saved so the navigation depth survives
		// recreation. onCreate reads them back only when folders_p is present.
		outState.putStringArrayList("folders_p", folders_p);
		outState.putIntegerArrayList("folders", folders);
		outState.putInt("current_folder", current_folder);
		outState.putInt("current_file_n", current_file_n);
		outState.putBoolean("isUploadStopped", isUploadStopped);
		outState.putString("current_folder_p", current_folder_p);
		outState.putInt("current_tab", tabHost.getCurrentTab());
	}

	private UploadFileTask task = null;

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Clears the task's reference to this instance before the task is handed to the next
		// instance, which reattaches it in onCreate.
		if (task != null) {
			task.detach();
		}

		return (task);
	}

	@Override
	public void onClick(View view) {
		if (view == start_button) {
			Log.v(TAG, "start_upload");
			this.startUpload();
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		Log.v(TAG, "tab changed" + tabId);
		current_tab = tabHost.getCurrentTab();
		// A refresh postponed by a finished upload runs on the next tab switch. Create Folder is
		// hidden on the Queue tab, which has index 1.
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

	public void startUpload() {
		// Toggle: during a run this ends the run and tells the running task to leave its chunk
		// loops; otherwise it starts a run from the first queue entry.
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
	 * Reloads the queue from the database. It then starts a task for the entry at current_file_n,
	 * or ends the run when the queue is empty or the index has passed its end, for example after
	 * each remaining entry has failed once.
	 */
	public void nextFileUpload() {
		if (isUploadStopped)
			return;

		ArrayList<QueueItem> newQueue = db.getQueue();
		queue.clear();
		queue.addAll(newQueue);
		queueAdapter.notifyDataSetChanged();
		if (queue.size() > 0) {
			start_button.setText("Stop upload");

			Log.v(TAG, "FileN:" + Integer.valueOf(current_file_n).toString());

			if (current_file_n < queue.size()) {
				QueueItem current = queue.get(current_file_n);
				// Each file gets a new task. The task's own API object receives this activity's
				// session and server URLs, so it uploads under the same login, and chunks go to
				// the upload host's up.cgi.
				task = new UploadFileTask(this);
				task.api.SessionID = api.SessionID;
				task.api.server_url = api.server_url;
				task.api.api_url = api.api_url;
				task.api.upload_url = api.upload_url;

				Log.v(TAG, "upload_url:" + api.upload_url);
				task.urlServer = api.upload_url + "/up.cgi";
				Log.v(TAG, "urlServer0:" + task.urlServer);

				task.execute(new QueueItem[] { current });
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

	/**
	 * Called by the task after a successful upload. Deleting the finished entry from the database
	 * moves the next entry to index current_file_n on the following reload, so the index is not
	 * advanced.
	 */
	public void uploadFileFinished() {
		if (isUploadStopped)
			return;

		needRefresh = true;
		QueueItem current = queue.get(current_file_n);
		db.deleteItem(current);
		Log.v(TAG, "upload done");
		nextFileUpload();
	}

	/**
	 * A failed entry stays in the database, so the index moves past it. It is retried on a later
	 * run, since starting a run resets the index to zero.
	 */
	public void uploadFileFailed() {
		current_file_n++;
		Log.v(TAG, "upload failed");
		nextFileUpload();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v(TAG, "Click");
		MyFile myfile = itemArray.get(position);

		// Folder rows navigate. The parent row passes isParent, so readFolder pops the stacks
		// instead of pushing.
		if (myfile.isFolder)
			readFolder(myfile.id, myfile.filename, myfile.isParent, false);

		Log.v(TAG, myfile.filename);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Log.v(TAG, "LongPress");
		return (true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		int i = Build.VERSION.SDK_INT;
		// Without an action bar on API 11 or newer, every menu item is sent to the overflow menu.
		if (!isActionBarVisible && i > Build.VERSION_CODES.GINGERBREAD_MR1) {
			for (int j = 0; j < menu.size(); j++)
				menu.getItem(j).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		// These positions follow the order of the items in the mainmenu resource.
		createFolderMenuItem = menu.getItem(1);
		selectAllMenuItem = menu.getItem(2);
		return (true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "L:" + Integer.toString(v.getId()));
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The adapter row id is used as the index into itemArray. It is kept in last_selected_pos
		// for onContextItemSelected and the helpers it calls.
		int pos = (int) info.id;
		last_selected_pos = pos;

		MyFile selected_file = itemArray.get(pos);

		menu.setHeaderTitle("Actions [" + selected_file.filename + "]");

		// Item ids 1 to 5 are the values onContextItemSelected dispatches on.
		menu.add(0, 1, 1, "Rename");
		menu.add(0, 2, 2, "Delete");
		menu.add(0, 3, 3, "Create Folder");
		menu.add(0, 4, 4, "Copy link to clipboard");
		menu.add(0, 5, 5, "Open link in browser");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int index = item.getItemId();

		Log.v(TAG, "menu index:" + Integer.toString(index));

		if (index == 1) {
			// rename
			rename();
		} else if (index == 2) {
			// delete
			deleteSelected();
		} else if (index == 3) {
			// create
			createFolder();
		} else if (index == 4) {
			// clipboard
			copyToClipboard();
		} else if (index == 5) {
			MyFile selected_file = itemArray.get(last_selected_pos);
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(selected_file.link));
			startActivity(intent);
		}

		return (true);
	}

	public void copyToClipboard() {
		Log.v(TAG, "Copy to clipboard");
		MyFile selected_file = itemArray.get(last_selected_pos);

		// Before API 11, the text-only android.text.ClipboardManager is used. Newer versions take
		// a ClipData, here with the link as both label and text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(selected_file.link);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData
					.newPlainText(selected_file.link, selected_file.link);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Builds one line per checked row: a folder adds what getFolderLinks returns for its id, and a
	 * file adds its link. Two checked files give "link1\nlink2\n".
	 */
	public void copyCheckedToClipboard() {
		String str = "";
		for (int i = 0; i < itemArray.size(); i++) {
			MyFile file = itemArray.get(i);
			if (file.checked) {
				if (file.isFolder) {
					str = str + api.getFolderLinks(file.id, 0) + "\n";
				} else {
					str = str + file.link + "\n";
				}
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(str);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData
					.newPlainText(str, str);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Fetches account stats and rebuilds the Stats tab. It fills the balance and space views, then
	 * adds one table row per day: date, downloads/download profit, sales/sales profit, referrals
	 * and total. removeAllViews runs first so repeated calls do not stack rows.
	 */
	public void updateStat() {
		api.getStats();
		TextView ballanceView = (TextView) findViewById(R.id.ballance);
		ballanceView.setText(api.ballance);
		TextView spaceView = (TextView) findViewById(R.id.space);
		spaceView.setText(api.space);

		TableLayout tableLayout = (TableLayout) findViewById(R.id.table1);
		tableLayout.setColumnStretchable(0, true);
		tableLayout.setColumnStretchable(1, true);
		tableLayout.setColumnStretchable(2, true);
		tableLayout.setColumnStretchable(3, true);
		tableLayout.setColumnStretchable(4, true);

		tableLayout.removeAllViews();

		Log.v(TAG, String.valueOf(api.stat.size()));

		tabHost.setCurrentTab(current_tab);

		for (int i = 0; i < api.stat.size(); i++) {
			DayStat day = api.stat.get(i);
			TableRow row = new TableRow(this);
			TextView c1 = new TextView(this);
			c1.setText(day.date);
			c1.setPadding(1, 1, 5, 1);
			TextView c2 = new TextView(this);
			c2.setText(day.downloads + "/" + day.profit_dl);
			c2.setPadding(1, 1, 5, 1);
			TextView c3 = new TextView(this);
			c3.setText(day.sales + "/" + day.profit_sales);
			c3.setPadding(1, 1, 5, 1);
			TextView c4 = new TextView(this);
			c4.setText(day.refs);
			c4.setPadding(1, 1, 5, 1);
			TextView c5 = new TextView(this);
			c5.setText(day.total);
			c5.setPadding(1, 1, 5, 1);
			row.addView(c1);
			row.addView(c2);
			row.addView(c3);
			row.addView(c4);
			row.addView(c5);
			row.setLayoutParams(tableLayout.getLayoutParams());
			tableLayout.addView(row);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.createfolder) {
			createFolder();
		} else if (item.getItemId() == R.id.selectall) {
			// The title is set for the state being switched to before allSelected flips. For
			// example, with nothing selected it becomes Select None and every row is checked. The
			// Files tab toggles file rows; any other tab toggles queue rows.
			if (allSelected) {
				selectAllMenuItem.setTitle("Select All");
			} else {
				selectAllMenuItem.setTitle("Select None");
			}

			if (tabHost.getCurrentTab() == 0) {
				for (int i = 0; i < itemArray.size(); i++) {
					MyFile file = itemArray.get(i);
					file.checked = !allSelected;
				}
				itemAdapter.notifyDataSetChanged();
			} else {
				for (int i = 0; i < queue.size(); i++) {
					QueueItem file = queue.get(i);
					file.checked = !allSelected;
				}
				queueAdapter.notifyDataSetChanged();
			}
			allSelected = !allSelected;
		} else if (item.getItemId() == R.id.settings) {
			Log.v(TAG, "Run Settings");

			// Settings and the file picker both use request code 0. onActivityResult tells them
			// apart only by result code and treats RESULT_CANCELED as a return from settings.
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("domain", site_host);
			startActivityForResult(i, 0);

			// This refresh runs at once, before settings returns. The reload with new credentials
			// happens in onActivityResult.
			readFolder(current_folder, current_folder_p, false, true);
		} else if (item.getItemId() == R.id.addtoqueue) {
			Log.v(TAG, "Select file");
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			Log.v(TAG, Environment.getExternalStorageDirectory().toString());
			intent.putExtra("START_PATH", device_folder);

			intent.putExtra("CAN_SELECT_DIR", true);

			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);

			startActivityForResult(intent, 0);
		} else if (item.getItemId() == R.id.deleteitem) {
			// Delete acts on remote files and folders on the Files tab, and on queue entries on
			// any other tab.
			if (tabHost.getCurrentTab() == 0) {
				deleteChecked();
			} else {
				deleteCheckedFromQueue();
			}
		} else if (item.getItemId() == R.id.copytoclipboard) {
			copyCheckedToClipboard();
		}

		return (true);
	}

	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		// RESULT_OK is handled as a picker result. Each selected name is joined to RESULT_PATH,
		// and only readable regular files are queued, with the current remote folder id and its
		// path.
		if (resultCode == RESULT_OK) {
			Log.v(TAG, "current_folder:" + Integer.valueOf(current_folder));
			device_folder = data.getStringExtra("RESULT_PATH");
			Log.v(TAG, device_folder);
			String[] filenames = data
					.getStringArrayExtra("selectedFiles");
			Log.v(TAG, "selected:" + Integer.valueOf(filenames.length));

			for (int i = 0; i < filenames.length; i++) {
				String filePath = device_folder + "/" + filenames[i];
				Log.v(TAG, "aa:" + filePath);

				File file = new File(filePath);
				if (file.isFile() && file.canRead()) {
					Log.v(TAG, "got file ok" + filePath);
					// The path is built from folders_p, so ["", "a", "b"] gives "/a/b/".
					String folderName = "";
					for (String name : folders_p) {
						folderName = folderName + name + "/";
					}
					db.addFile(filePath, current_folder, folderName);
					tabHost.setCurrentTab(1);
				}
			}

			queue.clear();
			ArrayList<QueueItem> newQueue = db.getQueue();
			queue.addAll(newQueue);
			queueAdapter.notifyDataSetChanged();

			// With the start_imm preference on, adding files starts a run unless one is already
			// active.
			boolean auto = appPreferences.getBoolean("start_imm", false);
			if (!uploading && auto) {
				startUpload();
			}
		} else if (resultCode == RESULT_CANCELED) {
			Log.v(TAG, "got file cancel");

			// Credentials are re-read because this result is taken to come from settings. The
			// folder and the stats are then reloaded with them.
			login = appPreferences.getString("login_edit", null);
			pass = appPreferences.getString("password_edit", null);
			Log.v(TAG, "login:" + login);

			readFolder(current_folder, current_folder_p, false, true);
			updateStat();
		}
	}

	public void deleteCheckedFromQueue() {
		// Entries are deleted from the database first, and only then is the list reloaded from it,
		// so the loop never removes items from the list it is iterating.
		for (int i = 0; i < queue.size(); i++) {
			QueueItem item = queue.get(i);
			if (item.checked) {
				db.deleteItem(item);
			}
		}

		queue.clear();
		ArrayList<QueueItem> newQueue = db.getQueue();
		queue.addAll(newQueue);
		queueAdapter.notifyDataSetChanged();
	}

	public void deleteChecked() {
		// Sends one delete request per checked row, choosing the folder or file call by type. It
		// then re-reads the folder so the list matches the server.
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

	/**
	 * Opens a dialog prefilled with the selected name. On Ok it calls the folder or file rename by
	 * type and re-reads the folder; Cancel does nothing.
	 */
	public void rename() {
		int index = mListView.getSelectedItemPosition();
		final MyFile selected_file = itemArray.get(last_selected_pos);

		Log.v(TAG, selected_file.filename);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Rename");
		alert.setMessage("Name");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setText(selected_file.filename);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String filename = input.getText().toString();

				if (selected_file.isFolder) {
					api.renameFolder(filename, selected_file.id);
				} else {
					api.renameFile(filename, selected_file.id);
				}
				readFolder(current_folder, current_folder_p, false, true);
			}
		});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
		Log.v(TAG, Integer.toString(index));
	}

	/**
	 * The new folder is created inside current_folder, and the list is refreshed on Ok.
	 */
	public void createFolder() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Create folder");
		alert.setMessage("Folder name");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String filename = input.getText().toString();
				api.createFolder(filename, current_folder);
				readFolder(current_folder, current_folder_p, false, true);
			}
		});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * Replaces the list with the contents of folder_index. With just_refresh it reloads without
	 * touching the stacks; otherwise go_to_parent pops one level and any other call pushes one. If
	 * login fails it opens settings and returns with the list empty. If getFiles returns null it
	 * shows api.last_error and also returns with the list empty.
	 */
	public void readFolder(int folder_index, String folder_name,
			boolean go_to_parent, boolean just_refresh) {
		Log.v(TAG, "read folder");
		ArrayList<MyFile> items = new ArrayList<MyFile>();
		itemArray.clear();
		allSelected = false;
		needRefresh = false;

		if (selectAllMenuItem != null) {
			selectAllMenuItem.setTitle("Select All");
		}

		boolean authorized = isAuthorized;

		// Login is attempted whenever isAuthorized is false. A successful login also fetches the
		// stats.
		if (!isAuthorized) {
			authorized = api.auth(login, pass);
			if (authorized == false) {
				Log.v(TAG, "not authorized");
				Intent i = new Intent(this, SettingsActivity.class);
				startActivityForResult(i, 0);
				return;
			} else {
				Log.v(TAG, "authorized");
				updateStat();
			}
		}

		Log.v(TAG, "read Folder:" + Integer.toString(folder_index));
		Log.v(TAG, "Before:" + folders.toString());
		Log.v(TAG, "Before:" + folders_p.toString());

		if (authorized) {
			items = api.getFiles(folder_index);

			if (items == null) {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
				errorDialog.setMessage(api.last_error);
				errorDialog.setTitle("Error");
				errorDialog.setPositiveButton("OK", null);
				errorDialog.setCancelable(true);
				errorDialog.create().show();
				return;
			}

			Log.v(TAG, "folder_name:" + folder_name);

			// Stack example: at the root, folders is [0] and folders_p is [""]. Entering folder
			// "a" pushes the old current id 0 and the name "a", giving [0, 0] and ["", "a"]. Going
			// to the parent reads the second-to-last id and drops the last entry of each stack.
			if (!just_refresh) {
				if (go_to_parent) {
					current_folder = folders.get(folders.size() - 2);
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

			// Outside the root, a parent row goes first. The id passed is the parent's in each
			// branch: the previous folder on a descent, the id read from the stack on a return,
			// and the stack top on a refresh.
			if (folder_index != 0) {
				if (just_refresh) {
					current_folder = folders.get(folders.size() - 1);
				}

				MyFile file = new MyFile("<Parent Folder>", 0, true,
						current_folder);
				file.isParent = true;
				Log.v(TAG, "add parent to folder:" + Integer.toString(current_folder));
				items.add(0, file);

			}

			// current_folder takes the new id only after the parent row is built, because that row
			// needs the old value.
			current_folder = folder_index;
			current_folder_p = folder_name;

			itemArray.addAll(items);
			itemAdapter.notifyDataSetChanged();
		} else {
			Log.i(TAG, "false");
		}

		Log.v(TAG, "After:" + folders.toString());
		Log.v(TAG, "After:" + folders_p.toString());
		// The title is login@host, then the balance in brackets, then the path joined from
		// folders_p.
		if (isActionBarVisible) {
			String str = "";
			for (String name : folders_p) {
				str = str + name + "/";
			}

			String login_str = "";
			if (login.isEmpty() == false)
				login_str = login + "@" + site_host;

			ActionBar actionBar = getActionBar();
			Log.v(TAG, "b:" + api.ballance);
			actionBar.setTitle(login_str + " (" + api.ballance + ")" + " "
					+ str);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
					| ActionBar.DISPLAY_SHOW_TITLE);
		}
	}

	/**
	 * Returns the MD5 of s, with s encoded in the platform default charset, as lowercase hex. If
	 * the digest cannot be created, the result is the empty string.
	 */
	public static String md5(String s) {
		String md5 = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & digest[i]));
			}
			md5 = hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5;
	}

	/**
	 * A static nested task, so it holds the activity only through the activity field; detach
	 * clears that field and attach resets it across a configuration change. Progress and
	 * completion reach the activity only while it is attached.
	 */
	static class UploadFileTask extends AsyncTask<QueueItem, Integer, Long> {
		private FileInputStream fileInputStream;
		/**
		 * Chunk size of 3 MiB (3145728 bytes). Each chunk is sent as its own POST.
		 */
		int maxBufferSize = 3 * 1024 * 1024;
		MainActivity activity = null;
		public String urlServer = "";
		/**
		 * Set by any chunk, stream or assembly error. It ends the chunk loop and makes
		 * onPostExecute report failure.
		 */
		boolean failed = false;
		/**
		 * Task-local stop flag, set through setStopped by the activity. It is checked between
		 * chunks and inside each chunk's write loop.
		 */
		boolean isUploadStopped = false;
		private QueueItem currentFile = null;
		private Integer current_chunk;
		private QueueDataSource db;
		public FileManagerAPI api;

		UploadFileTask(MainActivity activity) {
			attach(activity);
			// The task opens its own database connection and API object. The caller copies the
			// session and URLs in before execute.
			db = new QueueDataSource(activity);
			db.open();
			api = new FileManagerAPI(activity.getString(R.string.site));

			Log.v(TAG, "urlServer:" + urlServer);
		}

		void detach() {
			activity = null;
		}

		void setStopped(boolean stop) {
			isUploadStopped = stop;
		}

		void attach(MainActivity activity) {
			this.activity = activity;
		}

		/**
		 * Uploads one queue item. It makes sure the item has a session id, sends the file chunk by
		 * chunk through readChunk while publishing progress, and then asks the server to assemble
		 * the chunks.
		 */
		@Override
		protected Long doInBackground(QueueItem... values) {

			QueueItem item = values[0];

			Log.v(TAG, "upload file " + item.filepath);
			// A missing sid is made from 16 random bytes written as hex, hashed with md5 and saved
			// to the database, so a later run on the same entry sends the same sid.
			if (item.sid == null || item.sid.isEmpty()) {
				byte[] seed = new byte[16];
				new SecureRandom().nextBytes(seed);
				String randomSid = new BigInteger(1, seed).toString(16);
				String sid = md5(randomSid);
				Log.v(TAG, sid);
				item.sid = sid;
				db.updateSID(item);
			}

			current_chunk = 0;
			currentFile = item;

			Log.v(TAG, "urlServer1:" + urlServer);

			File file = new File(item.filepath);

			if (!file.isFile()) {
				failed = true;
			} else {
				try {
					fileInputStream = new FileInputStream(file);

					Time startTime = new Time();
					startTime.setToNow();
					long currentLength = 0;

					// Each readChunk call reads the shared stream from where the last call
					// stopped. When available reports the remaining length, a 7 MiB file goes out
					// as file_0 and file_1 of 3 MiB each and file_2 of 1 MiB.
					while (fileInputStream.available() > 0
							&& !isUploadStopped && !failed) {
						readChunk();
						item.uploaded += maxBufferSize;
						currentLength += maxBufferSize;

						if (activity != null) {
							Time endTime = new Time();
							endTime.setToNow();

							long diff = (endTime.toMillis(true) - startTime
									.toMillis(true));

							// Speed is recomputed at most every 3 seconds from the bytes counted
							// since the last reset. For example, three chunks counted as 9437184
							// bytes over 4500 ms give 2097152 bytes per second. It is computed
							// only while an activity is attached.
							if (diff > 3000) {
								item.speed = currentLength / (diff / 1000.0);
								startTime.setToNow();
								currentLength = 0;
							}
						}

						publishProgress((int) item.uploaded);
						current_chunk++;
					}
					// Speed is reset to zero so the list stops showing a rate once the loop ends.
					item.speed = 0;
					publishProgress((int) item.uploaded);

					fileInputStream.close();
					// Assembly is requested only when the loop ended without a stop or failure. A
					// false result from compileFile marks the upload as failed.
					if (!isUploadStopped && !failed)
						failed = !api.compileFile(item, file.getName());
				} catch (Exception ex) {
					failed = true;
				}
			}

			// onPostExecute ignores this length and goes by failed.
			return file.length();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Swapping in currentFile puts the task's copy of the item, with its uploaded and
			// speed values, into the displayed list.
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

			// With no activity attached the result is dropped, and the queue run does not
			// continue.
			if (activity != null) {
				activity.queueAdapter.notifyDataSetChanged();
				if (failed) {
					activity.uploadFileFailed();
				} else {
					activity.uploadFileFinished();
				}
			}
		}

		/**
		 * Posts the next chunk as multipart/form-data with two parts: the sid field, and a file
		 * part named file_N after the chunk counter. The boundary is "---" plus the sid, and each
		 * boundary line in the body prefixes it with "--", as multipart requires.
		 */
		public void readChunk() {

			String attachmentBoundary = "---" + currentFile.sid;
			String attachmentFileName = "file_" + current_chunk.toString();

			HttpURLConnection urlConnection;
			try {
				URL url = new URL(urlServer);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("User-Agent", "XFS-Mobile");
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + attachmentBoundary);

				DataOutputStream request = new DataOutputStream(
						urlConnection.getOutputStream());

				request.writeBytes("--" + attachmentBoundary + "\r\n");
				request.writeBytes("Content-Disposition: form-data; name=\""
						+ "sid" + "\"" + "\r\n\r\n");
				request.writeBytes(currentFile.sid + "\r\n");

				request.writeBytes("--" + attachmentBoundary + "\r\n");
				request.writeBytes("Content-Disposition: form-data; name=\""
						+ "file" + "\";" + " filename=\"" + attachmentFileName
						+ "\"" + "\r\n");

				request.writeBytes("Content-Type: application/octet-stream"
						+ "\r\n\r\n");

				// The buffer is sized to the smaller of the bytes available and the chunk size.
				// The loop stops once a chunk's worth is written, a read returns nothing, or a
				// stop is requested.
				int bytesAvailable = fileInputStream.available();
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				int bytesRead = fileInputStream
						.read(buffer, 0, bufferSize);
				int bytesTransferred = 0;

				while (bytesRead > 0 && bytesTransferred < maxBufferSize
						&& !isUploadStopped) {
					request.write(buffer, 0, bytesRead);

					bytesTransferred += bytesRead;
					if (bytesTransferred < maxBufferSize) {
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);

						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					} else {
						bytesRead = 0;
					}
				}
				request.writeBytes("\r\n");
				request.writeBytes("--" + attachmentBoundary + "--" + "\r\n");

				// Any status other than 200 marks the upload as failed.
				int responseCode = urlConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
					failed = true;

				request.flush();
				request.close();
			} catch (Exception e) {
				// Any I/O error also marks failure, which ends the loop in doInBackground.
				failed = true;
			}
		}
	}

}
