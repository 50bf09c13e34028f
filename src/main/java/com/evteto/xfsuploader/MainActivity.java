/*
 * Android activity with three tabs. The first browses folders on a remote file manager through
 * FileManagerAPI, the second holds local files queued for upload in a QueueDataSource database,
 * and the third shows account statistics. Folder navigation is kept in two parallel lists, folders
 * (ids) and folders_p (names), which readFolder pushes and pops and which survive rotation through
 * the saved instance state. Uploads handle one queue item at a time. startUpload resets the index,
 * nextFileUpload reloads the queue from the database and starts an UploadFileTask for the item at
 * current_file_n, and the task's onPostExecute calls uploadFileFinished or uploadFileFailed, which
 * each call nextFileUpload again. The task sends the file as a series of multipart POSTs of up to
 * 3 MiB each and then asks the API to compile the parts.
 */
package com.evteto.xfsuploader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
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
 * Acts as its own listener for list item clicks, long clicks, the start button and tab changes, so
 * those callbacks all route into the methods below.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, TabHost.OnTabChangeListener {
	/**
	 * Client used on the UI thread for login, folder listing, renames, deletes and stats; its
	 * session fields are copied into every upload task's separate client.
	 */
	private FileManagerAPI api;

	private final static String TAG = "XFS";
	private ListView mListView;
	private ArrayList<MyFile> itemArray;
	private MyListAdapter itemAdapter;
	
	private LinearLayout tab1;
	
	/**
	 * Index into itemArray recorded by onCreateContextMenu and read later by rename,
	 * deleteSelected, copyToClipboard and the open-link action.
	 */
	private int last_selected_pos=0;
	/**
	 * uploading drives the start button's label and toggle, while isUploadStopped gates
	 * nextFileUpload and uploadFileFinished; isUploadStopped starts true so nothing runs until
	 * startUpload.
	 */
	private boolean uploading = false;
	
	BufferedInputStream buf_stream = null;
	private int current_file_id=0;
	/**
	 * Position in queue of the item being uploaded. It advances only on failure because a finished
	 * item is deleted and the next one moves into the same index. Example: queue [A,B,C] with A
	 * failing gives n=1 for B; when B finishes it is deleted, the queue reloads as [A,C], and n=1
	 * now points to C.
	 */
	private int current_file_n=0;
	private int current_folder;
	private String current_folder_p;
	
	private int current_tab=0;
	
	private SharedPreferences appPreferences;
	private String login,pass;
	private boolean isAuthorized=false;
	private boolean isActionBarVisible=false;
	/**
	 * An instance field initialised to true, so the block it guards runs for every new activity
	 * instance, including the one created after a rotation.
	 */
	private boolean isFirst=true;
	private boolean allSelected = false;
	private boolean isUploadStopped =true;
	/**
	 * Set after a successful upload so the next tab switch reloads the remote folder, which then
	 * lists the new file.
	 */
	private boolean needRefresh=false;
	
	/**
	 * Start directory for the file picker; onActivityResult replaces it with the last directory
	 * picked.
	 */
	private String device_folder =
	Environment.getExternalStorageDirectory().toString();
	
	private String  site_host = "";
	private String site="";
	
	private ListView qListView;
	private ArrayList<QueueItem> queue;
	private QueueDataSource db;
	private QueueListAdapter queueAdapter;
	
	private UploadFileTask task = null;
	private Button start_button;
	
	/**
	 * folders_p holds the folder names from the root down; onActivityResult and readFolder join
	 * them with "/" to form the remote path. Index 0 is the root entry "".
	 */
	private ArrayList<String> folders_p;
	/**
	 * Parallel to folders_p. Each entry is the id of the folder to return to from that level, so
	 * the last entry is the parent of the folder shown; index 0 is the root id 0.
	 */
	private ArrayList<Integer> folders;
	

	private TabHost tabHost;
	private MenuItem createFolderMenuItem,selectAllMenuItem;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    	
    	// Lifts the thread-policy checks so the network calls that readFolder, updateStat and the
    	// menu actions make directly on the UI thread are not rejected.
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        
        site = getString(R.string.site);
        // site_host is used for the action bar title and is passed to settings; if the configured
        // site is not a valid URL, it stays "".
        try {
        	 URL u = new URL(site);
             site_host = u.getHost();
        }
        catch (Exception exc)
        {        	
        }

    	
		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        login = appPreferences.getString("login_edit", null);
        pass = appPreferences.getString("password_edit", null);
        
        if(isFirst){
    		// Opens the database and loads the persisted queue before the queue adapter below is
    		// built on the same list object.
    		db = new QueueDataSource(this);
    		db.open();
        	queue = db.getQueue();
        	Log.v("XFS","login:"+login);
        	
        	folders = new ArrayList<Integer>();
        	folders.add(0);
        	folders_p = new ArrayList<String>();
        	folders_p.add("");

    		current_folder = 0;
    		current_folder_p = "/";
    		
    		isFirst =false;
        }

        // A task retained across a configuration change is reattached so its progress and
        // completion callbacks reach this new instance.
        task = (UploadFileTask) getLastNonConfigurationInstance();
	    if (task != null) {
	    	task.attach(this);
	    }
	    
	    if(savedInstanceState!=null){
	    	// folders_p doubles as the marker that navigation and upload state were saved by
	    	// onSaveInstanceState.
	    	if(savedInstanceState.getStringArrayList("folders_p")!=null){
		    	folders_p = savedInstanceState.getStringArrayList("folders_p");
		    	folders = savedInstanceState.getIntegerArrayList("folders");
		    	current_folder = savedInstanceState.getInt("current_folder");
		    	
		    	current_file_n = savedInstanceState.getInt("current_file_n");
		    	isUploadStopped = savedInstanceState.getBoolean("isUploadStopped");
		    	// An upload counts as running again whenever it had not been stopped before the
		    	// restart, so the start button toggles correctly.
		    	uploading=!isUploadStopped;
		    	current_folder_p = savedInstanceState.getString("current_folder_p");
		    	
		    	current_tab = savedInstanceState.getInt("current_tab");
		    	
		    	Log.v(TAG,"after rotate:"+folders_p.toString());
	    	}
	    }
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        Log.v(TAG,"height:"+Integer.valueOf(height).toString());

        // The action bar title is used only on displays taller than 500 pixels and on API levels
        // above GINGERBREAD_MR1; readFolder and onCreateOptionsMenu both check isActionBarVisible.
        if(height>500){
	        try {
	            Build.VERSION version = new Build.VERSION();
	            Log.v(TAG,"SDK:"+Integer.valueOf(version.SDK_INT).toString());
	            if (version.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	            	getActionBar();
	            	isActionBarVisible=true;
	            } else {
	            	isActionBarVisible=false;
	            }
	        }
	        catch (Exception exc)
	        {
	        	isActionBarVisible=false;
	        }
        }
        else{
        	isActionBarVisible=false;
        }
        qListView = (ListView)findViewById(R.id.queue);
		queueAdapter = new QueueListAdapter(this,queue);
		qListView.setAdapter(queueAdapter);
		mListView = (ListView)findViewById(R.id.list2);

// Tab indexes are 0 Files, 1 Queue and 2 Stats; onTabChanged, onOptionsItemSelected and
// onActivityResult all test these numbers.
tabHost=(TabHost)findViewById(R.id.tabhost);
tabHost.setup();

TabHost.TabSpec spec=tabHost.newTabSpec("Files");
tab1 = (LinearLayout)findViewById(R.id.tab1);
spec.setContent(R.id.tab1);
spec.setIndicator("Files");

TabHost.TabSpec queueSpec=tabHost.newTabSpec("Queue");
queueSpec.setContent(R.id.tab2);
queueSpec.setIndicator("Queue");

tabHost.addTab(spec);
tabHost.addTab(queueSpec);

TabHost.TabSpec statsSpec=tabHost.newTabSpec("Stats");
statsSpec.setContent(R.id.tab3);
statsSpec.setIndicator("Stats");

tabHost.addTab(statsSpec);
tabHost.setOnTabChangedListener(this);	
		// The adapter wraps this same list, so readFolder can clear and refill it and then call
		// notifyDataSetChanged instead of creating a new adapter.
		itemArray = new ArrayList<MyFile>();
		itemArray.clear();
		itemAdapter = new MyListAdapter(this, itemArray);
		mListView.setAdapter(itemAdapter);
	    api = new FileManagerAPI(site);
	    Log.v(TAG,"1");
	    // load the current folder
	    readFolder(current_folder,current_folder_p,false,true);
	    Log.v(TAG,"2");
		mListView.setLongClickable(true);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);
	
	    // listen click on buttons!
		start_button = (Button) findViewById(R.id.start_button);
		
		start_button.setOnClickListener(this);
    	
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	Log.v(TAG,"onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Navigation lists and upload position are saved here, while the running task itself is
      // carried over by onRetainNonConfigurationInstance.
      outState.putStringArrayList("folders_p", folders_p);
      outState.putIntegerArrayList("folders", folders);
      outState.putInt("current_folder", current_folder);
      
      outState.putInt("current_file_n", current_file_n);
      outState.putBoolean("isUploadStopped", isUploadStopped);
      outState.putString("current_folder_p", current_folder_p);
      
      // Saved so that updateStat, which runs during the first folder load after login, can switch
      // back to the tab that was open.
      int tab_id = tabHost.getCurrentTab();
      outState.putInt("current_tab", tab_id);
    }
    
    
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (task != null) {
            // Detaching clears the task's activity reference; onProgressUpdate and onPostExecute
            // skip their UI work while it is null, until attach is called by the next onCreate.
            task.detach();
        }
        return(task);
    }
    
    public void onClick(View v) {
    	if(v==start_button){
    		Log.v(TAG,"start_upload");
        	startUpload();
    	}
	}
    
    @Override 
    public void onTabChanged(String tabId) {
        Log.v(TAG,"tab changed"+tabId);	
        current_tab=tabHost.getCurrentTab();
        // Runs a folder reload that was deferred by uploadFileFinished.
        if(needRefresh){
        	readFolder(current_folder,current_folder_p,false,true);
	    	needRefresh=false;
	    }
        if(createFolderMenuItem!=null){
	        // Creating a folder applies only to the remote files, so the action is hidden on the
	        // Queue tab.
	        if(tabHost.getCurrentTab()==1){
	        	createFolderMenuItem.setVisible(false);
	        }
	        else{
	        	createFolderMenuItem.setVisible(true);
	        }
        }
    }
    
    /**
     * Acts as a toggle. Stopping flags the running task, which checks the flag between chunks and
     * while writing a chunk. Starting begins again from the head of the queue.
     */
    public void startUpload(){
		if(uploading){
			start_button.setText("Start upload");
			uploading=false;
			current_file_id=0;
			isUploadStopped = true;
			if(task!=null){
				task.setStopped(true);
			}
		}
		else{
	        uploading=true;
	    	current_file_n=0;
			isUploadStopped = false;
	        nextFileUpload();	    	
		}
    }


	public void nextFileUpload(){		
		if(!isUploadStopped){
			// Reloads the queue from the database on every step so that deletions and files added
			// meanwhile are seen. It refills the existing list because queueAdapter and the task's
			// progress callback both hold that object.
			ArrayList<QueueItem> newQueue = db.getQueue();
	    	this.queue.clear();
	    	this.queue.addAll(newQueue);
	    	queueAdapter.notifyDataSetChanged();
	
	    	if(this.queue.size()>0){
				start_button.setText("Stop upload");
	        	Log.v(TAG,"FileN:"+Integer.valueOf(current_file_n).toString());
		    	// current_file_n reaches the queue size only when every remaining item has failed
		    	// during this run, which ends the upload.
		    	if(current_file_n<this.queue.size()){
		        	QueueItem qi = this.queue.get(current_file_n);
		
		        	// A new task is needed for each file because an AsyncTask instance can be
		        	// executed only once. The task has its own API client, so the session and
		        	// server URLs from the logged-in client are copied into it.
		        	task = new UploadFileTask(this);
		        	task.api.SessionID = api.SessionID;
		        	task.api.server_url = api.server_url;
		        	task.api.api_url = api.api_url;
		        	task.api.upload_url = api.upload_url;
		        	Log.v(TAG,"upload_url:"+api.upload_url);
		        	task.urlServer = api.upload_url+"/up.cgi";
		        	Log.v(TAG,"urlServer0:"+task.urlServer);
		        	
		            task.execute(qi);
		            isUploadStopped = false;
		    	}
		    	else{
		        	uploading=false;
					start_button.setText("Start upload");
					isUploadStopped = true;
		    	}
	    	}
	    	else{
				isUploadStopped = true;
	    		uploading=false;
				start_button.setText("Start upload");
	    	}
		}	
	}
	
	public void uploadFileFinished(){
		// Skipped after a stop so that a task finishing late does not delete its item or start the
		// next one.
		if(!isUploadStopped){
			needRefresh = true;
			QueueItem qi = queue.get(current_file_n);
			// The item is removed only on success; current_file_n is left unchanged because the
			// following item moves into this index after nextFileUpload reloads the queue.
			db.deleteItem(qi);
			Log.v(TAG,"upload done");
			
			nextFileUpload();
		}
	}
	
	public void uploadFileFailed(){
		// A failed item stays in the database and is skipped for the rest of this run by moving
		// the index past it.
		current_file_n++;
		Log.v(TAG,"upload failed");
		
		nextFileUpload();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Log.v(TAG,"Click");
		MyFile clickedItemObj = itemArray.get(pos);
		boolean is_folder = clickedItemObj.isFolder;
	    boolean isParent = clickedItemObj.isParent;

		// Only folders react to a tap. The parent entry carries isParent, which makes readFolder
		// pop one level instead of pushing a new one.
		if(is_folder){
			readFolder(clickedItemObj.id,clickedItemObj.filename,isParent,false);
		}
		Log.v(TAG,clickedItemObj.filename);
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v(TAG,"LongPress");
	    return true;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       getMenuInflater().inflate(R.menu.mainmenu, menu);
    	Build.VERSION version = new Build.VERSION();
		// When the action bar is not used on an API level that has one, every item goes to the
		// overflow menu so none is shown as an action.
		if (!isActionBarVisible&&(version.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		
	    // Both items are taken by position, so they depend on the item order in R.menu.mainmenu.
	    createFolderMenuItem = menu.getItem(1);
	    selectAllMenuItem = menu.getItem(2);

		return true;
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		
		Log.v(TAG,"L:"+Integer.toString(v.getId()));

		// The adapter's row id, not the position field, is used as the index into itemArray and
		// kept for onContextItemSelected.
		int pos = (int) ((AdapterView.AdapterContextMenuInfo)menuInfo).id;
		last_selected_pos=pos;
		menu.setHeaderTitle("Actions ["+itemArray.get(pos).filename+"]");
		
		// The item ids 1 to 5 given here are the values onContextItemSelected compares against.
		menu.add(0,1,1,"Rename");
	    menu.add(0,2,2,"Delete");
	    menu.add(0,3,3,"Create Folder");
	    menu.add(0,4,4,"Copy link to clipboard");
	    menu.add(0,5,5,"Open link in browser");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int menuIndex = item.getItemId();
	    Log.v(TAG,"menu index:"+Integer.toString(menuIndex));
	    if (menuIndex == 1) {
	    	rename();	
	    }
	    else if(menuIndex == 2)
	    {
	    	deleteSelected();
	    }
	    else if(menuIndex == 3)
	    {
	    	createFolder();
	    }
	    else if(menuIndex == 4)
	    {
	    	copyToClipboard();	
	    }
	    else if(menuIndex == 5)
	    {
	    	MyFile file = itemArray.get(last_selected_pos);
    		// Opens the file's link with the standard VIEW action, so the system chooses the app
    		// that handles the URI.
    		Intent i = new Intent("android.intent.action.VIEW",Uri.parse(file.link));
    		startActivity(i);
	    }
	    
	    return true;
	}
	
	public void copyToClipboard(){
		Log.v(TAG,"Copy to clipboard");
		
		MyFile file = itemArray.get(last_selected_pos);
		
		String link = file.link;
		
		// Before API 11 only the text-based ClipboardManager exists; from API 11 on, the link goes
		// through a ClipData that uses the link as both its label and its text.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    android.text.ClipboardManager clipboard = (ClipboardManager) 
		    		this.getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboard.setText(link);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
		    		this.getSystemService(Context.CLIPBOARD_SERVICE);
		
		    android.content.ClipData clip = android.content.ClipData.newPlainText(link, link);
		    clipboard.setPrimaryClip(clip);
		}
	}
	
	/**
	 * Builds one text with a line for each checked entry. A file adds its link, and a folder adds
	 * whatever getFolderLinks returns for its id. An empty selection copies an empty string.
	 */
	public void copyCheckedToClipboard(){
		MyFile file;
		String s="";
		//copy selected files links to clipboard
		for(int i=0; i< itemArray.size(); i++){
			file = itemArray.get(i);
			if(file.checked){
				if(file.isFolder){
					s=s+api.getFolderLinks(file.id,0)+"\n";
				}
				else{
					s=s+file.link+"\n";
				}
			}
		}
		
		String link = s;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    android.text.ClipboardManager clipboard = (ClipboardManager) 
		    		this.getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboard.setText(link);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
		    		this.getSystemService(Context.CLIPBOARD_SERVICE);
		
		    android.content.ClipData clip = android.content.ClipData.newPlainText(link, link);
		    clipboard.setPrimaryClip(clip);
		}
	}
    
    public void updateStat(){
    	// get stats
    	api.getStats();
    	// set stats on stats tab
    	
    	TextView ballance = ((TextView)findViewById(R.id.ballance));
    	ballance.setText(api.ballance);
   	 
    	TextView space = ((TextView)findViewById(R.id.space));
    	space.setText(api.space);
    	
    	TableLayout table = (TableLayout) findViewById(R.id.table1);
    	
    	table.setColumnStretchable(0, true);
    	table.setColumnStretchable(1, true);
    	table.setColumnStretchable(2, true);
    	table.setColumnStretchable(3, true);
    	table.setColumnStretchable(4, true);
    	// Rows are cleared first so that repeated calls after each login or settings return do not
    	// duplicate the table.
    	table.removeAllViews();
    	
    	Log.v(TAG,String.valueOf(api.stat.size()));
    	
    	// Done here because updateStat runs during the first authorized folder load, after the
    	// tabs exist, which restores the tab saved before rotation.
    	tabHost.setCurrentTab(current_tab);
    	
    	// One table row per DayStat with five columns: date, downloads/profit, sales/profit, refs
    	// and total.
    	for(int i=0;i<api.stat.size(); i++){
    		DayStat ds = api.stat.get(i);
    		
    		 TableRow tr = new TableRow(this);
    		
    		 TextView tv1 = new TextView(this);
    		 tv1.setText(ds.date);
    		 tv1.setPadding(1,1,5,1);
    		 
    		 TextView tv2 = new TextView(this);
    		 tv2.setText(ds.downloads+"/"+ds.profit_dl);
    		 tv2.setPadding(1,1,5,1);
    		 
    		 TextView tv3 = new TextView(this);
    		 tv3.setText(ds.sales+"/"+ds.profit_sales);
    		 tv3.setPadding(1,1,5,1);
    		 
    		 TextView tv4 = new TextView(this);
    		 tv4.setText(ds.refs);
    		 tv4.setPadding(1,1,5,1);
    		 
    		 TextView tv5 = new TextView(this);
    		 tv5.setText(ds.total);
    		 tv5.setPadding(1,1,5,1);
    		 
    		 
    		 tr.addView(tv1);
    		 tr.addView(tv2);
    		 tr.addView(tv3);
    		 tr.addView(tv4);
    		 tr.addView(tv5);
    		 
    		 tr.setLayoutParams(table.getLayoutParams());
    		 
    		 table.addView(tr);
    	}
    	
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.createfolder){
			createFolder();
		}
		else if(item.getItemId() == R.id.selectall){
			
			// The title shows the next action, so it is set from the state before the flip on the
			// last line of this branch. Each item in the visible tab's list is then set to the
			// opposite of allSelected.
			if(allSelected){
				selectAllMenuItem.setTitle("Select All");
			}
			else{
				selectAllMenuItem.setTitle("Select None");	
			}
			
			
			if(tabHost.getCurrentTab() == 0){
				MyFile clickedItemObj;
				//select all files in item aray
				for(int i=0; i< itemArray.size(); i++){
					clickedItemObj = itemArray.get(i);
					clickedItemObj.checked=!allSelected;
				}
				itemAdapter.notifyDataSetChanged();
			}
			else{
				QueueItem queueItem;
				//select all items in the queue
				for(int i=0; i< queue.size(); i++){
					queueItem = queue.get(i);
					queueItem.checked=!allSelected;
				}
				queueAdapter.notifyDataSetChanged();
			}
			allSelected = !allSelected;
		}
		else if(item.getItemId() == R.id.settings){
			Log.v(TAG,"Run Settings");
	  		// The settings screen receives the site's host as the "domain" extra.
	  		Intent intent = new Intent(this, SettingsActivity.class);
		    intent.putExtra("domain",site_host);
		    startActivityForResult(intent, 0);
	  		// This reload runs at once, before settings return; the resultCode 0 branch of
	  		// onActivityResult reloads again with the saved credentials.
	  		readFolder(current_folder,current_folder_p,false,true);
		}
		else if(item.getItemId() == R.id.addtoqueue){
				Log.v(TAG,"Select file");
		  		  
				// Opens the file picker at the last used directory with directory selection
				// allowed.
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				  
				Log.v(TAG,Environment.getExternalStorageDirectory().toString());
				
				intent.putExtra("START_PATH", device_folder);
				  
				//can user select directories or not
				intent.putExtra("CAN_SELECT_DIR", true);
				  
				//allow selecting multiple files
				intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		  
				startActivityForResult(intent, 0);
		}
		else if(item.getItemId() == R.id.deleteitem){
			if(tabHost.getCurrentTab() == 0){
				deleteChecked();
			}
			else{
				deleteCheckedFromQueue();
			}
		}
		else if(item.getItemId() == R.id.copytoclipboard){
			copyCheckedToClipboard();
		}
		return true;
	}
	
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// The picker and settings both use request code 0, so results are told apart only by
		// resultCode: RESULT_OK is read as a picker result, and 0 re-reads the credentials and
		// reloads the folder and stats, which also happens when the picker is cancelled.
		if (resultCode == Activity.RESULT_OK) {
			
		        Log.v(TAG,"current_folder:"+Integer.valueOf(current_folder));
		        device_folder = data.getStringExtra("RESULT_PATH");
		        Log.v(TAG,device_folder);
		        
		        String[] selectedFiles = data.getStringArrayExtra("selectedFiles");
		        Log.v(TAG,"selected:"+Integer.valueOf(selectedFiles.length));
		        
		        // Each selected name is joined to the returned directory; only readable regular
		        // files are queued, and anything else is ignored.
		        for(int i=0;i<selectedFiles.length;i++){
		        	String filePath = device_folder+"/"+selectedFiles[i];
		        	Log.v(TAG,"aa:"+filePath);
		        	File config = new File(filePath);
		        	if (config.isFile() && config.canRead()) {
		        		Log.v(TAG,"got file ok"+filePath);
		        		// Remote target path from the navigation names; for example folders_p ["",
		        		// "docs", "pics"] gives "/docs/pics/".
		        		StringBuilder newFolder = new StringBuilder();
		        		
					    for(String cur_fname:folders_p){
		        			newFolder.append(cur_fname);
		        			newFolder.append("/");
		        		}

		        		db.addFile(filePath,current_folder,newFolder.toString());
		        		
			    		// Switches to the Queue tab so the newly added entries are visible.
			    		tabHost.setCurrentTab(1);
		        	}
		        }
		    	queue.clear();
		        ArrayList<QueueItem> newQueue = db.getQueue();
		        queue.addAll(newQueue);
		    	queueAdapter.notifyDataSetChanged();
		    	
		    	// With the "start_imm" preference set, adding files starts an upload unless one is
		    	// already running.
		    	boolean start_imm = appPreferences.getBoolean("start_imm",false);
		    	if(!uploading&&start_imm){
		        	startUpload();
		        }
		} else if (resultCode == 0) {
			Log.v(TAG,"got file cancel");
			login = appPreferences.getString("login_edit", null);
	        pass = appPreferences.getString("password_edit", null);
	        Log.v(TAG,"login:"+login);
	        readFolder(current_folder,current_folder_p,false,true);
	        
	        updateStat();
		}
			
	}
	
	public void deleteCheckedFromQueue(){
		// Deletes the checked rows from the database, then rebuilds the shared list from the
		// database rather than removing items from the list during iteration.
		for(int i=0; i< queue.size(); i++){
			QueueItem queueItem = queue.get(i);
			if(queueItem.checked){
				db.deleteItem(queueItem);
			}
		}
    	queue.clear();
        ArrayList<QueueItem> newQueue = db.getQueue();
        queue.addAll(newQueue);
    	queueAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends one delete request per checked entry, as a folder or a file, and then reloads the
	 * current folder once at the end.
	 */
	public void deleteChecked(){
		MyFile file;
		//delete selected files and folders on the server
		for(int i=0; i< itemArray.size(); i++){
			file = itemArray.get(i);
			if(file.checked){
				if(file.isFolder){
					api.deleteFolder(file.id);
				}
				else
				{
					api.deleteFile(file.id);
				}
			}
		}
		readFolder(current_folder,current_folder_p,false,true);	
	}
	
	public void deleteSelected(){
		// Acts on the row that opened the context menu, not on any checked items.
		MyFile file = itemArray.get(last_selected_pos);
		Log.v(TAG,"Delete:"+file.filename);
		if(file.isFolder){
			api.deleteFolder(file.id);
		}
		else
		{
			api.deleteFile(file.id);
		}
		readFolder(current_folder,current_folder_p,false,true);	
	}
		
		
	public void rename(){
		int pos = mListView.getSelectedItemPosition();
		// Marked final so that the dialog's click listener can still reach it after this method
		// returns.
		final MyFile file = itemArray.get(last_selected_pos);
		
		Log.v(TAG,file.filename);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Rename");
		alert.setMessage("Name");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setText(file.filename);
		alert.setView(input);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String newName = input.getText().toString();
			// The server needs separate rename calls for folders and files; the list is reloaded
			// afterwards to show the new name.
			if(file.isFolder){
				api.renameFolder(newName,file.id);
			}
			else{
				api.renameFile(newName,file.id);
			}
			readFolder(current_folder,current_folder_p,false,true);
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
		
		Log.v(TAG,Integer.toString(pos));
	}
	
	public void createFolder(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Create folder");
		alert.setMessage("Folder name");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String name = input.getText().toString();
			// The folder is created inside the folder being shown, and the reload that follows
			// displays it.
			api.createFolder(name,current_folder);
			//refresh current folder
			readFolder(current_folder,current_folder_p,false,true);
			
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
	}
	
    /**
     * Loads folder fid into the list. refresh=true keeps the navigation lists as they are,
     * go_parent=true pops one level, and otherwise folder_name is pushed. It logs in first when
     * needed and updates the action bar title at the end.
     */
    public void  readFolder(int fid, String folder_name, boolean go_parent, boolean refresh) {
    	Log.v(TAG,"read folder");
    	
    	ArrayList<MyFile> files = new ArrayList<MyFile>();
    	// The list and the select-all state are reset before any network call, so the checked
    	// flags do not carry over to the next listing.
    	itemArray.clear();
		allSelected = false;
		needRefresh=false;
		if(selectAllMenuItem!=null){
			selectAllMenuItem.setTitle("Select All");
		}
    	
    	boolean isAuthorized_local = isAuthorized;
    	// Logs in with the saved login and password; on failure it opens settings and returns
    	// without loading anything.
    	if(!isAuthorized_local){
    		isAuthorized_local = api.auth(login, pass);
    		if(!isAuthorized_local){
    			Log.v(TAG,"not authorized" );
    			Intent intent = new Intent(this, SettingsActivity.class);
    		    startActivityForResult(intent, 0); 
    		    
    		    return;
    		}
    		else{
    			Log.v(TAG,"not authorized" );
    			updateStat();
    		}
    	}
    	Log.v(TAG,"read Folder:"+Integer.toString(fid));
    	Log.v(TAG,"Before:"+folders.toString());
    	Log.v(TAG,"Before:"+folders_p.toString());
    	if(isAuthorized_local){
    		files = api.getFiles(fid);
    		// A null listing shows the API's last error and returns before the navigation lists or
    		// current_folder change.
    		if(files == null)
    		{
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	    	
    	    	alert.setMessage(api.last_error);
    	    	alert.setTitle("Error");
    	    	alert.setPositiveButton("OK", null);
    	    	alert.setCancelable(true);
    	    	alert.create().show();  
    	    	
    			return;
    		}
    		
    		Log.v(TAG,"folder_name:"+folder_name);
	    	if(!refresh){
	    		// Going up takes the parent id and name from the second-to-last entries and drops
	    		// the last ones. Example: folders [0,0,5] and names ["","a","b"] give
	    		// current_folder 0, and after the pop the lists are [0,0] and ["","a"].
	    		if(go_parent){
	    				current_folder = folders.get(folders.size()-2);
		        	    current_folder_p = folders_p.get(folders_p.size()-2).toString();
		        	    
		        	    folders.remove(folders.size()-1);
		        	    folders_p.remove(folders_p.size()-1);
		        	    
		        	    Log.v(TAG,"Go to parent" );
	    		}
	    		else{
	    			
	    	    	// Pushes the folder being left, so the last entry of folders is always the
	    	    	// parent of the new fid.
	    	    	folders.add(current_folder);
	    	    	folders_p.add(folder_name);
	    		}
	    	}
    		    		
    		if(fid==0){
    			//root has no parent entry
    		}
    		else{
    			
    			// On refresh, current_folder is temporarily set to the parent id stored on the top
    			// of folders so the parent entry can point to it.
    			if(refresh){
    				current_folder = folders.get(folders.size()-1);
    			}
    				
    			// add parent folder entry
    	    	MyFile par_fld = new MyFile("<Parent Folder>", 0, true, current_folder);
    	    	par_fld.isParent = true;
    	    	
    	    	Log.v(TAG,"add parent to folder:"+Integer.toString(current_folder));
    	    	
    	    	files.add(0, par_fld);
    		}
    		
			// current_folder becomes the folder just listed only after the parent entry has used
			// the old value.
			current_folder = fid;
			current_folder_p = folder_name;
			itemArray.addAll(files);
			itemAdapter.notifyDataSetChanged();
    	}
    	else{
    		Log.i(TAG,"false" );
    	}
    	Log.v(TAG,"After:"+folders.toString());
    	Log.v(TAG,"After:"+folders_p.toString());
    	
    	// The title has the form login@host (balance) /path/, using the same join of folders_p as
    	// onActivityResult.
    	if(isActionBarVisible){
	    	StringBuilder newFolder = new StringBuilder();
	    	for(String cur_fname:folders_p){
				newFolder.append(cur_fname);
				newFolder.append("/");
			}
	    	String title = "";
	        if(!login.isEmpty()){
	        	title=login+"@"+this.site_host;
	        }
	        
	        ActionBar bar = getActionBar();
	        Log.v(TAG,"b:"+api.ballance);
	        bar.setTitle(title+" ("+api.ballance+") "+newFolder.toString());
	        bar.setDisplayOptions(
	          ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
    	}
    }
    
    
    
    /**
     * Returns the hexadecimal MD5 of s's bytes in the platform default charset, or "" if hashing
     * throws.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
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
     * A static nested class, so it reaches the activity only through the field set by attach,
     * which lets it outlive a rotation. It uploads one QueueItem with its own database connection
     * and API client.
     */
    static class UploadFileTask extends AsyncTask<QueueItem,Integer,Long> {
	      MainActivity activity=null;
	      /**
	       * Size of each POST: 3*1024*1024 = 3,145,728 bytes.
	       */
	      int maxBufferSize = 3*1024*1024;
	      public String urlServer = "";
	      boolean failed = false;
	      boolean isUploadStopped=false;
		  /**
		   * Counts the chunks of the current file; each chunk is sent as a part named file_0,
		   * file_1 and so on.
		   */
		  private Integer current_chunk;
		  private QueueItem currentFile=null;
		  private QueueDataSource db;
		  private FileInputStream fileInputStream;
		  public FileManagerAPI api;

	      UploadFileTask(MainActivity context) {
	            super();
	            attach(context);
	    		db = new QueueDataSource(context);
    			db.open();
    			
    			api = new FileManagerAPI(context.getString(R.string.site));
    			
    			Log.v(TAG,"urlServer:"+urlServer);
	      }

	      void detach() {
	          activity = null;
	      }
	      
	      void setStopped(boolean isUploadStopped_){
	    	  this.isUploadStopped=isUploadStopped_;
	      }
	      
	      void attach(MainActivity activity) {
	    	  this.activity = activity;
	      }

	      @Override
	      protected Long doInBackground(QueueItem... qis) {
	    	  QueueItem qi= qis[0];
	    	  Log.v(TAG,"upload file "+qi.filepath);
	    	  // A file without a session id gets the MD5 of a random double. The id is stored
	    	  // through updateSID, so the item keeps the same id, which is also used as the
	    	  // multipart boundary.
	    	  if(qi.sid==null||qi.sid.isEmpty()){
	    		  Double a = new SecureRandom().nextDouble();
	    		  String hash = md5(a.toString());
	    		  Log.v(TAG,hash);
	    		  qi.sid=hash;
	              db.updateSID(qi);
	    	  }
	    	  current_chunk=0;
	    	  currentFile=qi;
	    	  
	    	  Log.v(TAG,"urlServer1:"+urlServer);
	    	  
	          File uploadFile = new File(qi.filepath);
	          if(!uploadFile.isFile()){
	        	  //file moved or removed
	              failed = true;
	          }
	          else{
	
	        	  try {		
	        		  fileInputStream = new FileInputStream(uploadFile);
	
	        		  Time begin = new Time();
					  begin.setToNow();
					  
					  long current_chunk_up=0;
	
					  // One readChunk call per pass. The loop stops at end of file, on a stop
					  // request, or when a chunk has set failed.
					  while(fileInputStream.available()>0&&!isUploadStopped&&!failed){
						  readChunk();
						  
						  // Progress is counted in whole chunk sizes per pass, not in the bytes
						  // that readChunk actually sent.
						  qi.uploaded += maxBufferSize;
						  current_chunk_up += maxBufferSize;
						  if(activity!=null){
							  
							  Time end = new Time();
							  end.setToNow();
							  // update the speed after more than 3 seconds
							  long difference = end.toMillis(true) - begin.toMillis(true);
							  
							  // Speed is recalculated only after a window of more than 3 s, as
							  // bytes counted divided by seconds. Example: 3 chunks (9,437,184
							  // bytes) in 4500 ms give about 2,097,152 bytes/s.
							  if(difference>3000){
								  qi.speed = current_chunk_up/((double)difference/1000);
								  begin.setToNow();
								  current_chunk_up=0;
							  }
							  
						  }
						  this.publishProgress((int)qi.uploaded);
						  current_chunk+=1;
				      }
					  // Speed is reset so the finished row no longer shows a transfer rate.
					  qi.speed = 0;
					  this.publishProgress((int)qi.uploaded); 
					  fileInputStream.close();
					  
					  // The server is asked to assemble the chunks only when every chunk was sent;
					  // compileFile returning false marks the file as failed.
					  if(!isUploadStopped&&!failed){
						  failed=!api.compileFile(qi,uploadFile.getName());
					  }
	        	  } 
	        	  catch (Exception e) {failed=true;}
	          }
	          // The returned length is not used by onPostExecute, which decides only by failed.
	          return uploadFile.length();
	      }

	      @Override
	      protected void onProgressUpdate(Integer... progress) {
	    	// Runs on the UI thread. It puts the task's QueueItem, with its updated uploaded and
	    	// speed values, into the activity's list at current_file_n so the adapter redraws the
	    	// row.
	    	if(activity!=null){
	    		// the queue list belongs to the UI thread
	    		if(activity.current_file_n<activity.queue.size())
	    			activity.queue.set(activity.current_file_n, currentFile);
	    		activity.queueAdapter.notifyDataSetChanged();
	    	}
	    	
	      }

	      @Override
	      protected void onPostExecute(Long result) {
	    	  Log.v(TAG,"done");
	    	  if(activity!=null){
	    		  activity.queueAdapter.notifyDataSetChanged();
	    		  // failed makes the activity skip this item, while success makes it delete the
	    		  // item; both paths continue with the next upload.
	    		  if(failed){
	    			  activity.uploadFileFailed();
	    		  }
	    		  else{
	    			  activity.uploadFileFinished();
	    		  }
	    	  }
	      }
	      
		  public void readChunk(){
	    	  	// Builds one multipart POST: a "sid" field, then a file part named after
	    	  	// current_chunk, with a boundary derived from the item's session id.
	    	  	String boundary =  "---"+currentFile.sid;
				String attachmentFileName = "file_"+current_chunk.toString();
				String crlf = "\r\n";
				String twoHyphens = "--";
			    byte[] buffer;
			    
		        try
		        {
	    			HttpURLConnection conn = (HttpURLConnection) (new URL(urlServer)).openConnection();
	    			conn.setDoInput(true);
	    			conn.setDoOutput(true);
	    			
	    			conn.setUseCaches(false);
	    			conn.setRequestMethod("POST");
	    			conn.setRequestProperty("User-Agent", "XFS-Mobile");
	    			conn.setRequestProperty("Connection", "Keep-Alive");
	    			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
	
	    			DataOutputStream request = new DataOutputStream(conn.getOutputStream());
	
	    			// Upload POST Data
	    			request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"sid\"" + crlf+crlf);
					request.writeBytes(currentFile.sid+ crlf);
					
					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"file\""+
					             "; filename=\"" + attachmentFileName + "\"" + crlf);
					
					request.writeBytes("Content-Type: application/octet-stream" + crlf + crlf);
			                
			                
	
	    			// The buffer holds the bytes available, up to maxBufferSize. The inner loop
	    			// keeps writing until maxBufferSize bytes have been sent, read returns 0 or
	    			// less, or a stop is requested.
	    			int bytesAvailable = fileInputStream.available();
	    					
	    			Integer bufferSize = bytesAvailable;
	    			bufferSize = Math.min(bytesAvailable, maxBufferSize);
	    			
				    buffer = new byte[bufferSize];        
	    			
				    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				    
				    int totalRead = 0;
				    //send at most maxBufferSize bytes in this chunk
				    while (bytesRead > 0 && totalRead < maxBufferSize && !isUploadStopped) 
				    {
				            request.write(buffer, 0, bytesRead);
				            totalRead = totalRead + bytesRead;
				            
				            
				            if(totalRead < maxBufferSize)
				            {
				                bytesAvailable = fileInputStream.available();
				                bufferSize = Math.min(bytesAvailable, maxBufferSize);
				                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				            }
				            else
				            {
				            	break;
				            }
				    }       
				    
				    // Ends the file part and closes the multipart body with the boundary followed
				    // by two hyphens.
				    request.writeBytes(crlf);
	    			request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
				    
			        // execute HTTP post request
	    			int responseCode=conn.getResponseCode();
	    			String responseMsg=conn.getResponseMessage();
	    			if(responseCode!=HttpURLConnection.HTTP_OK)
	    				failed=true;
			                
	    			request.flush();
	    			request.close();
	    			
		        }
		        catch (Exception e)
		        {
		        	// Any connection or stream error is treated as a failed chunk, with the same
		        	// effect as a non-200 status.
		        	failed=true;
		        }
		        
		}

	    
	    
	  }

}
