/*
 * An Android activity that browses a remote file store through FileManagerAPI, queues local files
 * for upload in a QueueDataSource database, sends them in chunks from a background UploadFileTask,
 * and shows account statistics on a third tab. onCreate restores the folder navigation stacks,
 * reattaches any retained task and loads the current folder through readFolder, which signs in
 * first. Uploading runs as a loop: startUpload resets the queue index and calls nextFileUpload,
 * which reloads the queue from the database and starts one task for the item at current_file_n.
 * The task's onPostExecute calls uploadFileFinished or uploadFileFailed, and both call
 * nextFileUpload again. The flags uploading and isUploadStopped are kept in step and end the loop.
 */
package com.galvivio.xfsuploader;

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

import download.cryply.xfsuploader.DayStat;
import download.cryply.xfsuploader.FileDialog;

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

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, TabHost.OnTabChangeListener {
	private final static String TAG = "XFS";
	private ListView mListView;
	private ListView qListView;
	/**
	 * Position of the row the context menu was opened for; set in onCreateContextMenu and read by
	 * rename, deleteSelected, copyToClipboard and the open-in-browser action.
	 */
	private int last_selected_pos = 0;
	private MyListAdapter itemAdapter;
	private QueueListAdapter queueAdapter;
	/**
	 * Backs itemAdapter; readFolder clears and refills this same list in place so the adapter
	 * keeps its reference.
	 */
	private ArrayList<MyFile> itemArray;
	/**
	 * In-memory copy of the database queue, shared with queueAdapter and written by the running
	 * task at current_file_n; it is refreshed by clear plus addAll, never reassigned.
	 */
	private ArrayList<QueueItem> queue;
	/**
	 * True while the upload loop should run; it picks the start button's action and is restored as
	 * the inverse of isUploadStopped.
	 */
	private boolean uploading = false;
 
	BufferedInputStream buf_stream = null;
	private int current_file_id = 0;
	/**
	 * Index into queue of the item being uploaded; a success deletes that row so the next item
	 * slides into the same index, while a failure moves the index past it.
	 */
	private int current_file_n = 0;
	
	private Button start_button;
	private FileManagerAPI api;
	private int current_folder;
	/**
	 * Stack of folder ids: each entry pushed is the folder navigated away from, so the last entry
	 * is the current folder's parent; starts as [0] for the root.
	 */
	private ArrayList<Integer> folders;
	/**
	 * Names of the folders entered, parallel to folders and starting with "" for the root; joined
	 * with "/" it forms the path shown in the title and stored with queued files.
	 */
	private ArrayList<String> folders_p;
	private String current_folder_p;
	private String login;
	private String pass;
	private int current_tab = 0;
	private boolean isAuthorized = false;
	private TabHost tabHost;
	private LinearLayout tab1;
	/**
	 * Decided in onCreate from screen height and SDK level; gates the overflow-menu handling and
	 * the title update in readFolder.
	 */
	private boolean isActionBarVisible = false;
	private QueueDataSource db;
	private MenuItem createFolderMenuItem;
	private MenuItem selectAllMenuItem;
	private SharedPreferences appPreferences;
	/**
	 * Each new activity instance starts with this true, so the setup block in onCreate runs on
	 * every creation, including after rotation, and saved state then overwrites the navigation
	 * fields.
	 */
	private boolean isFirst = true;
	private boolean allSelected = false;
	private boolean isUploadStopped = true;
	/**
	 * Set after a successful upload so the file list reloads on the next tab change.
	 */
	private boolean needRefresh = false; 
	/**
	 * Start directory for the file picker; replaced by the picker's RESULT_PATH after each
	 * selection.
	 */
	private String device_folder = Environment.getExternalStorageDirectory().toString();
	private String site_host = "";
	private String site = "";
	
	/**
	 * Upload task in progress, handed across configuration changes through
	 * onRetainNonConfigurationInstance.
	 */
	private UploadFileTask task = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// permitAll lets the network calls made by readFolder, updateStat and the list actions run
		// directly on the main thread; newer SDKs would otherwise throw
		// NetworkOnMainThreadException.
		StrictMode.ThreadPolicy policy = 
	    		new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		site = this.getString(R.string.site);
		// A malformed site URL is ignored and leaves site_host empty; it is used only in the title
		// and as the domain extra for the settings screen.
		try {
			URL u = new URL(site);
			site_host = u.getHost();
		} catch (Exception e) {
		}
		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Both may be null before the user saves settings; they are passed to api.auth unchanged.
		login = appPreferences.getString("login_edit", null);
		pass = appPreferences.getString("password_edit", null);
		
		// Opens the queue database, loads the saved queue and sets navigation to the root folder.
		if(isFirst){
			db = new QueueDataSource(this);
			db.open();
			queue = db.getQueue();
		
        
			Log.v(TAG, "login:"+login);
        
			folders = new ArrayList<Integer>();
			folders.add(0);
		
			folders_p = new ArrayList<String>();
			folders_p.add("");
		
			current_folder = 0;
			current_folder_p = "/";
			isFirst = false;
		}
		// A task retained from the previous instance is reattached so its progress and completion
		// callbacks reach this activity.
		task = (UploadFileTask) getLastNonConfigurationInstance();
		
		if(task != null){
			task.attach(this);
		}
		// The folders_p check tells a bundle written by onSaveInstanceState apart from an empty
		// one; uploading is not saved, so it is derived from isUploadStopped.
		if(savedInstanceState != null && savedInstanceState.getStringArrayList("folders_p") != null){
			folders_p = savedInstanceState.getStringArrayList("folders_p");
			folders = savedInstanceState.getIntegerArrayList("folders");
			current_folder = savedInstanceState.getInt("current_folder");
			current_file_n = savedInstanceState.getInt("current_file_n");
			isUploadStopped = savedInstanceState.getBoolean("isUploadStopped");
			uploading = !isUploadStopped;
			current_folder_p = savedInstanceState.getString("current_folder_p");	
			current_tab = savedInstanceState.getInt("current_tab");	
			Log.v(TAG, "after rotate:"+folders_p.toString());
		}
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.v(TAG, "height:"+Integer.valueOf(metrics.heightPixels).toString());
		// The action bar is used only when the display is taller than 500 pixels and the SDK is
		// above GINGERBREAD_MR1, so API 11 and later; any exception while checking falls back to
		// menu-only mode.
		if(metrics.heightPixels > 500){
			try {
				Build.VERSION ver = new Build.VERSION();
		    	Log.v(TAG, "SDK:"+Integer.valueOf(android.os.Build.VERSION.SDK_INT).toString());
		    	if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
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

        qListView = (ListView)findViewById(R.id.queue);
        
		queueAdapter = new QueueListAdapter(this, queue);
        qListView.setAdapter(queueAdapter);
        
		mListView = (ListView)findViewById(R.id.list2);
		tabHost = (TabHost)findViewById(R.id.tabhost);
		tabHost.setup();

	      // Tab positions are 0 Files, 1 Queue and 2 Stats; other methods compare getCurrentTab
	      // against 0 and 1 by these positions.
	      TabHost.TabSpec filesSpec=tabHost.newTabSpec("Files");
	      tab1=(LinearLayout) findViewById(R.id.tab1);
	      filesSpec.setContent(R.id.tab1);
	      filesSpec.setIndicator("Files");

	      TabHost.TabSpec spec = tabHost.newTabSpec("Queue");
	      spec.setContent(R.id.tab2);
	      spec.setIndicator("Queue");

	      TabHost.TabSpec statsSpec = tabHost.newTabSpec("Stats");
	      statsSpec.setContent(R.id.tab3);
	      statsSpec.setIndicator("Stats");
	      
	      tabHost.addTab(filesSpec);
	      tabHost.addTab(spec);
	      tabHost.addTab(statsSpec);	
	      tabHost.setOnTabChangedListener(this);    
	      
	      // Created before readFolder runs, because readFolder clears it and adds the folder
	      // entries to it.
	      itemArray = new ArrayList<MyFile>();
	      itemArray.clear();
	      
	      itemAdapter = new MyListAdapter(this, itemArray);
	      mListView.setAdapter(itemAdapter);
	      
	      api = new FileManagerAPI(site);
	      Log.v(TAG, "1");
	      // onResume set to true reloads the current folder without pushing or popping the stacks;
	      // it also signs in and may open SettingsActivity.
	      readFolder(current_folder, current_folder_p, false, true);
	      Log.v(TAG, "2");
	      mListView.setLongClickable(true);
	      mListView.setOnItemClickListener(this);
		  // Long presses open the context menu handled by onCreateContextMenu and
		  // onContextItemSelected.
		  registerForContextMenu(mListView);
		
		start_button = (Button)findViewById(R.id.start_button);
		start_button.setOnClickListener(this);
	}

	@Override
	public void onResume(){
	  super.onResume();
	  Log.v(TAG, "onResume");
	}
	
	/**
	 * Saves the navigation stacks and upload progress that onCreate reads back after a
	 * configuration change.
	 */
	protected void onSaveInstanceState(Bundle outState){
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
	 * Detaches the running task so it stops touching this instance; the next onCreate gets it back
	 * from getLastNonConfigurationInstance and reattaches it, or gets null when nothing is
	 * uploading.
	 */
	@Override
	public Object onRetainNonConfigurationInstance( ) {
		if(task != null){
			task.detach( );
		}
		return(task);
	}
	
	public void onClick(View view) {
		if (view == this.start_button){
			Log.v(TAG, "start_upload");
			startUpload();
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		Log.v(TAG, "tab changed"+tabId);
		current_tab = tabHost.getCurrentTab();
		if(needRefresh){
			readFolder(current_folder, current_folder_p, false, true);
			needRefresh = false;
		}
		if(createFolderMenuItem != null){
			if(tabHost.getCurrentTab() == 1){
				createFolderMenuItem.setVisible(false);
			} else {
				createFolderMenuItem.setVisible(true);
			}
		}
		
	}	
	
	/**
	 * Toggles the upload loop. Stopping sets the task's flag so its chunk loops end at their next
	 * check, and isUploadStopped makes the later callbacks return without starting another file.
	 */
	public void startUpload(){
		if (uploading) {
			start_button.setText("Start upload");
			uploading = false;
			current_file_id = 0;
			isUploadStopped = true;
			if(task != null){
				task.setStopped(true);
			}
		} else {
			uploading = true;
			// Each run starts from the first queued item.
			current_file_n = 0;
			isUploadStopped = false;
			nextFileUpload();
		}		
	}
	
	/**
	 * Reloads the queue from the database so rows added or deleted since the last step are seen.
	 * Example with three items: the first fails and n becomes 1; the second succeeds and is
	 * deleted, so size is 2 and n=1 now points at the third; when that succeeds, size is 1, n is
	 * not below it, and the loop ends with the button reset.
	 */
	public void nextFileUpload(){
		if(isUploadStopped) return;
		
		
		ArrayList<QueueItem> current_queue = db.getQueue();
		
		queue.clear();
		queue.addAll(current_queue);
		queueAdapter.notifyDataSetChanged();
		
		if(queue.size() > 0){
			start_button.setText("Stop upload");
			Log.v(TAG, "FileN:"+Integer.valueOf(current_file_n).toString());
			if(current_file_n < queue.size()){
				QueueItem curr = queue.get(current_file_n);
				// A new task is created for each file because an AsyncTask runs only once; copying
				// the session id and URLs lets the task's own API object use this signed-in
				// session.
				task = new UploadFileTask(this);
				task.api.SessionID = api.SessionID;
				task.api.server_url = api.server_url;
				task.api.api_url = api.api_url;
				task.api.upload_url = api.upload_url;
				Log.v(TAG, "upload_url:"+api.upload_url);
				
				// Chunks are posted to the upload host's up.cgi path.
				task.urlServer = api.upload_url+"/up.cgi";
				Log.v(TAG, "urlServer0:"+task.urlServer);
				
				task.execute(curr);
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
	 * Returns early when the user has stopped, leaving the item in the database; otherwise the
	 * finished row is deleted and the index stays the same for the next item.
	 */
	public void uploadFileFinished(){
		if(isUploadStopped) return;
		
		needRefresh = true;
		
		QueueItem item = queue.get(current_file_n);
		db.deleteItem(item);
		
		Log.v(TAG, "upload done");
		nextFileUpload();
	}
	
	/**
	 * The failed item stays in the database but is skipped for the rest of this run.
	 */
	public void uploadFileFailed(){
		current_file_n += 1;
		Log.v(TAG, "upload failed");
		nextFileUpload();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v(TAG, "Click");

		// Only folders navigate; a parent row passes isParent so readFolder pops the stacks
		// instead of pushing.
		MyFile item = itemArray.get(position);
		if(item.isFolder){
			readFolder(item.id, item.filename, item.isParent, false);
		}
		Log.v(TAG, item.filename);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v(TAG, "LongPress");
		return true;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mainmenu, menu);
	    Build.VERSION ver = new Build.VERSION();
    	// On API 11 and later without the action bar shown, every menu item is forced into the
    	// overflow menu.
    	if(!isActionBarVisible){
    		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
    			for (int i=0; i<menu.size(); i++) {
    				MenuItem item = menu.getItem(i);
    				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    			}
    		}
    	}
	    // Fixed positions in R.menu.mainmenu; these two items are hidden or retitled later by
	    // onTabChanged, onOptionsItemSelected and readFolder.
	    createFolderMenuItem = menu.getItem(1);
	    selectAllMenuItem = menu.getItem(2);
	    return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    Log.v(TAG, "L:"+Integer.toString(v.getId()));

	    // The adapter item id is used as an index into itemArray.
	    last_selected_pos = (int)((AdapterView.AdapterContextMenuInfo)menuInfo).id;
	        menu.setHeaderTitle("Actions ["+itemArray.get(last_selected_pos).filename+"]");
		    menu.add(0, Menu.FIRST, Menu.FIRST, "Rename");	
		    menu.add(0, Menu.FIRST+1, Menu.FIRST+1, "Delete");
		    menu.add(0, Menu.FIRST+2, Menu.FIRST+2, "Create Folder");	
		    menu.add(0, Menu.FIRST+3, Menu.FIRST+3, "Copy link to clipboard");	
		    menu.add(0, Menu.FIRST+4, Menu.FIRST+4, "Open link in browser");	
	}	
	
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int menuItemIndex = item.getItemId();
		Log.v(TAG, "menu index:" + Integer.toString(menuItemIndex));	
		// The ids Menu.FIRST to Menu.FIRST+4 match the order in which onCreateContextMenu added
		// the actions.
		if(menuItemIndex == Menu.FIRST){
			rename();
		} else if(menuItemIndex == (Menu.FIRST+1)){
			deleteSelected();
		} else if(menuItemIndex == (Menu.FIRST+2)){
			createFolder();
		} else if(menuItemIndex == (Menu.FIRST+3)){
			copyToClipboard();
		} else if(menuItemIndex == (Menu.FIRST+4)){
			MyFile file = itemArray.get(last_selected_pos);
			
			// The file's link opens in whatever app handles ACTION_VIEW for it, usually a browser.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(file.link));
			startActivity(i);
		}
		
		return true;
	}
	
	public void copyToClipboard(){
		Log.v(TAG, "Copy to clipboard");
		MyFile file = itemArray.get(last_selected_pos);
		// Before HONEYCOMB only the text ClipboardManager exists; later versions take a ClipData,
		// here labelled with the link itself.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = 
					(android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);	
			clipboard.setText(file.link);
		} else {
			android.content.ClipboardManager clipboard = 
				(android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText(file.link, file.link);
			clipboard.setPrimaryClip(clip);
		}
		
	}
	
	/**
	 * Builds one newline-terminated entry per checked item, expanding folders through
	 * api.getFolderLinks; with nothing checked an empty string is copied.
	 */
	public void copyCheckedToClipboard(){
		String clip_text = "";
		for(int i=0; i<itemArray.size(); i++){
			MyFile file = itemArray.get(i);
			if(file.checked){
				if(file.isFolder){
					clip_text += api.getFolderLinks(file.id, 0) +"\n";
				} else {
					clip_text += file.link +"\n";
				}
			}
		}
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);	
			clipboard.setText(clip_text);
		} else {
			android.content.ClipboardManager clipboard =
				(android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText(clip_text, clip_text);
			clipboard.setPrimaryClip(clip);
		}
		
	}
	/**
	 * Calls api.getStats on the main thread, then fills the balance and space labels and rebuilds
	 * the table with one row per DayStat.
	 */
	public void updateStat(){
		api.getStats();
		
		TextView ballance_t = (TextView)findViewById(R.id.ballance);
		ballance_t.setText(api.ballance);
		
		TextView space_t = (TextView)findViewById(R.id.space);
		space_t.setText(api.space);
		
		
		final TableLayout tl = (TableLayout)findViewById(R.id.table1);
		tl.setColumnStretchable(0, true);
		tl.setColumnStretchable(1, true);
		tl.setColumnStretchable(2, true);
		tl.setColumnStretchable(3, true);
		tl.setColumnStretchable(4, true);
		// Clears earlier rows so repeated calls do not add duplicates.
		tl.removeAllViews();
		
		Log.v(TAG, String.valueOf(api.stat.size()));
		// Restores the tab held in current_tab, which onCreate may have set from saved state.
		tabHost.setCurrentTab(current_tab);
		for(int i = 0; i < api.stat.size(); i++) {
			DayStat day = api.stat.get(i);
			
			final TableRow tr = new TableRow(this);
			
			// Five columns: date, downloads/profit_dl, sales/profit_sales, refs and total.
			final TextView a = new TextView(this);
			a.setText(day.date);
			a.setPadding(1, 1, 5, 1);
			
			final TextView b = new TextView(this);
			b.setText(day.downloads+"/"+day.profit_dl);
			b.setPadding(1, 1, 5, 1);
			
			final TextView c = new TextView(this);
			c.setText(day.sales+"/"+day.profit_sales);
			c.setPadding(1, 1, 5, 1);
			
			final TextView d = new TextView(this);
			d.setText(day.refs);
			d.setPadding(1, 1, 5, 1);
			
			final TextView e = new TextView(this);
			e.setText(day.total);
			e.setPadding(1, 1, 5, 1);
			
			tr.addView(a);
			tr.addView(b);
			tr.addView(c);
			tr.addView(d);
			tr.addView(e);
			
			tr.setLayoutParams(tl.getLayoutParams());
			tl.addView(tr);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		if ( item.getItemId() == R.id.createfolder) {
			createFolder();
		} else if (item.getItemId() == R.id.selectall){
			// The title names what the next press will do; the flag is shared by both tabs and
			// readFolder resets it to false.
			if(allSelected){
				selectAllMenuItem.setTitle("Select All");
			} else {
				selectAllMenuItem.setTitle("Select None");
			}
			
			// Only the list on the visible tab is checked or unchecked.
			if(tabHost.getCurrentTab() == 0){
				for(int i=0; i<itemArray.size(); i++){
					MyFile currentfile = itemArray.get(i);
					currentfile.checked = allSelected ? false : true; 
				}
				itemAdapter.notifyDataSetChanged();
			} else {
				for(int i=0; i<queue.size(); i++){
					QueueItem currentfile = queue.get(i);
					currentfile.checked = allSelected ? false : true; 
				}
				queueAdapter.notifyDataSetChanged();
			}
			allSelected = !allSelected ? true : false;
		} else if (item.getItemId() == R.id.settings){
			Log.v(TAG, "Run Settings");
			
			// startActivityForResult returns at once, so this readFolder uses the current
			// credentials; the RESULT_CANCELED branch of onActivityResult rereads login and
			// password and reloads again.
			Intent myIntent = new Intent(this, SettingsActivity.class);
			myIntent.putExtra("domain", site_host);
			startActivityForResult( myIntent, 0);
			
			readFolder(current_folder, current_folder_p, false, true);
		} else if (item.getItemId() == R.id.addtoqueue){
			Log.v(TAG, "Select file");
    		
    		// Both the picker and settings use request code 0, so onActivityResult tells them
    		// apart only by result code.
    		Intent intent = new Intent(getBaseContext(), FileDialog.class);
	        Log.v(TAG,Environment.getExternalStorageDirectory().toString()); 
	        intent.putExtra("START_PATH", device_folder);
	        
	        intent.putExtra("CAN_SELECT_DIR", true);
	        intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
	        
	        startActivityForResult(intent, 0);
		} else if (item.getItemId() == R.id.deleteitem){
			if(tabHost.getCurrentTab() == 0){
				deleteChecked();
			} else {
				deleteCheckedFromQueue();
			}
		} else if (item.getItemId() == R.id.copytoclipboard){
			copyCheckedToClipboard();
		}
		return true;
	}
	
	@Override
	public synchronized void onActivityResult(final int requestCode,
                                 int resultCode, final Intent data) {
		// Files picked in the dialog arrive as names relative to RESULT_PATH; only readable
		// regular files are queued, so directories are skipped.
		if(resultCode == RESULT_OK) {
			Log.v(TAG, "current_folder:"+Integer.valueOf(current_folder));
	        device_folder = data.getStringExtra("RESULT_PATH");
	        Log.v(TAG, device_folder);
	        String[] selected_files_names = data.getStringArrayExtra("selectedFiles");
	        Log.v(TAG, "selected:"+Integer.valueOf(selected_files_names.length));
	        
	        for (int i=0; i < selected_files_names.length; i++) {
	        	String filepath = device_folder+"/"+selected_files_names[i];
	        	Log.v(TAG, "aa:"+filepath);
	        	File f = new File(filepath);
	        	if((f.isFile())&&(f.canRead())){
	        		Log.v(TAG, "got file ok" + filepath);
	        		
	        		// Remote path of the current folder: a stack of ["", "docs", "pics"] gives
	        		// "/docs/pics/"; it is stored with the file and the target folder id
	        		// current_folder.
	        		StringBuilder filename = new StringBuilder();
	        		for (String folders_pp : folders_p) {//Append all folders
	        			filename.append(folders_pp);
	        			filename.append("/");
	        		}
	        		
	        		db.addFile(filepath, current_folder, filename.toString());
	        		// Switches to the Queue tab once any file is added.
	        		tabHost.setCurrentTab(1);
	        		
	        	}
	        }
	        
	        queue.clear();
	        
			ArrayList<QueueItem> current_queue = db.getQueue();
			
			queue.addAll(current_queue);
	        queueAdapter.notifyDataSetChanged();
	        // With the start_imm preference set, a new selection starts the loop if it is idle.
	        boolean start_imm = appPreferences.getBoolean("start_imm", false);
	        if(!uploading && start_imm){
	        	startUpload();
	        }
	    }
	    else if (resultCode == Activity.RESULT_CANCELED) {
	        Log.v(TAG, "got file cancel");
	    	login = appPreferences.getString("login_edit", null);
			pass = appPreferences.getString("password_edit", null);
	    	Log.v(TAG, "login:"+login);
	    	
	    	readFolder(current_folder, current_folder_p, false, true);
	    	updateStat();
	    }
	}
	/**
	 * Deletes checked rows from the database without changing the list during the loop, so indexes
	 * stay valid, then reloads the list once.
	 */
	public void deleteCheckedFromQueue(){
        for(int i=0; i<queue.size(); i++){
			QueueItem todelete = queue.get(i);
			if(todelete.checked){
				db.deleteItem(todelete);
			}
		}
        
        queue.clear();
        ArrayList<QueueItem> queue_new = db.getQueue();
		queue.addAll(queue_new);
		queueAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * One API call per checked item, then a single reload of the current folder.
	 */
	public void deleteChecked(){
		
		for(int i=0; i<itemArray.size(); i++){
			MyFile todelete = itemArray.get(i);
			if(todelete.checked){
				if(todelete.isFolder){
					api.deleteFolder(todelete.id);
				} else {
					api.deleteFile(todelete.id);
				}
			}
		}
		readFolder(current_folder, current_folder_p, false, true);	
	}
	
	public void deleteSelected(){
		MyFile todelete = itemArray.get(last_selected_pos);
		Log.v(TAG, "Delete:"+todelete.filename);
		if(todelete.isFolder){
			api.deleteFolder(todelete.id);
		} else {
			api.deleteFile(todelete.id);
		}
		readFolder(current_folder, current_folder_p, false, true);
	}
	
	/**
	 * Targets the context-menu row; the dialog is prefilled with the current name and, on OK,
	 * renames through the folder or file API before reloading.
	 */
	public void rename(){
		
		final int position = mListView.getSelectedItemPosition();
		final MyFile torename = itemArray.get(last_selected_pos);
		Log.v(TAG, torename.filename);	
		
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Rename");
    	alert.setMessage("Name");

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	
    	input.setText(torename.filename);
    	
    	alert.setView(input);
    	
    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			String value = input.getText().toString();
    			if(torename.isFolder){
    				api.renameFolder(value, torename.id);
    			} else {
    				api.renameFile(value, torename.id);
    			}
    			readFolder(current_folder, current_folder_p, false, true);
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
	 * Creates the new folder inside current_folder and reloads it on OK.
	 */
	public void createFolder(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Create folder");
		alert.setMessage("Folder name");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  String value = input.getText().toString();
			  api.createFolder(value, current_folder);
			  readFolder(current_folder, current_folder_p, false, true);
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
	 * goToParent pops the navigation stacks and onResume reloads without changing them; each call
	 * clears the list and the selection state first.
	 */
	public void readFolder(int folder_id, String folder_name, boolean goToParent, boolean onResume){
		Log.v(TAG, "read folder");
		ArrayList<MyFile> files = new ArrayList<MyFile>();
		itemArray.clear();
		allSelected = false;
		needRefresh = false;
		if(selectAllMenuItem != null){
			selectAllMenuItem.setTitle("Select All");
		}
		boolean Auth = isAuthorized;
		
		// Signs in with the stored credentials whenever isAuthorized is false; failure opens
		// SettingsActivity and returns with the list empty, and success refreshes the stats.
		if(!isAuthorized){
			Auth = api.auth(login, pass);
			if(!Auth){
				Log.v(TAG, "not authorized");
				Intent i = new Intent(this, SettingsActivity.class);
				startActivityForResult(i, 0);
				return;
			} else {
				Log.v(TAG, "not authorized");
				updateStat();
			}
		}
		
		Log.v(TAG, "read Folder:"+ Integer.toString(folder_id));
		Log.v(TAG, "Before:"+folders.toString());
		Log.v(TAG, "Before:"+folders_p.toString());
        if(Auth){
        	files = api.getFiles(folder_id);
        	// A null listing shows api.last_error and returns with the list cleared and the stacks
        	// unchanged.
        	if(files == null){
        		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        		alertDialog.setMessage(api.last_error);
        		alertDialog.setTitle( "Error" );  
        		alertDialog.setPositiveButton("OK", null);
        		alertDialog.setCancelable(true);
        		alertDialog.create().show();
        		return;
        	}
        	Log.v(TAG, "folder_name:"+folder_name);
        	// Trace from the root: entering folder 12 "docs" pushes 0, giving [0,0]; entering 34
        	// pushes 12, giving [0,0,12]. A parent click then sets current_folder to the
        	// second-to-last entry, 0, and pops, leaving [0,0] while folder 12 loads.
        	if(!onResume){
        		if (goToParent) {
            		current_folder = folders.get(folders.size()-2);
            		current_folder_p = folders_p.get(folders_p.size()-2).toString();
            		folders.remove(folders.size()-1);//Remove current
            		folders_p.remove(folders_p.size()-1);//remove current
            		Log.v(TAG, "Go to parent");
                } else {
                	folders.add(current_folder);
                	folders_p.add(folder_name);
                }
            }
        	
        	// The root, id 0, gets no parent row.
        	if(folder_id != 0){
        		// On a reload current_folder is reset to the last stack entry, the parent id, so
        		// the parent row points there; at folder 34 with [0,0,12] it points to 12.
        		if(onResume){
        			current_folder = folders.get(folders.size()-1);
        		}
        		MyFile parent = new MyFile("<Parent Folder>", 0, true, current_folder);
            	
            	int cc = current_folder;
            	
            	parent.isParent = true;
            	Log.v(TAG, "add parent to folder:"+Integer.toString(cc));
            	files.add(0, parent);
            }
            
            // current_folder is updated only after the parent row has captured the parent id.
            current_folder = folder_id;
            current_folder_p = folder_name;
			
			
            
        	itemArray.addAll(files);
			itemAdapter.notifyDataSetChanged();
        } else {
        	Log.i(TAG, "false");
        }
        Log.v(TAG, "After:"+folders.toString());
		Log.v(TAG, "After:"+folders_p.toString());
		// Title form is "login@host (balance) path", with path built from folders_p such as
		// "/docs/pics/".
		if(isActionBarVisible){
		    StringBuilder filename = new StringBuilder();
    		for (String folders_pp : folders_p) {//Append all folders
    			filename.append(folders_pp);
    			filename.append("/");
    		}
    		
    		String title = "";
    		if(!login.isEmpty()){
    			title = login + "@" + site_host;
    		}
    		
    		ActionBar actionBar = getActionBar();
    		Log.v(TAG, "b:"+api.ballance);
		    actionBar.setTitle(title + " (" + api.ballance + ") " + filename.toString());
		    actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);	
		}
       
	}
	/**
	 * Hashes the string's bytes in the platform default charset and appends each digest byte with
	 * Integer.toHexString of its unsigned value, so 0x0a appends "a"; any exception returns an
	 * empty string.
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	         
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        return hexString.toString();
	         
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Being static, the task holds no hidden reference to an activity; it reaches one only through
	 * the field set by attach and cleared by detach, and it opens its own database connection and
	 * API object.
	 */
	static class UploadFileTask extends AsyncTask<QueueItem, Integer, Long> {//Async thread class. Set urlServer (upload url), then execute.
		
		
	    private FileInputStream fileInputStream;
		private Integer current_chunk;
	    /**
	     * 3 MiB, 3,145,728 bytes: the most one POST carries.
	     */
	    int maxBufferSize = 3*1024*1024;
	    MainActivity activity = null;
	    public FileManagerAPI api;
	    public String urlServer = "";
	    /**
	     * Set by a non-200 response or any exception; it ends the chunk loop and picks the
	     * callback in onPostExecute.
	     */
	    boolean failed = false;
	    /**
	     * Written from the main thread through setStopped and checked between chunks and between
	     * buffer writes.
	     */
	    boolean isUploadStopped = false;
	    private QueueItem currentFile = null;
	    private QueueDataSource db;
	    
	    
	    
		/**
		 * urlServer is still empty here; nextFileUpload sets it after construction.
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
		
		void setStopped(boolean value) {
			isUploadStopped = value;
		}
		
		void attach(MainActivity activity) {
			this.activity = activity;
	    }

	    @Override
	    protected Long doInBackground(QueueItem... files) {
	    	
	    	QueueItem f = files[0];
	    	
	    	Log.v(TAG, "upload file " + f.filepath);
	    	
	    	
	    	// The sid is made once per queue item from 16 random bytes, turned into a decimal
	    	// string and hashed, then saved with db.updateSID so a retried item keeps it; it also
	    	// forms the multipart boundary.
	    	if((f.sid == null)||(f.sid.isEmpty())){
	    		byte[] seed = new byte[16];
	    		new SecureRandom().nextBytes(seed);
	    		String uni_string = new BigInteger(1, seed).toString();
	        	String hash = md5(uni_string);
	    		Log.v(TAG, hash);
	    		f.sid = hash;
	    		db.updateSID(f);
	    	}
	    	
	    	// Chunk numbers restart for each file and name the parts file_0, file_1 and so on.
	    	current_chunk = 0;
	    	currentFile = f;
			Log.v(TAG, "urlServer1:" + urlServer);
        	File file = new File(f.filepath);
        	if (!file.isFile()){
        		failed = true;
        	} else {
	            try {
	            	fileInputStream = new FileInputStream(file);
	                
	                Time chunkTime = new Time();
	            	chunkTime.setToNow();
	            	long sended = 0;
	            	// Sends one chunk per pass while bytes remain; a 7 MiB file takes three POSTs
	            	// of 3, 3 and 1 MiB, with current_chunk 0, 1 and 2.
	            	while((fileInputStream.available() > 0) && (!isUploadStopped) && (!failed)){
		                readChunk();
		                f.uploaded += maxBufferSize;
		                sended += maxBufferSize;
		                
		                if(activity != null){
		            		Time now = new Time();
		            		now.setToNow();
		            		long givenTime = now.toMillis(true);
		            		long startTime = chunkTime.toMillis(true);
		            		long difference = givenTime - startTime;
		            		// Speed is bytes per second over the window: 6,291,456 bytes in 4,000
		            		// ms gives 1,572,864; it is computed only while an activity is
		            		// attached.
		            		if(difference > 3000){//recalculate speed at most every 3 seconds
		            			f.speed = ((double) sended) / ((double) difference/1000);
		            			chunkTime.setToNow();
		            			sended = 0;
		            		}
		            	}
		            	
		            	publishProgress((int)f.uploaded);
	                	current_chunk += 1;
	            	}
	            	// Zeroes the speed and publishes once more so the row shows the final state.
	            	f.speed = 0;
	            	publishProgress((int)f.uploaded);
	            	fileInputStream.close();
	            	// After all chunks are sent, api.compileFile is asked to put the file together
	            	// under its name; false marks the upload failed.
	            	if(!isUploadStopped && !failed){
	            		failed = !api.compileFile(f, file.getName());
	            	}
	            }
	            catch (Exception e) {
	            	failed = true;
	            }
        	}
	        return file.length();
	    }
	    
	    protected void onProgressUpdate(Integer... progress) {
	    	if(activity != null){
	    		// the queue list belongs to the UI thread
	    		if(activity.current_file_n < activity.queue.size())
	    			activity.queue.set(activity.current_file_n, currentFile);
	    		activity.queueAdapter.notifyDataSetChanged();
	    	}
	    }

	    /**
	     * Runs on the main thread; with no activity attached the result is dropped and this task
	     * does not continue the loop.
	     */
	    protected void onPostExecute(Long result) {
	    	Log.v(TAG, "done");
	    	if(activity != null){
	    		activity.queueAdapter.notifyDataSetChanged();
    			if(failed){
    				activity.uploadFileFailed();
    			} else {
    				activity.uploadFileFinished();
    			}
	    	}
	    }
	    
	    /**
	     * Sends one multipart POST holding the sid field and a file part with up to maxBufferSize
	     * bytes, read from the shared stream where the previous chunk stopped.
	     */
	    public void readChunk(){
	    	String crlf = "\r\n";
	        String twoHyphens = "--";
	        // With the leading two hyphens each delimiter line becomes five hyphens followed by
	        // the sid.
	        String boundary = "---" + currentFile.sid;
	        
	        try {
	        	HttpURLConnection connection = (HttpURLConnection) new URL(urlServer).openConnection();
	        	
	            connection.setDoInput(true);
	            connection.setDoOutput(true);
	            connection.setUseCaches(false);

	            connection.setRequestMethod("POST");
	           
	            connection.setRequestProperty("User-Agent", "XFS-Mobile");

	            connection.setRequestProperty("Connection", "Keep-Alive");
	            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

	            DataOutputStream request = new DataOutputStream( connection.getOutputStream());
	            request.writeBytes(twoHyphens + boundary + crlf);
	            request.writeBytes("Content-Disposition: form-data; name=\"sid\"" + crlf);
	            request.writeBytes(crlf);
	            request.writeBytes(currentFile.sid + crlf);
	            
	            request.writeBytes(twoHyphens + boundary + crlf);
	            request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+"file_"+current_chunk.toString()+"\"" + crlf);
	            request.writeBytes("Content-Type: application/octet-stream" + crlf);
	            request.writeBytes(crlf);
	            
	            // create a buffer of maximum size
	            Integer bytesAvailable = fileInputStream.available();
	            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
	            byte[] buffer = new byte[bufferSize];
	            // read file and write it into form...
	            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	            int wrote = 0;
	            // Keeps reading into the same buffer until the chunk is full, the stream reports
	            // nothing more, or the user stops.
	            while ((bytesRead > 0)&&(wrote < maxBufferSize)&&(!isUploadStopped)) {//Write until the chunk is full
	            	request.write(buffer, 0, bytesRead);
	            	wrote += bytesRead;
	            	if(wrote < maxBufferSize){
	            		bytesAvailable = fileInputStream.available();
	            		bufferSize = Math.min(bytesAvailable, maxBufferSize);
	            		bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	            	} else {
	            		bytesRead = 0;
	            	}
	            }
	            
	            request.writeBytes(crlf);
	            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

	            // Reading the response code completes the request; anything but 200 marks the file
	            // failed and ends the outer loop.
	            int responseCode = connection.getResponseCode();
	            String responseMessage = connection.getResponseMessage(); 
	            if(responseCode != HttpURLConnection.HTTP_OK){
	            	failed = true;
	            }

	            // close the streams
	            request.flush();
	            request.close();
	            
	        } catch (Exception ex) {
	        	failed = true;
	        }
	    }
	}
}
