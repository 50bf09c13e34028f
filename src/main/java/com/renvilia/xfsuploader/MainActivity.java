/*
 * Runs a file manager and upload client for one remote file-hosting site, with three tabs: the
 * remote folder listing, an upload queue kept in a local database, and account statistics. Folder
 * navigation keeps two parallel stacks, folder ids and folder names, which readFolder pushes, pops
 * or leaves alone and which survive rotation through the saved-state bundle. An upload run starts
 * in startUpload and continues through nextFileUpload, which reloads the queue from the database
 * and starts an UploadFileTask for the item at current_file_n. The task posts the file in chunks
 * of up to 3 MiB and then reports back through uploadFileFinished or uploadFileFailed, each of
 * which calls nextFileUpload again until the queue is used up or stopped. The running task
 * outlives a configuration change: it is detached from the old activity and reattached to the new
 * one.
 */
package com.renvilia.xfsuploader;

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
 * Activity that listens for list clicks, the start button and tab switches itself. Its queue,
 * queueAdapter and current_file_n fields are read directly by the nested upload task.
 */
public class MainActivity extends Activity implements
	AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener,
	View.OnClickListener,
	TabHost.OnTabChangeListener{

	private static final String TAG = "XFS";
	/**
	 * Set from the context-menu row in onCreateContextMenu. Later used as an index into itemArray
	 * by rename, deleteSelected, copyToClipboard and the open-link action.
	 */
	private int last_selected_pos = 0;
	private boolean uploading = false;
	BufferedInputStream buf_stream = null;
	private int current_file_id = 0;
	/**
	 * Index into queue of the item being uploaded. It advances only on failure, because a
	 * successful item is deleted and the queue reloaded, which shifts the next item into the same
	 * index.
	 */
	private int current_file_n = 0;
	private int current_tab = 0;
	private boolean isAuthorized = false;

	  private ListView mListView;
	  private ListView qListView;
	  private ArrayList<MyFile> itemArray;
	  private MyListAdapter itemAdapter;
	  private FileManagerAPI api;
	  /**
	   * Stack of folder ids that parallels folders_p. Both start with one root entry (0 and ""),
	   * and readFolder pushes or pops them together.
	   */
	  private ArrayList<Integer> folders;
	  private ArrayList<String> folders_p;
	  private QueueDataSource db;
	  private ArrayList<QueueItem> queue;
	  private QueueListAdapter queueAdapter;
	  private Button start_button;
	  private String current_folder_p;
	  private String login;
	  private String pass;
	  private TabHost tabHost;
	  private LinearLayout tab1;
	  private int current_folder;
	  private SharedPreferences appPreferences;
	  private MenuItem createFolderMenuItem;
	  private MenuItem selectAllMenuItem;
	  private  boolean isActionBarVisible = false;
	  private boolean isFirst = true;
	  private boolean allSelected = false;
	  /**
	   * Checked by nextFileUpload and uploadFileFinished. The running task has its own copy of
	   * this flag, set through setStopped.
	   */
	  private boolean isUploadStopped = true;
	  /**
	   * Set after a successful upload so that the next tab switch reloads the remote folder
	   * listing.
	   */
	  private boolean needRefresh = false;
	  /**
	   * Start path passed to the file picker. It is replaced by each picker's RESULT_PATH, so the
	   * picker reopens where the user last was.
	   */
	  private String device_folder = Environment.getExternalStorageDirectory().toString();
	  private String site_host = "";
	  private String site = "";
	  /**
	   * Either the task created by nextFileUpload or the one handed over by the previous instance
	   * on rotation.
	   */
	  private UploadFileTask task = null;

	  /** Called when the activity is first created. */
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    // Turns off every StrictMode thread check for the main thread. API calls made straight
	    // from UI callbacks and dialogs therefore run there without StrictMode penalties.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);

	    // The site URL comes from a string resource. Only its host is kept for the title and the
	    // settings screen; a malformed URL leaves site_host empty.
	    site = getString(R.string.site);
	    try 
	    {
		    URL u_site = new URL(site);
		    site_host = u_site.getHost();
	    } catch (Exception e){};
	    appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // Either value is null when the setting has never been saved.
	    login = appPreferences.getString("login_edit", null);
		pass =appPreferences.getString("password_edit", null);
	    	   
	    // isFirst is an instance field initialised to true, so this block runs on every onCreate,
	    // including after rotation. It opens the queue database, loads the queue and resets
	    // navigation to the root; saved state may overwrite the navigation below.
	    if (isFirst) 
	    {

	        this.db = new QueueDataSource(this);
	        db.open();
	      	        
	        this.queue = db.getQueue();
	        
	        Log.v(TAG, "login:"+login);  
	        this.folders = new ArrayList<Integer>();
	        this.folders.add(0);
	        this.folders_p = new ArrayList<String>();
	        this.folders_p.add("");
	        this.current_folder = 0;
	        this.current_folder_p = "/";
	        isFirst = false;
	    };
	    
        // A task handed over by onRetainNonConfigurationInstance is given this new instance, so
        // its progress and completion callbacks reach the live activity.
        task = (UploadFileTask) getLastNonConfigurationInstance();
        if (task != null) {
            task.attach(this);
        }
        
	    // The folders_p key marks a bundle written by onSaveInstanceState. Without it the root
	    // navigation set above is kept.
	    if ((savedInstanceState != null)&&(savedInstanceState.getStringArrayList("folders_p")!=null))
	    {
	    	this.folders_p = savedInstanceState.getStringArrayList("folders_p");
	    	this.folders = savedInstanceState.getIntegerArrayList("folders");
	    	this.current_folder = savedInstanceState.getInt("current_folder");
	    	this.current_file_n = savedInstanceState.getInt("current_file_n");
	    	this.isUploadStopped = savedInstanceState.getBoolean("isUploadStopped");
	    	// A run counts as active exactly when it was not stopped before the restart.
	    	this.uploading = !this.isUploadStopped;
	    	this.current_folder_p = savedInstanceState.getString("current_folder_p");
	    	this.current_tab = savedInstanceState.getInt("current_tab");
	    	Log.v(TAG, "after rotate:"+this.folders_p.toString());
	    };

	    DisplayMetrics met = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(met);
	    Log.v(TAG, "height:"+Integer.valueOf(met.heightPixels).toString());
	    // The action bar is used only on screens taller than 500 pixels running an API level above
	    // 10. isActionBarVisible later decides menu placement and whether readFolder writes the
	    // title.
	    if (met.heightPixels > 500)
        {
	    	try{
		    	Build.VERSION v = new Build.VERSION();
		        Log.v(TAG, "SDK:"+Integer.valueOf(v.SDK_INT).toString());
		        
	        	if (v.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
	        	ActionBar bar = getActionBar();
	        	isActionBarVisible = true;
	        	}else{
	        		isActionBarVisible = false;
	        	}
        	}catch (Exception e){
        		isActionBarVisible = false;
        	};
        }else{
        	isActionBarVisible = false;
        };
				
		/*/----------- QUEUE LIST -------------------------*/
		qListView = (ListView) findViewById(R.id.queue);
		// The adapter wraps the queue list itself. Later code changes queue in place with clear
		// and addAll rather than replacing it, then calls notifyDataSetChanged.
		queueAdapter = new QueueListAdapter (this,queue);
		qListView.setAdapter(queueAdapter);
		
		/*/---------------- FILE LIST -----------------------*/
	    mListView = (ListView) findViewById(R.id.list2);
		
		// Tabs are added in the order Files, Queue, Stats, giving indices 0, 1 and 2.
		// onTabChanged, onOptionsItemSelected and onActivityResult rely on these indices.
		tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();

        // Tab for Files
        TabHost.TabSpec filesSpec = tabHost.newTabSpec("Files");
        tab1 = (LinearLayout) findViewById(R.id.tab1);
        filesSpec.setContent(R.id.tab1);
        // setting Title for the Tab
        filesSpec.setIndicator("Files");
        
        // Tab for Queue
        TabHost.TabSpec queueSpec = tabHost.newTabSpec("Queue");
        queueSpec.setContent(R.id.tab2);
        // setting Title for the Tab
        queueSpec.setIndicator("Queue");
        
        tabHost.addTab(filesSpec); // Adding files tab
        tabHost.addTab(queueSpec); // Adding queue tab
        
        // Tab for Stat
        TabHost.TabSpec statsSpec = tabHost.newTabSpec("Stats");
        statsSpec.setContent(R.id.tab3);
        // setting Title for the Tab
        statsSpec.setIndicator("Stats");
        tabHost.addTab(statsSpec); // Adding stats tab
        
        tabHost.setOnTabChangedListener(this);
        
	    // As with queue, the adapter and readFolder share this one list instance.
	    itemArray = new ArrayList<MyFile>();
	    itemArray.clear();
	    itemAdapter = new MyListAdapter(this, itemArray);
	    mListView.setAdapter(itemAdapter);
	

	    api = new FileManagerAPI(site);
	    Log.v(TAG, "1");
	    // A refresh read of the current folder leaves the stacks untouched. If login fails it
	    // opens the settings screen instead.
	    readFolder(current_folder, this.current_folder_p,false,true);
	    Log.v(TAG, "2");
	    mListView.setLongClickable(true);
	    mListView.setOnItemClickListener(this);
	    // A long press on a file row opens the context menu built in onCreateContextMenu.
	    registerForContextMenu(mListView);
	    start_button = (Button)findViewById(R.id.start_button);
	    start_button.setOnClickListener(this);
	  }
	  @Override
	  public void onResume()
	  {
		  super.onResume();
		  Log.v(TAG, "onResume");
	  };

	  @Override
	  protected void onSaveInstanceState(Bundle savedInstanceState) 
	  {
		  super.onSaveInstanceState(savedInstanceState);
		  // These keys must match the ones read back in onCreate. The current tab is taken from
		  // tabHost, not from current_tab.
		  savedInstanceState.putStringArrayList("folders_p", folders_p);
		  savedInstanceState.putIntegerArrayList("folders", folders);
		  savedInstanceState.putInt("current_folder", this.current_folder);
		  savedInstanceState.putInt("current_file_n", this.current_file_n);
		  savedInstanceState.putBoolean("isUploadStopped",this.isUploadStopped);
		  savedInstanceState.putString("current_folder_p", this.current_folder_p);
		  savedInstanceState.putInt("current_tab", tabHost.getCurrentTab());
	  }
	  
      @Override
      public Object onRetainNonConfigurationInstance() {
          // Dropping the task's activity reference before handing it over means callbacks arriving
          // between instances are skipped rather than sent to the old activity.
          if (task != null) {
              task.detach();
          }

          return(task);
      }

      
	  public void onClick(View src) 
	  {
	    if (src == start_button) {
	      Log.v(TAG, "start_upload");
	      startUpload();
	    }
	  }
	  @Override
	  public void onTabChanged(String tabId) {
		  Log.v(TAG, "tab changed"+tabId);
		  // Remembered so that updateStat can restore this tab after rebuilding the stats table.
		  current_tab = tabHost.getCurrentTab();
		  if (needRefresh)
		  {
		      readFolder(current_folder, current_folder_p,false,true);
		      needRefresh = false;
		  }
		  if (createFolderMenuItem!=null)
		  {
			  // The create-folder action is hidden on the Queue tab (index 1) and shown on the
			  // Files and Stats tabs.
			  switch (tabHost.getCurrentTab())
			  {
			  case 1: createFolderMenuItem.setVisible(false); break;
			  default: createFolderMenuItem.setVisible(true);
			  }
		   }
	  }
	  
	  public void startUpload() 
	  {
		// Acts as a toggle. Stopping sets the task's own flag, which the chunk loop in
		// doInBackground and the copy loop in readChunk both check. Starting resets the index so
		// the run begins with the first queued item.
		if (uploading)
		{
	    		start_button.setText("Start upload");
	    		uploading = false;
	    		current_file_id = 0;
	    		isUploadStopped = true;
	    		if (task!=null)
	    		{
	    			task.setStopped(true);
	    		};
		}else{
			uploading = true;
			current_file_n = 0;
			isUploadStopped = false;
			nextFileUpload();
		};
	  };

	  public void nextFileUpload() 
	  {
		if (!isUploadStopped)
		{  
			// The queue is reread from the database so that items deleted after a successful
			// upload drop out. For example, with three items where the first failed (index 1), a
			// success on the second deletes it, and index 1 then names the third.
			ArrayList<QueueItem> r = db.getQueue();
		    this.queue.clear();
		    this.queue.addAll(r);
		    queueAdapter.notifyDataSetChanged();
		    if (queue.size()>0)
		    {
		    	start_button.setText("Stop upload");
		    	Log.v(TAG, "FileN:"+Integer.valueOf(current_file_n).toString());
		    	// Once the index passes the end, which happens when every remaining item has
		    	// failed in this run, the run ends and the button is reset.
		    	if (current_file_n<queue.size())
		    	{
			    		QueueItem f = queue.get(current_file_n);
			    		task=new UploadFileTask(this);
	
			    		// The task's FileManagerAPI is created fresh in its constructor. Copying
			    		// the session id and URLs lets its calls use the activity's logged-in
			    		// session and endpoints.
			    		task.api.SessionID = api.SessionID;
			    		task.api.server_url = api.server_url;
			    		task.api.api_url = api.api_url;
			    		task.api.upload_url = api.upload_url;
			    		Log.v(TAG, "upload_url:"+api.upload_url);
			    		task.urlServer = api.upload_url+"/up.cgi";
			    		Log.v(TAG, "urlServer0:"+task.urlServer);
			    		// Only one item is passed; doInBackground reads just f[0].
			    		task.execute(new QueueItem[]{f});
			    		isUploadStopped = false;
		    	}else{
		    		uploading = false;
		    		start_button.setText("Start upload");
		    		isUploadStopped = true;
		    	};
		    }else{
		    	isUploadStopped = true;
		    	uploading = false;
		    	start_button.setText("Start upload");
		    }
		};
	  };
	  
	  public void uploadFileFinished()
	  {
		// After a stop, a late completion is ignored. Otherwise the finished item is removed from
		// the database and the chain continues without advancing the index.
		if (!isUploadStopped)
		{
			needRefresh = true;
			QueueItem f = queue.get(current_file_n);
			db.deleteItem(f);
			
			Log.v(TAG, "upload done");
			nextFileUpload();
		};
	  };
	  
	  public void uploadFileFailed()
	  {
			// The failed item stays in the database but is skipped for the rest of this run by
			// moving the index past it. nextFileUpload does nothing if the run was stopped.
			current_file_n++;
			Log.v(TAG, "upload failed");
			nextFileUpload();
	  }
	/**
	 * Click on list item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
	    Log.v(TAG, "Click");
	    // Only folder rows navigate. The parent row is flagged isParent, so clicking it pops the
	    // navigation stacks instead of pushing.
	    MyFile f = itemArray.get(position);
	    boolean isFolder = f.isFolder;
	    boolean isParent = f.isParent;
	    if (isFolder)
	     readFolder(f.id,f.filename,isParent,false);
	    Log.v(TAG, f.filename);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) 
	{
	    Log.v(TAG, "LongPress");
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mainmenu, menu);
	    Build.VERSION v = new Build.VERSION();
	    // When the action bar is not shown on an API level above 10, every item is forced into the
	    // overflow menu.
	    if (!isActionBarVisible) 
	    {
	    if (v.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
	    {
	    for (int i=0;i<menu.size();i++)
	    {
	        MenuItem m = menu.getItem(i);
	        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    }
	    }
	    };
	    // These positions depend on the item order in the mainmenu resource. onTabChanged and
	    // readFolder use the saved items.
	    createFolderMenuItem = menu.getItem(1);
	    selectAllMenuItem = menu.getItem(2);
	    return true;
	  }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu,  View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	/*
	action codes
	1-rename
	2-delete
	 */
	    Log.v(TAG, "L:"+Integer.toString(v.getId()));
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // The adapter's id for the pressed row is stored and later used as a position in
	    // itemArray.
	    last_selected_pos = (int) info.id;
	    MyFile f = itemArray.get(last_selected_pos);
	    menu.setHeaderTitle("Actions"+ " ["+f.filename+"]");
	    // The ids 1 to 5 given here are the codes dispatched in onContextItemSelected.
	    menu.add(Menu.NONE, 1, 1, "Rename");
	    menu.add(Menu.NONE, 2, 2, "Delete");
	    menu.add(Menu.NONE, 3, 3, "Create Folder");
	    menu.add(Menu.NONE, 4, 4, "Copy link to clipboard");
	    menu.add(Menu.NONE, 5, 5, "Open link in browser");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
	    int menuIndex = item.getItemId();
	    Log.v(TAG, "menu index:"+Integer.toString(menuIndex));
	    if (menuIndex == 1)
	    {
	    	rename();
	    }else if (menuIndex==2){
	    	deleteSelected();
	    }else if (menuIndex==3){
	    	createFolder();
	    }else if (menuIndex==4){
	    	copyToClipboard();
	    }else if (menuIndex==5){
	    	MyFile f = itemArray.get(last_selected_pos);
	    	// Opens the stored row's link with a generic VIEW intent, so any app that handles the
	    	// URL may take it.
	    	Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(f.link));
	    	this.startActivity(browserIntent);
	    }
	    return true;
	  }
	
	
	public void copyToClipboard()
	{
		Log.v(TAG, "Copy to clipboard");
		int position = mListView.getSelectedItemPosition();
		MyFile f = itemArray.get(last_selected_pos);
		
		  // Below API 11 the older text ClipboardManager is used. From API 11 the link goes in as
		  // ClipData, with the link as both label and text.
		  if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
		  {
			  android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
		    	clipboard.setText(f.link); 
		  }else{
			  android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			  android.content.ClipData clip = android.content.ClipData.newPlainText(f.link,f.link); 
		      clipboard.setPrimaryClip(clip);
		  };
		    	 
	};
	
	public void copyCheckedToClipboard()
	{
		// Builds one line per checked row, each ending in a newline; a checked folder adds
		// whatever api.getFolderLinks returns for it. Two checked files give "linkA\nlinkB\n".
		// With nothing checked the clipboard is set to an empty string.
		String selected = "";
		for (int i=0;i<itemArray.size();i++)
		{
			MyFile f = itemArray.get(i);
			if (f.checked)
			{
				int id = f.id;
				if (f.isFolder)
				{
					selected = selected + api.getFolderLinks(id,0) + "\n";
				}else{
					selected = selected + f.link + "\n";
				};
			};
		};
		
		  if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) 
		  {
			  android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
		    	clipboard.setText(selected); 
		  }else{
			  android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			  android.content.ClipData clip = android.content.ClipData.newPlainText(selected,selected); 
		      clipboard.setPrimaryClip(clip);
		  };
	};
	
	public void updateStat()
	{
		// getStats fills api.ballance, api.space and api.stat, which the rest of this method then
		// reads.
		api.getStats(); 
		TextView b = (TextView) findViewById(R.id.ballance);
		b.setText(api.ballance);
		b = (TextView) findViewById(R.id.space);
		b.setText(api.space);
		
	    TableLayout table = (TableLayout) findViewById(R.id.table1);
	    table.setColumnStretchable(0, true);
	    table.setColumnStretchable(1, true);
	    table.setColumnStretchable(2, true);
	    table.setColumnStretchable(3, true);
	    table.setColumnStretchable(4, true);
	    // Old rows are removed first so that repeated calls rebuild the table rather than append
	    // to it.
	    table.removeAllViews();
	    Log.v(TAG, String.valueOf(api.stat.size()));
	    tabHost.setCurrentTab(current_tab);
	    // Each DayStat becomes a row of five cells, matching the five stretchable columns: date,
	    // downloads/profit_dl, sales/profit_sales, refs, total.
	    for (int i=0;i<api.stat.size();i++)
	    {
	    	DayStat s = api.stat.get(i);
	    	TextView tv_el = null; 
	    	TableRow row = new TableRow(this);
	    
	    	tv_el = new TextView(this); 
	    	tv_el.setText(s.date);
	    	tv_el.setPadding(1,1,5,1);
	    	row.addView(tv_el);
	    	
	    	tv_el = new TextView(this); 
	    	tv_el.setText(s.downloads+"/"+s.profit_dl);
	    	tv_el.setPadding(1,1,5,1);
	    	row.addView(tv_el);
	    	
	    	tv_el = new TextView(this); 
	    	tv_el.setText(s.sales+"/"+s.profit_sales);
	    	tv_el.setPadding(1,1,5,1);
	    	row.addView(tv_el);
	    	
	    	tv_el = new TextView(this); 
	    	tv_el.setText(s.refs);
	    	tv_el.setPadding(1,1,5,1);
	    	row.addView(tv_el);
	    	
	    	tv_el = new TextView(this); 
	    	tv_el.setText(s.total);
	    	tv_el.setPadding(1,1,5,1);
	    	row.addView(tv_el);
	    	
		    row.setLayoutParams(table.getLayoutParams());
		    table.addView(row);
	    };
  	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.createfolder)
		{
			createFolder();
		}else if (item.getItemId() == R.id.selectall)
		{
			// The title shows what the next press will do. Files are toggled on tab 0 and queue
			// items on any other tab, and the flag flips afterwards. readFolder resets the flag to
			// false.
			if (allSelected)
			{
				selectAllMenuItem.setTitle("Select All");
			}else{
				selectAllMenuItem.setTitle("Select None");
			};
			if (tabHost.getCurrentTab()==0)
			{
				for (int i=0;i<itemArray.size();i++)
				{
					MyFile f = itemArray.get(i);
					f.checked = !allSelected;
				};
				itemAdapter.notifyDataSetChanged();
			}else{
				for (int i=0;i<queue.size();i++)
				{
					QueueItem f = queue.get(i);
					f.checked = !allSelected;
				};
				queueAdapter.notifyDataSetChanged();
			};
				
			allSelected = !allSelected;
		}else	
		if (item.getItemId() == R.id.settings)
		{
			Log.v(TAG, "Run Settings");
			Intent launchNewIntent = new Intent(MainActivity.this,SettingsActivity.class);
			launchNewIntent.putExtra("domain", site_host);
			// Settings and the file picker both use request code 0, so onActivityResult tells them
			// apart by result code alone. The readFolder call below runs at once with the current
			// credentials, before settings returns.
			startActivityForResult(launchNewIntent, 0);  
			readFolder(current_folder, current_folder_p,false,true);
		}else if (item.getItemId() == R.id.addtoqueue)
		{
			Log.v(TAG, "Select file");
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			Log.v(TAG, Environment.getExternalStorageDirectory().toString());
			intent.putExtra("START_PATH", this.device_folder);
			//can user select directories or not
			intent.putExtra("CAN_SELECT_DIR", true);
			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
			startActivityForResult(intent, 0);  
		}else if (item.getItemId() == R.id.deleteitem)
		{
			// On the Files tab, checked items are deleted on the server. On any other tab they are
			// removed from the local queue.
			switch (tabHost.getCurrentTab())
			{
			case 0:{
				deleteChecked();
				break;
			}
			default: deleteCheckedFromQueue();
			}
		}else if (item.getItemId() == R.id.copytoclipboard)
		{
			copyCheckedToClipboard();
			
		};
		
	   return true;
	}

	  @Override
	  public synchronized void onActivityResult(final int requestCode, int resultCode, Intent data)
	  {

	    // RESULT_OK is handled as a file picker result with RESULT_PATH and selectedFiles extras.
	    // RESULT_CANCELED is handled as a return from settings.
	    if (resultCode == Activity.RESULT_OK) 
	    {
			Log.v(TAG,"current_folder:"+Integer.valueOf(current_folder));
	          String filePath = data.getStringExtra("RESULT_PATH");
	          this.device_folder = filePath;
	          Log.v(TAG,this.device_folder);
	        	String[] selectedFiles = data.getStringArrayExtra("selectedFiles");
		    	Log.v(TAG, "selected:"+Integer.valueOf(selectedFiles.length));
		    	for (int i=0;i<selectedFiles.length;i++)
		    	{
		    		String n = selectedFiles[i];
	    			String fn = filePath+"/"+n;
	    			
	    			Log.v(TAG, "aa:"+fn);
	    			File f = new File (fn);
	    			// Only existing, readable regular files are queued; other selected names are
	    			// skipped without notice.
	    			if ((f.isFile())&(f.canRead()))
	    			{
	    				Log.v(TAG, "got file ok"+fn);
	    				StringBuilder sb = new StringBuilder();
	    				// The remote target path is built from the name stack. For example, ["",
	    				// "docs", "pics"] becomes "/docs/pics/", stored with the current folder
	    				// id.
	    				for (String s : folders_p)
	    				{
	    					sb.append(s).append("/");
	    				};
	    				db.addFile(fn,this.current_folder,sb.toString());
	    				tabHost.setCurrentTab(1);
	    			};
		    	};
		    	// The queue is reloaded in place so its adapter shows the new rows.
		    	this.queue.clear();
		    	
		    	ArrayList<QueueItem> r = db.getQueue();
		    	this.queue.addAll(r);
		        queueAdapter.notifyDataSetChanged();
		        // With the start_imm preference on, a new run starts at once unless one is already
		        // active.
		        boolean startI = appPreferences.getBoolean("start_imm", false);
		        if ((uploading==false)&&(startI))
		        {
		        	startUpload();
		        };
	      
	    } else if (resultCode == Activity.RESULT_CANCELED) {
	    	// Settings window closed: reload credentials and refresh
	    	Log.v(TAG, "got file cancel");
		    	login = appPreferences.getString("login_edit", null);
		        pass =appPreferences.getString("password_edit", null);
		        Log.v(TAG, "login:"+login);
		        readFolder(current_folder, current_folder_p,false,true);
		        updateStat();
	    }
	  }
	  
	public void deleteCheckedFromQueue()
	{
		// Checked items are deleted from the database, then the list is reloaded. The fresh items
		// come from the database, so the checked marks are gone afterwards.
		for (int i=0;i<queue.size();i++)
		{
			QueueItem f = queue.get(i);
			if (f.checked)
			{
				db.deleteItem(f);
			}
		};
		queue.clear();
		{
			ArrayList<QueueItem> r = db.getQueue();
			queue.addAll(r);
		};
		queueAdapter.notifyDataSetChanged();
	}
	  
	public void deleteChecked()
	{
		// Each checked row becomes one server call, folder or file by type. The listing is then
		// reloaded.
		for (int i=0;i<itemArray.size();i++)
		{
			MyFile f = itemArray.get(i);
			if (f.checked)
			{
				int id = f.id;
				if (f.isFolder)
				{
					api.deleteFolder(id);
				}else{
					api.deleteFile(id);
				};
			};
		};
		readFolder(current_folder, current_folder_p,false,true);
	};
	  
	public void deleteSelected()
	{
		// Acts on the row stored by onCreateContextMenu, not on the list selection.
		int position = last_selected_pos;
		MyFile f = itemArray.get(position);
		
		Log.v(TAG,"Delete:"+f.filename);
	    if  (f.isFolder)
	    {
	    	api.deleteFolder(f.id);
	    }else{
	    	api.deleteFile(f.id);
	    };
	    readFolder(current_folder, current_folder_p,false,true);
	};
	 
	public void rename()
	{
	    int position = mListView.getSelectedItemPosition();
		// Final so the dialog's OK listener can use it after this method returns.
		final MyFile f = itemArray.get(last_selected_pos);
		Log.v(TAG, f.filename);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Rename");
		alert.setMessage("Name");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setText(f.filename);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  // Runs when OK is pressed. The name is sent as typed, then the current folder is reread
		  // to show the result.
		  String value = input.getText().toString();
		  if (f.isFolder)
		  {
			  api.renameFolder(value,f.id);
		  }else{
			  api.renameFile(value,f.id);
		  };
		  readFolder(current_folder, current_folder_p,false,true);
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  // Canceled.
		}
		});

		alert.show();
		Log.v(TAG, Integer.toString(position));	 
	};
	
	public void createFolder()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Create folder");
		alert.setMessage("Folder name");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
		  String value = input.getText().toString();
		  // The new folder goes under the folder currently shown, then the listing is reread.
		  api.createFolder(value,current_folder);
		  readFolder(current_folder, current_folder_p,false,true);
		}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) 
		  {
			  // Canceled.
		  }	
		});
		alert.show();
	};
	  
	/**
	 * Loads folder_id into the file list. goParent pops both navigation stacks, a plain call
	 * pushes, and isRefresh rereads without touching them. It logs in first when needed and ends
	 * by writing the action-bar title.
	 */
	public void readFolder(int folder_id, String folder_name, boolean goParent, boolean isRefresh)
	{
	    Log.v(TAG, "read folder");
	    ArrayList<MyFile> itemList = new ArrayList<MyFile>();
	    // The list is cleared before login or loading, so on any early return it stays empty.
	    itemArray.clear();
	    allSelected = false;
	    needRefresh = false;
	    if (selectAllMenuItem!=null)
	    {
			selectAllMenuItem.setTitle("Select All");
	    }
	    
	    boolean auth = isAuthorized;
	    // While isAuthorized is false, api.auth runs on every call. On failure the settings screen
	    // opens and nothing is loaded; on success the stats are fetched.
	    if (!isAuthorized)
	    {
	    	auth = api.auth(login, pass);
	    	 if (!auth)
	     	{
	    		Log.v(TAG, "not authorized");
	    		Intent launchNewIntent = new Intent(MainActivity.this,SettingsActivity.class);
	    		startActivityForResult(launchNewIntent, 0);  
	    		return;
	 	    }else{
	 	    	Log.v(TAG, "not authorized");
	 	    	updateStat();
	     	};
	    };	    
	    Log.v(TAG, "read Folder:"+Integer.toString(folder_id));
	    
	    Log.v(TAG, "Before:"+folders.toString());
	    Log.v(TAG, "Before:"+folders_p.toString());
	    
	    if (auth)
	    {
	    	    itemList = api.getFiles(folder_id);
	    	    // A null listing shows api.last_error in a dialog and returns before the stacks
	    	    // change.
	    	    if (itemList==null)
	    	    {
	    	            
	    	            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    	            alertbox.setMessage(api.last_error);
	    	            alertbox.setTitle("Error");
	    	            alertbox.setPositiveButton("OK", null);
	    	            alertbox.setCancelable(true); 
	    	           alertbox.create().show();
	    	    	return;
	    	    };
	    	    Log.v(TAG,"folder_name:"+folder_name);
	    	    if (!isRefresh)
	    	    {
			        // Going up sets the current folder from the entries below the top, then pops
			        // one id and one name. For example, ids [0,0,5] and names ["","docs","pics"]
			        // become [0,0] and ["","docs"]. Going down pushes the id of the folder being
			        // left and the new folder's name.
			        if (goParent)
			        {
			        	this.current_folder = folders.get(folders.size()-2);
			        	this.current_folder_p = folders_p.get(folders_p.size()-2).toString();
			        	folders.remove(folders.size()-1);
			        	folders_p.remove(folders_p.size()-1);
			        	Log.v(TAG, "Go to parent");
			        }else{
			        	folders.add(this.current_folder);
			        	folders_p.add(folder_name);
			        };
	    	    };
		        // Every folder except the root gets a parent row at index 0. It is built from
		        // this.current_folder as it stands here: the folder being left when going down, or
		        // the stack value read when going up or refreshing.
		        if (folder_id!=0)
		        {
		            if (isRefresh)
		            {
		            	this.current_folder = folders.get(folders.size()-1);
		            };
		        	
		        	MyFile f = new MyFile("<Parent Folder>", 0, true,this.current_folder);
		            f.isParent = true;
		        	Log.v(TAG, "add parent to folder:"+Integer.toString(this.current_folder));
		        	itemList.add(0,f);
		        };
		        // Whatever was read from the stacks above, the folder just loaded becomes current.
		        this.current_folder = folder_id;
		        this.current_folder_p = folder_name;
		        
		        itemArray.addAll(itemList);
			    itemAdapter.notifyDataSetChanged();
	    }else{
	    	 Log.i(TAG, "false");
	    };
	    
	    Log.v(TAG, "After:"+folders.toString());
	    Log.v(TAG, "After:"+folders_p.toString());
	    
	    if (isActionBarVisible)
	    {
		    // The title is "login@host (balance) path", with the path joined from the name stack.
		    // For example, ["","docs"] gives "/docs/". An empty login leaves the title starting
		    // with " (".
		    StringBuilder sb = new StringBuilder();
			for (String s : folders_p)
			{
				sb.append(s).append("/");
			};
			
			String l = "";
			if (!login.isEmpty()) l = login+"@"+ site_host;
			ActionBar b = getActionBar();
			Log.v(TAG, "b:"+api.ballance);
			b.setTitle(l+" ("+api.ballance+") "+ sb.toString());
			b.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE);
	    };
	};
	
	/**
	 * Hex MD5 of the string's bytes in the platform charset. Each byte is written without padding,
	 * so a byte 0x0a becomes "a" and the result can be shorter than 32 characters. An exception
	 * gives "".
	 */
	public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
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
 * Uploads one queue item per execution on a background thread. Being static, it reaches the
 * activity only through the activity field, which attach and detach switch across recreation.
 */
static class UploadFileTask extends AsyncTask<QueueItem, Integer, Long> {
	private FileInputStream fileInputStream;
	private Integer current_chunk;
	/**
	 * Chunk size per HTTP request: 3,145,728 bytes.
	 */
	int maxBufferSize = 3*1024*1024;  
	MainActivity activity = null;
	public String urlServer = "";
	boolean failed = false;
	boolean isUploadStopped = false;
	private QueueItem currentFile = null;
	/**
	 * The task opens its own database connection and API object in the constructor instead of
	 * using the activity's.
	 */
	private QueueDataSource db;
	public FileManagerAPI api;

    UploadFileTask(MainActivity a)
    {
    attach(a);
    db = new QueueDataSource(a);
    db.open();
    api = new FileManagerAPI(a.getString(R.string.site));
    Log.v(TAG, "urlServer:"+urlServer);
    }
    void detach() {
        activity = null;
    }
    
    void setStopped(boolean newStatus)
    {
    	isUploadStopped = newStatus;
    }

    void attach(MainActivity a) {
        activity = a;
    }

	protected Long doInBackground(QueueItem... f)
	{
	    QueueItem currentFile = f[0];
	    Log.v(TAG,"upload file "+currentFile.filepath);
	    
	    //Generate sid if not exists
	    if ((currentFile.sid == null)||(currentFile.sid.isEmpty()))
	    {
		    String r = Double.valueOf((new SecureRandom()).nextDouble()).toString();
		    String sid = MainActivity.md5(r);
		    
		    Log.v(TAG,sid);
		    currentFile.sid = sid;
		    db.updateSID(currentFile);
	    };
	    
	    this.current_chunk = 0;
	    this.currentFile = currentFile;
	    Log.v(TAG, "urlServer1:"+urlServer);
	    File file = new File(currentFile.filepath);
	    // A path that is not a regular file marks the task failed, so onPostExecute reports a
	    // failure and the run moves to the next item.
	    if (!file.isFile())
	    {
	    	this.failed = true;
	    }else{
		    try 
		    {

		    	fileInputStream = new FileInputStream(file);

		    	long bytes = 0;
		    	Time start_time = new Time();
		    	start_time.setToNow();
		    	
		    	// Each pass sends one chunk as a separate request. The loop ends when the stream
		    	// has no bytes available, the task is stopped, or a chunk fails.
		    	while ((fileInputStream.available()>0) & (!isUploadStopped) & (!failed))
		    	{
		    		readChunk();
		    		// The full chunk size is added whatever was actually sent. A 5,000,000-byte
		    		// file takes two passes and adds 6,291,456.
		    		currentFile.uploaded = currentFile.uploaded + maxBufferSize;
		    		bytes = bytes + maxBufferSize;
		    		if (activity!=null)
		    		{
		    			Time b = new Time();
		    			b.setToNow();
		    			long start = start_time.toMillis(true);
		    			long msdelta = b.toMillis(true)-start;
		    			// Speed is recomputed once more than 3 s have passed, as counted bytes
		    			// over elapsed seconds, and then the window restarts. For example,
		    			// 9,437,184 bytes over 4,500 ms gives 2,097,152 bytes/s. No update happens
		    			// while detached.
		    			if (msdelta>3000)
		    			{
		    				double it_speed = bytes/(msdelta/1000.0);
		    				currentFile.speed = it_speed;
			    			start_time.setToNow();
		    				bytes = 0;
		    			};
		    		};
		    		this.publishProgress((int) currentFile.uploaded);
		    		current_chunk++;
		    	};
		    	// The speed is cleared and a final progress update sent even when the loop stopped
		    	// early.
		    	currentFile.speed = 0;
		    	this.publishProgress((int) currentFile.uploaded);
		    	
		    	fileInputStream.close();
		    	// compileFile runs only after all chunks went through without a stop or failure,
		    	// and its false result counts as a failure.
		    	if (!isUploadStopped & !failed)
		    	{
		    		failed = !api.compileFile(currentFile, file.getName());
		    	};
		    } catch (Exception e) {failed = true;}
	    }
	    // The result is the file's length, which onPostExecute only logs around.
	    return file.length();
	}
	
	/**
	 * Puts the task's own QueueItem at the current index so the adapter shows its uploaded count
	 * and speed. Nothing is updated while detached.
	 */
	protected void onProgressUpdate(Integer... progress) {
		if (activity!=null)
		{
			// the queue list belongs to the UI thread
			if (activity.current_file_n < activity.queue.size())
				activity.queue.set(activity.current_file_n, currentFile);
			activity.queueAdapter.notifyDataSetChanged();
		};
	}
	
	protected void onPostExecute(Long result) 
	{
		Log.v(TAG,"done");
		// If the task finishes while detached, neither callback runs, so this task does not start
		// the next file.
		if (activity!=null) 
		{
		 	activity.queueAdapter.notifyDataSetChanged();
		 	if (failed)
		 	{
		 		activity.uploadFileFailed();
		 	}else{
		 		activity.uploadFileFinished();
		 	}
		};
	}
	
	public void readChunk()
	{
		// Each call opens a new POST connection and sends a multipart body with the sid field and
		// one file part. The part is named file_0, file_1 and so on by chunk index.
		String boundary = "---"+currentFile.sid;
		try {
				HttpURLConnection conn = (HttpURLConnection)((new URL(urlServer).openConnection()));
			    // Allow Inputs & Outputs
			    conn.setDoInput(true);
			    conn.setDoOutput(true);
			    conn.setUseCaches(false);
			    
			    // Enable POST method
			    conn.setRequestMethod("POST");

			    conn.setRequestProperty("User-Agent", "XFS-Mobile");
			    conn.setRequestProperty("Connection", "Keep-Alive");
			    
			    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

			    DataOutputStream outputStream = new DataOutputStream( conn.getOutputStream() );

			    outputStream.writeBytes("--" + boundary + "\r\n");
			    outputStream.writeBytes("Content-Disposition: form-data; name=\"sid\"" + "\r\n\r\n");
			    outputStream.writeBytes(currentFile.sid + "\r\n");
			    
			    String filename_to_server = "file_"+current_chunk.toString();
			    outputStream.writeBytes("--" + boundary+"\r\n");
			    outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" +filename_to_server + "\"" + "\r\n");
			    outputStream.writeBytes("Content-Type: application/octet-stream"+ "\r\n\r\n");
			  
				// available() is taken as the bytes left in the file, and the buffer is capped at
				// the chunk size.
				Integer bytesAvailable = fileInputStream.available();
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);  
				int transfered = 0;
				// Reads repeat until a full chunk has been written, the stream gives no more
				// bytes, or the task is stopped. For example, a 5,000,000-byte file sends
				// 3,145,728 bytes in the first call and 1,854,272 in the second.
				while (bytesRead > 0 & (transfered<maxBufferSize) & (!isUploadStopped)) {
					outputStream.write(buffer, 0, bytesRead);
					transfered = transfered + bytesRead;
					
					if (transfered<maxBufferSize){
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}else{
						bytesRead = 0;
					}
					
				};
			  
				outputStream.writeBytes("\r\n");

				// end of multipart/form-data.
				outputStream.writeBytes("--" + boundary + "--" + "\r\n");
				
				// Reading the response code completes the request. Any status other than 200 marks
				// the upload failed and ends the loop in doInBackground.
				int serverResponseCode = conn.getResponseCode();
				String serverResponseMessage = conn.getResponseMessage();
				if (serverResponseCode != HttpURLConnection.HTTP_OK)
				{
					failed = true;
				};
				
				outputStream.flush();
			   
			    // close streams
				outputStream.close();
			}catch (Exception e){
				//the file is not uploaded whole
				failed = true;
			}; 
	
	}
	
	}
}
