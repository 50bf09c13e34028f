/*
 * Lets the user browse the folders of a file-hosting account through FileManagerAPI, queue local
 * files into a QueueDataSource database, upload them one at a time and view account statistics,
 * across three tabs. Folder navigation keeps two parallel stacks, folders and folders_p, which
 * readFolder pushes and pops. Uploads form a chain: startUpload calls nextFileUpload, which runs
 * an UploadFileTask that posts the file in chunks. onPostExecute then calls uploadFileFinished or
 * uploadFileFailed, and both lead back to nextFileUpload. The chain shares current_file_n, queue
 * and isUploadStopped with the activity, and the task survives rotation through
 * onRetainNonConfigurationInstance.
 */
package com.renvira.xfsuploader;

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
 * The activity is its own listener for list clicks, the start button and tab changes, so every UI
 * event is routed through the methods below.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, TabHost.OnTabChangeListener {

    private static final String TAG = "XFS"; 
	/**
	 * Row index in itemArray saved when a context menu opens; rename, delete, copy link and open
	 * link read it after the menu closes.
	 */
	private int last_selected_pos = 0;
	/**
	 * True while the upload chain runs; startUpload toggles on it, and onActivityResult checks it
	 * before starting an upload automatically.
	 */
	private boolean uploading = false;
	private MenuItem createFolderMenuItem;
	private MenuItem selectAllMenuItem;
	private LinearLayout tab1;
	private QueueDataSource db;
	/**
	 * Parallel stacks beginning at the root entries 0 and ""; readFolder pushes one entry onto
	 * each when entering a folder and pops both when going up, so the two must stay the same
	 * length.
	 */
	private ArrayList<Integer> folders;
	private ArrayList<String> folders_p;
	BufferedInputStream buf_stream = null;
	/**
	 * Backing list of queueAdapter; it is refreshed in place with clear and addAll so the adapter
	 * keeps showing this same object.
	 */
	private ArrayList<QueueItem> queue;
	private int current_file_id = 0;
	/**
	 * Index in queue of the file being uploaded. A failed file is skipped by incrementing it,
	 * while a finished file is deleted so the next one moves into the same index.
	 */
	private int current_file_n = 0;

	private int current_tab = 0;
	private boolean isAuthorized = false;
	private String login;
	private String pass;
	private boolean isActionBarVisible = false;
	private boolean isFirst = true;
	private boolean allSelected = false;
	/**
	 * Starts true; startUpload clears it, and stopping or reaching the end of the queue sets it
	 * again. nextFileUpload and uploadFileFinished do nothing while it is true.
	 */
	private boolean isUploadStopped = true;
	private int current_folder;
	private String current_folder_p;
	/**
	 * Set when an upload finishes so that the next tab switch rereads the shown folder.
	 */
	private boolean needRefresh = false;
	/**
	 * Local folder from the last file pick, passed to the picker as its start path next time.
	 */
	private String device_folder = Environment.getExternalStorageDirectory().toString();
	private SharedPreferences appPreferences;
	private Button start_button;
	private ListView qListView;
	private TabHost tabHost;
	/**
	 * Host part of the site string resource, used in the action bar title and passed to settings;
	 * it stays empty if the string is not a valid URL.
	 */
	private String site_host = "";
	private QueueListAdapter queueAdapter;
	private ListView mListView;
	private ArrayList<MyFile> itemArray;
	private MyListAdapter itemAdapter;
	private FileManagerAPI api;
	/**
	 * Upload task for the current file, carried across configuration changes and reattached in
	 * onCreate.
	 */
	private UploadFileTask task = null;
	private String site = "";
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //workaround for network on UI thread restriction
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// readFolder, updateStat and the menu actions call the network through api on the UI
		// thread, and a strict policy would make those calls throw on newer platform versions.
		StrictMode.setThreadPolicy(policy); 
        
		site = getString(R.string.site);
		// A malformed site string leaves site_host empty instead of stopping startup.
		try {
			site_host = (new URL(site)).getHost();
		} catch(Exception e) { }
		
		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Credentials saved by the settings screen; both are null if never saved.
		login = appPreferences.getString("login_edit", null);
		pass = appPreferences.getString("password_edit", null);
        // isFirst is an instance field that starts true, so this block runs on every onCreate,
        // rotation included; the saved state below then replaces the stacks it builds.
        if(isFirst){
			db = new QueueDataSource(this);
			db.open();
			queue = db.getQueue();
			 
			Log.v(TAG, "login:"+login);

			folders = new ArrayList<Integer>();
			folders.add(0);
			this.folders_p = new ArrayList<String>();
			// The root name is empty, so joining folders_p with slashes gives paths such as ["",
			// "a"] becoming "/a/".
			folders_p.add("");
			current_folder = 0;
			current_folder_p = "/";

			isFirst =false;
        }

		// A task kept from before a rotation is handed this new activity so its progress and
		// completion reach the current views; the value is null on a fresh start.
		task = (UploadFileTask) getLastNonConfigurationInstance(); 
		if (task != null)
			task.attach(this);
        
        //restore variables on rotate
    	if(savedInstanceState != null){
    		if(savedInstanceState.getStringArrayList("folders_p")!= null){
    			this.folders_p = savedInstanceState.getStringArrayList("folders_p");
    			this.folders = savedInstanceState.getIntegerArrayList("folders");
    			current_folder = savedInstanceState.getInt("current_folder");
    			this.current_file_n = savedInstanceState.getInt("current_file_n");
    			this.isUploadStopped = savedInstanceState.getBoolean("isUploadStopped");
    			// uploading is not saved; it is derived from the saved stop flag.
    			this.uploading = !this.isUploadStopped;
    			this.current_folder_p = savedInstanceState.getString("current_folder_p");
    			current_tab = savedInstanceState.getInt("current_tab");
    			Log.v(TAG, "after rotate:"+this.folders_p.toString());
    		}
    	}
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
    	
        //check if actionbar can be used
        Log.v(TAG, "height:"+Integer.valueOf(display.heightPixels).toString());
    	// The action bar is used only on displays taller than 500 pixels running an API level
    	// above 10; otherwise the path title is not shown and menu items stay out of the bar.
    	if(display.heightPixels>500)
			try {
				android.os.Build.VERSION versionInfo = new android.os.Build.VERSION();
				Log.v(TAG, "SDK:"+Integer.valueOf(versionInfo.SDK_INT).toString());
				if(versionInfo.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
					getActionBar();
					isActionBarVisible = true;
				} else isActionBarVisible = false;
			} catch (Exception e) {
				// Any exception from the version check or getActionBar leaves the bar marked as
				// unusable.
				isActionBarVisible = false;
			}
		else isActionBarVisible = false;
    		
		qListView = (ListView) findViewById(R.id.queue); 
        // The adapter wraps the queue list that nextFileUpload, onActivityResult and
        // deleteCheckedFromQueue refresh in place.
        queueAdapter = new QueueListAdapter(this, queue);
		qListView.setAdapter(queueAdapter); 
        mListView = (ListView) findViewById(R.id.list2);
        
        tabHost = (TabHost) findViewById(R.id.tabhost);
        
        // setup must come before addTab because this TabHost is found by id and not hosted by a
        // TabActivity.
        tabHost.setup();
        
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Files");
        tab1 = (LinearLayout) findViewById(R.id.tab1);

        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Files");
         
        TabHost.TabSpec queueSpec = tabHost.newTabSpec("Queue");
        queueSpec.setContent(R.id.tab2);
        queueSpec.setIndicator("Queue");
         
        // Tab order gives Files index 0, Queue 1 and Stats 2; onTabChanged and
        // onOptionsItemSelected test for these indexes.
        tabHost.addTab(tabSpec);
        tabHost.addTab(queueSpec);
        
 
        TabHost.TabSpec statsSpec = tabHost.newTabSpec("Stats");
        statsSpec.setContent(R.id.tab3);
        statsSpec.setIndicator("Stats");
         
        tabHost.addTab(statsSpec);
 
        tabHost.setOnTabChangedListener(this);
        
        itemArray = new ArrayList<MyFile>();
        itemArray.clear();
        
		itemAdapter = new MyListAdapter(this, itemArray); 
        // sets the adapter that provides the data to the list.
        mListView.setAdapter(itemAdapter);
        // api must exist before readFolder, which logs in and lists files through it.
        api = new FileManagerAPI(site);
        Log.v(TAG, "1");
    	// Passing true for needRefresh shows the restored or root folder without pushing onto the
    	// folder stacks.
    	readFolder(current_folder, current_folder_p, false, true);
        Log.v(TAG, "2");
        mListView.setLongClickable(true);
        mListView.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
        
        start_button = (Button) findViewById(R.id.start_button);
        start_button.setOnClickListener(this);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		Log.v(TAG,"onResume");
	}
	
	/**
	 * Activity changed state - need save variables
	 */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
      // Stores the folder stacks, upload position, stop flag and tab so onCreate can rebuild them;
      // the queue itself is reread from the database.
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putStringArrayList("folders_p", folders_p);
      savedInstanceState.putIntegerArrayList("folders", folders);
      savedInstanceState.putInt("current_folder", current_folder);
      savedInstanceState.putInt("current_file_n", current_file_n);
      savedInstanceState.putBoolean("isUploadStopped", isUploadStopped);
      savedInstanceState.putString("current_folder_p", current_folder_p);
      savedInstanceState.putInt("current_tab", tabHost.getCurrentTab());
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() { 
        // Detaching keeps the running task from touching the old activity's views until onCreate
        // attaches the new one.
        if(task!=null)
            task.detach();
        return task; 
    } 
    
    /**
     * Static, so it holds no hidden reference to an activity; activity can be null between detach
     * and attach, which is why each UI callback checks it. The task uploads one QueueItem, reports
     * progress as a byte count and returns the file length.
     */
    static class UploadFileTask extends AsyncTask<QueueItem, Integer, Long>
    {
		MainActivity activity = null;
        public String urlServer = "";
        /**
         * Count of parts already sent for this file; readChunk uses it in the part filename, as in
         * file_0, then file_1.
         */
        private Integer current_chunk; 
        boolean failed = false;
        private QueueItem currentFile = null;
        /**
         * Separate database handle, opened in the constructor, used to store a newly made sid.
         */
        private QueueDataSource db;
        public FileManagerAPI api;
        
        UploadFileTask(MainActivity activity)
        {
            this.attach(activity);
			db = new QueueDataSource(activity);
			db.open();
            this.api = new FileManagerAPI(activity.getString(R.string.site));
			Log.v(TAG, "urlServer:"+urlServer);
        }
        /**
         * Set from the UI through setStopped and checked in both loops, so the current chunk ends
         * early and no further chunk starts.
         */
        boolean isUploadStopped = false;

		private FileInputStream fileInputStream; 
		/**
		 * Each request carries at most 3 * 1024 * 1024 = 3,145,728 bytes of file data.
		 */
		int maxBufferSize = 3*1024*1024;

        void detach()
        {
            activity=null;
        }
		void setStopped(boolean s) {
			isUploadStopped = s;
		}
        void attach(MainActivity activity)
        {
            this.activity = activity;
        }
        
        /**
         * Sends one POST to urlServer with two multipart parts: the sid as text, then the next
         * bytes of fileInputStream up to maxBufferSize. Because the stream position carries over
         * between calls, chunks go out in file order. Any exception or a response other than 200
         * sets failed, which ends the loop in doInBackground.
         */
        public void readChunk(){
        	// The boundary comes from the file's sid, so every chunk of one file shares it; sid
        	// "abc" gives "---abc", and each part starts with "-----abc".
        	String boundary = "---"+currentFile.sid;
        	
        	try { 
        	    URL url = new URL(urlServer);
        	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        	    conn.setDoInput(true);
        	    conn.setDoOutput(true);
        	    conn.setUseCaches(false);
        	
        	    conn.setRequestMethod("POST");
        	    conn.setRequestProperty("User-Agent","XFS-Mobile");
        	    conn.setRequestProperty("Connection", "Keep-Alive");
        	    conn.setRequestProperty("Content-Type",
        	     "multipart/form-data;boundary="+boundary);
        	
	       	    // Opening the output stream starts the request, so every header has to be set
	       	    // before this line.
	       	    DataOutputStream output = new DataOutputStream(conn.getOutputStream());
				
	    	    output.writeBytes("--" + boundary + "\r\n");
	    	  	output.writeBytes("Content-Disposition: form-data; name=\"sid\"\r\n\r\n");
		    	output.writeBytes(this.currentFile.sid+"\r\n");
		    	
		    	output.writeBytes("--" + boundary + "\r\n");
    	    	output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"file_"+current_chunk.toString()+ "\"\r\n");
		    	output.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				
		    	// The buffer is sized from the bytes available, capped at the chunk limit; with
		    	// 1,000,000 bytes left the buffer holds 1,000,000 bytes.
		    	int bytesAvailable = fileInputStream.available();
				Integer.valueOf(bytesAvailable);
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				
				byte[] buffer = new byte[bufferSize];
				
				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				
				int total_bytes = 0;
				// Take a 5 MiB file. The first call writes 3 MiB, hits the cap and reads no more.
				// The second call reads the remaining 2 MiB, finds 0 available, reads 0 bytes, and
				// the loop ends.
				while (bytesRead > 0 && total_bytes<maxBufferSize && !this.isUploadStopped) {	    
					output.write(buffer, 0, bytesRead);
					total_bytes += bytesRead;
					// No read happens once the cap is reached, which leaves the remaining bytes in
					// the stream for the next request.
					if(total_bytes<maxBufferSize){	
						bytesAvailable = fileInputStream.available();
						Integer.valueOf(bytesAvailable);
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
				}	

			    output.writeBytes("\r\n");
				// The closing delimiter, with two trailing dashes, ends the multipart body after
				// the file bytes.
				output.writeBytes("--" + boundary + "--" + "\r\n");
		    	// Reading the response code completes the request and waits for the server's
		    	// reply.
		    	if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
		    		failed = true;
		    	conn.getResponseMessage();
				output.flush();
				output.close();
        	} catch (Exception e){
        		failed = true;
        	}
        }   
        @Override
        protected Long doInBackground(QueueItem... params)
        {
			// Only the first argument is used; nextFileUpload passes exactly one item.
			QueueItem file = params[0];
			Log.v(TAG, "upload file "+file.filepath);

			
			// An item without a sid gets the MD5 hex of a random double's text, stored through
			// db.updateSID so it outlives this task.
			if(file.sid==null || file.sid.isEmpty()){
				String new_sid = MainActivity.md5((new SecureRandom()).nextDouble()+"");
				Log.v(TAG, new_sid);
				file.sid = new_sid;
				db.updateSID(file);
			}

	    	// The chunk counter restarts at 0 for each file.
	    	this.current_chunk = 0;
			this.currentFile = file;
    	    Log.v(TAG, "urlServer1:"+this.urlServer);
			
	    	File lastFile = new File(file.filepath);
	    	
			// A path that is no longer a regular file, for example deleted or a directory, fails
			// without sending anything.
			if (!lastFile.isFile()) {
				failed = true;
			} else { 
		    	
				try {
					fileInputStream = new FileInputStream(lastFile);

					Time startTime = new Time();
                    startTime.setToNow();
					long startMillis  = startTime.toMillis(true);

                    //SET PROGRESS FOR CURRENT FILE
                    long uploaded = 0; //since last speed measurement
					// Each pass sends one chunk; the loop ends when the stream is empty, the user
					// stops, or a chunk fails.
					while (fileInputStream.available() > 0 && !this.isUploadStopped && !failed) {
                        
						readChunk();
						file.uploaded += maxBufferSize;
						uploaded += maxBufferSize;
						
						if(activity!=null){
                            Time currTime = new Time();
                            currTime.setToNow();
                            long elapsedTimeMillis = currTime.toMillis(true) - startMillis;
                            // Speed is recomputed only after more than 3 seconds, then the window
                            // resets. For example, 9,437,184 bytes over 4,500 ms gives 9,437,184 /
                            // 4.5 = 2,097,152 bytes per second.
                            if(elapsedTimeMillis>3000){
                                file.speed = uploaded / (elapsedTimeMillis/1000.0);
                                startTime.setToNow();
                                startMillis  = startTime.toMillis(true);
                                uploaded = 0;
                            }
						}
						// publishProgress hands the count to onProgressUpdate, which runs on the
						// UI thread.
						publishProgress((int) file.uploaded);
						this.current_chunk ++;
					}

                    // Setting speed to zero means the list shows no rate once the loop has ended.
                    file.speed = 0;
	    	    	publishProgress((int) file.uploaded);

	    	    	fileInputStream.close();
	    	    	// The server assembles the file only when every chunk went out without a stop
	    	    	// or failure; a false result from compileFile counts as a failure.
	    	    	if(!this.isUploadStopped && !failed)
	    	    		failed = !api.compileFile(file, lastFile.getName());
		    	} catch (Exception ex) {
		    		failed = true;
		    	}
			}
			// onPostExecute ignores this length and decides the outcome from failed alone.
			return lastFile.length();
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
        	// The index check covers the queue having been reloaded shorter while the task ran,
        	// for example by deleting checked items.
        	if(activity!=null)
        	{
        		// the queue list belongs to the UI thread
        		if(activity.current_file_n < activity.queue.size())
        			activity.queue.set(activity.current_file_n, currentFile);
        		activity.queueAdapter.notifyDataSetChanged();
        	}
        }

        @Override
        protected void onPostExecute(Long result)
        {
      	  Log.v(TAG, "done");
          // With no activity attached the result is dropped, and no further file is started from
          // here.
          if(activity!=null)
          {
        	  activity.queueAdapter.notifyDataSetChanged();
        	  // Both callbacks end in nextFileUpload; only the success path deletes the item from
        	  // the database.
        	  if(failed){
      			  activity.uploadFileFailed();
              } else {
      			  activity.uploadFileFinished();
              }
          }
        }        	
    }
    
     
    
    @Override
    public void onClick(View v)
    {
       // The start button is the only view given this listener, and it toggles between starting
       // and stopping.
       if(v == start_button) {
    	   Log.v(TAG, "start_upload");
    	   startUpload();
       }
    }
     
    @Override
    public void onTabChanged(String tabId) {
      Log.v(TAG,"tab changed"+tabId);
      // Remembered so that updateStat can switch back to the tab the user was on.
      current_tab = tabHost.getCurrentTab();

      // A refresh deferred by uploadFileFinished runs on the next tab change.
      if(needRefresh){
    	  readFolder(current_folder, current_folder_p, false, true);
    	  needRefresh = false;
      }
      if(createFolderMenuItem != null)
		if(tabHost.getCurrentTab() == 1) createFolderMenuItem.setVisible(false);
		else createFolderMenuItem.setVisible(true);
    }

    public void startUpload() {
    	// Stopping flags the task so its current chunk ends early. With the stop flag set,
    	// uploadFileFinished then does nothing and the chain halts.
    	if(uploading){
   		 	start_button.setText("Start upload");
   		 	uploading = false;
   		 	current_file_id = 0;
   		 	isUploadStopped = true;
   		 	if(task!=null)
   		 		task.setStopped(true);
    	} else {
    		uploading = true;
    		// Each start begins again from the first queued item.
    		current_file_n = 0;
    		this.isUploadStopped = false;
    		nextFileUpload();
    	}
    }
    
    public void nextFileUpload(){
    	if(!this.isUploadStopped){
    		// The queue is reloaded from the database first, so items deleted after finishing are
    		// gone and the index points at the right file.
    		ArrayList<QueueItem> queue = this.db.getQueue();
    		//refresh queue after done
    		this.queue.clear();
    		this.queue.addAll(queue);
    		this.queueAdapter.notifyDataSetChanged();

    		if(this.queue.size()>0){
    			start_button.setText("Stop upload");	    		
	    		Log.v(TAG, "FileN:"+Integer.valueOf(current_file_n).toString());
	    		if(current_file_n < this.queue.size()){
					QueueItem item = this.queue.get(current_file_n);
					// A new task is made for each file, since an AsyncTask instance can be
					// executed only once.
					task = new UploadFileTask(this);
					// Copying the session id and URLs makes the task's own FileManagerAPI act in
					// the login session already set up by readFolder.
					task.api.SessionID = this.api.SessionID;
					task.api.server_url = this.api.server_url;
					task.api.api_url = this.api.api_url;
					task.api.upload_url = this.api.upload_url;
					Log.v(TAG, "upload_url:"+this.api.upload_url);
					task.urlServer = this.api.upload_url + "/up.cgi";
					Log.v(TAG, "urlServer0:"+task.urlServer);
					task.execute(item);    
					this.isUploadStopped = false;
	    		} else {
	    			// The index has moved past the end, usually after failed files were skipped,
	    			// so the chain ends and the button resets.
	    			this.uploading = false;
	 		 		start_button.setText("Start upload");
	 		 		this.isUploadStopped = true;
	    		}
	    		
    		} else {
    			this.isUploadStopped = true;
    			uploading = false;
    	 		start_button.setText("Start upload");
    		}
    	}
    }
    
	/**
	 * With queue [A, B, C] and current_file_n 0, finishing A deletes it; the reload gives [B, C],
	 * and index 0 now selects B.
	 */
	public void uploadFileFinished() {
		if(!this.isUploadStopped){
			this.needRefresh = true;
			// The finished item is found by index before nextFileUpload reloads queue, so that
			// index still points at it.
			QueueItem ci = this.queue.get(this.current_file_n);
			this.db.deleteItem(ci);
        
			Log.v(TAG, "upload done");
			nextFileUpload();
		}
	}
	
	/**
	 * A failed item stays in the database and is skipped by moving the index; with [A, B] and A
	 * failing, B uploads next and A stays queued.
	 */
	public void uploadFileFailed(){
		this.current_file_n++;		
		Log.v(TAG, "upload failed");
		nextFileUpload();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v(TAG,"Click");
		// Only folder rows react; the parent entry sets toParent so readFolder pops the stacks
		// instead of pushing.
		MyFile folder = itemArray.get(position);
		boolean isFolder = folder.isFolder;
		boolean isParent = folder.isParent;

		if(isFolder){
			readFolder(folder.id, folder.filename, isParent, false);
		}
		Log.v(TAG, folder.filename);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v(TAG,"LongPress");
		return true;
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);

		//if action bar is not visible keep items out of it
		android.os.Build.VERSION versionInfo = new android.os.Build.VERSION();
	    // On API levels above 10 where the bar is not used, every item is moved to the overflow
	    // menu.
	    if(!isActionBarVisible && versionInfo.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
	    {
	    	for (int i = 0; i < menu.size(); ++i) {
	    	      menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    	}
	    }
	    createFolderMenuItem = menu.getItem(1);
	    selectAllMenuItem = menu.getItem(2);
	    return true;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        Log.v(TAG,"L:"+Integer.toString((Integer)view.getId()));
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Saved for the handlers in onContextItemSelected, which run after this menu closes.
        last_selected_pos = (int) info.id;
        menu.setHeaderTitle("Actions [" + itemArray.get((int)info.id).filename +"]");
        // Item ids 1 to 5 are the values onContextItemSelected compares against.
        menu.add(0, 1, 1, "Rename");
        menu.add(0, 2, 2, "Delete");
        menu.add(0, 3, 3, "Create Folder");
        menu.add(0, 4, 4, "Copy link to clipboard");
        menu.add(0, 5, 5, "Open link in browser");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        Log.v(TAG,"menu index:"+Integer.toString(menuItemIndex));
        if(menuItemIndex==1)
        {
        	rename();
        }
        else if(menuItemIndex==2)
        {
        	deleteSelected();
        }
        else if(menuItemIndex==3)
        {
        	createFolder();
        }
        else if(menuItemIndex==4)
        {
        	copyToClipboard();
        }
        else if(menuItemIndex==5)
        {
            // Hands the row's link to whichever app handles ACTION_VIEW for that URI.
            MyFile dir=itemArray.get(last_selected_pos);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dir.link)));
        }
        return true;
    }

	public void copyToClipboard() {
		Log.v(TAG,"Copy to clipboard");
		int the_string_resource = mListView.getSelectedItemPosition();
		MyFile dir = itemArray.get(last_selected_pos);
		
		// Before Honeycomb only the text-based clipboard exists; later versions set a ClipData
		// clip whose label and text are both the link.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboard.setText(dir.link);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		    android.content.ClipData clip = android.content.ClipData.newPlainText(dir.link, dir.link);
		    clipboard.setPrimaryClip(clip);
		}
	}

	public void copyCheckedToClipboard() {
		// Builds one line per checked row: a file's link, or for a folder whatever
		// api.getFolderLinks returns. With nothing checked the clipboard gets an empty string.
		String links = "";
		for(int i=0;i<itemArray.size();i++){
			MyFile dir = itemArray.get(i);
			if(dir.checked){
				if(dir.isFolder){
					links = links + api.getFolderLinks(dir.id, 0) + "\n";
				} else {
					links = links + dir.link + "\n";
				}
			}
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		    clipboard.setText(links);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		    android.content.ClipData clip = android.content.ClipData.newPlainText(links, links);
		    clipboard.setPrimaryClip(clip);
		}
	}

	


	public void updateStat(){
		// Stats are fetched synchronously on the UI thread and then read from api's fields.
		api.getStats();
		TextView ballance = (TextView) findViewById(R.id.ballance);
		ballance.setText(api.ballance);
		TextView space = (TextView) findViewById(R.id.space);
		space.setText(api.space);
		
		TableLayout tl = (TableLayout) findViewById(R.id.table1);
		tl.setColumnStretchable(0, true);
		tl.setColumnStretchable(1, true);
		tl.setColumnStretchable(2, true);
		tl.setColumnStretchable(3, true);
		tl.setColumnStretchable(4, true);
		
		// Clearing first means repeated calls replace the rows instead of adding to them.
		tl.removeAllViews();
		Log.v(TAG, String.valueOf(api.stat.size()));
		tabHost.setCurrentTab(current_tab);
		// Each DayStat becomes one row of five cells: date, downloads/download profit, sales/sales
		// profit, refs and total.
		for(int i=0;i<api.stat.size();i++){
			DayStat d = api.stat.get(i);
			TableRow tr = new TableRow(this);
			TextView date = new TextView(this);
			date.setText(d.date);
			date.setPadding(1, 1, 5, 1);
			TextView downloads = new TextView(this);
			downloads.setText(d.downloads+"/"+d.profit_dl);
			downloads.setPadding(1, 1, 5, 1);
			TextView sales = new TextView(this);
			sales.setText(d.sales+"/"+d.profit_sales);
			sales.setPadding(1, 1, 5, 1);
			TextView refs = new TextView(this);
			refs.setText(d.refs);
			refs.setPadding(1, 1, 5, 1);
			TextView total = new TextView(this);
			total.setText(d.total);
			total.setPadding(1, 1, 5, 1);
			tr.addView(date);
			tr.addView(downloads);
			tr.addView(sales);
			tr.addView(refs);
			tr.addView(total);
			tr.setLayoutParams(tl.getLayoutParams());
			
			tl.addView(tr);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.createfolder){
			createFolder();
		} else if(item.getItemId()==R.id.selectall){

			// The title names the next action, so it reads Select None while everything is
			// checked.
			if(allSelected) selectAllMenuItem.setTitle("Select All");
			else selectAllMenuItem.setTitle("Select None");
			//select all for all files in list
			if(tabHost.getCurrentTab() == 0){
				for(int i=0;i<itemArray.size();i++){
					MyFile f = itemArray.get(i);
					f.checked = !allSelected;
				}
				itemAdapter.notifyDataSetChanged();
			} else {
				for(int i=0;i<queue.size();i++){
					QueueItem f = queue.get(i);
					f.checked = !allSelected;
				}	
				queueAdapter.notifyDataSetChanged();
			}
	    	allSelected = !allSelected;
		} else if(item.getItemId()==R.id.settings){
			Log.v(TAG, "Run Settings");
			Intent i = new Intent(this, SettingsActivity.class);
			i.putExtra("domain", site_host);
        	startActivityForResult(i,0);
        	// startActivityForResult returns at once, so this reads the folder with the current
        	// credentials; the cancelled branch of onActivityResult rereads them when settings
        	// returns.
        	readFolder(current_folder, current_folder_p, false, true);
		} else if(item.getItemId()==R.id.addtoqueue){
			Log.v(TAG, "Select file");
		    Intent intent = new Intent(getBaseContext(), FileDialog.class);
		    Log.v(TAG, Environment.getExternalStorageDirectory().toString());
		    intent.putExtra("START_PATH", device_folder);

		    //can user select directories or not
		    intent.putExtra("CAN_SELECT_DIR", true);
		    intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);

		    // Both the picker and settings use request code 0, so onActivityResult tells them
		    // apart by resultCode alone.
		    startActivityForResult(intent, 0);
		} else if(item.getItemId()==R.id.deleteitem){
			if(tabHost.getCurrentTab() == 0){
				deleteChecked();
			} else {
				deleteCheckedFromQueue();
			}
		} else if(item.getItemId()==R.id.copytoclipboard){
			copyCheckedToClipboard();
		}

		return true;
	}

	@Override
	synchronized public void onActivityResult(final int requestCode,int resultCode,final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Log.v(TAG, "current_folder:"+Integer.valueOf(current_folder).toString());
			device_folder = data.getStringExtra("RESULT_PATH");
			
			Log.v(TAG, device_folder);
			
			String[] selected = data.getStringArrayExtra("selectedFiles");
			Log.v(TAG,"selected:"+Integer.valueOf(selected.length));
			for(int i=0;i<selected.length;i++){
				String filepath = device_folder+"/"+selected[i];
				Log.v(TAG, "aa:"+filepath);
				File file = new File(filepath);
				
				// Paths that are not readable regular files are skipped without a message.
				if(!file.isFile() || !file.canRead()){
					continue;
				}

				Log.v(TAG, "got file ok"+filepath);
				//Add it to queue
				StringBuilder folder_path = new StringBuilder();
				for(String item:folders_p){
				  folder_path.append(item);
				  folder_path.append("/");
				}
				// The item records the remote folder shown at this moment, so it targets the
				// folder the user was in when adding it.
				this.db.addFile(filepath, current_folder, folder_path.toString());
				tabHost.setCurrentTab(1);
			}
			this.queue.clear();
			ArrayList<QueueItem> queue = this.db.getQueue();
			this.queue.addAll(queue);
			this.queueAdapter.notifyDataSetChanged();
			
			// With the start_imm preference on, adding files starts the upload unless one is
			// already running.
			boolean start_imm = appPreferences.getBoolean("start_imm", false);
			if(!this.uploading && start_imm)
				startUpload();
			
		}
		else if (resultCode == Activity.RESULT_CANCELED) {
			Log.v(TAG, "got file cancel");
			login = appPreferences.getString("login_edit", null);
			pass = appPreferences.getString("password_edit", null);
			Log.v(TAG, "login:"+login);
			readFolder(current_folder, current_folder_p, false, true);
			this.updateStat();
			
		}
	}
    
	/**
	 * Checked items are removed from the database and the list is reloaded from it, so the view
	 * matches the stored order.
	 */
	public void deleteCheckedFromQueue(){
		for(int i=0;i<this.queue.size();i++){
			QueueItem item = this.queue.get(i);
			if(item.checked){
				this.db.deleteItem(item);
			}
		}
		this.queue.clear();
		ArrayList<QueueItem> queue = this.db.getQueue();
		this.queue.addAll(queue);
		this.queueAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Deletes each checked row on the server, as a folder or a file, then rereads the current
	 * folder.
	 */
	public void deleteChecked(){
		for(int i=0;i<itemArray.size();i++){
			MyFile item = itemArray.get(i);
			if(item.checked){
				if(item.isFolder){
					this.api.deleteFolder(item.id);
				} else {
					this.api.deleteFile(item.id);
				}
			}
		}
		readFolder(current_folder, current_folder_p, false, true);
	}
	
	public void deleteSelected(){
		MyFile dir = itemArray.get(last_selected_pos);
		
		Log.v(TAG,"Delete:"+dir.filename);
		if(dir.isFolder){
		    api.deleteFolder(dir.id);
		} else {
		    api.deleteFile(dir.id);
		}
		readFolder(current_folder, current_folder_p, false, true);
	}
	
	public void rename() {
		int the_string_resource = mListView.getSelectedItemPosition();
		
		// The row is captured here because last_selected_pos can change before the dialog's button
		// is pressed.
		final MyFile dir = itemArray.get(last_selected_pos);
		Log.v(TAG, dir.filename);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Rename");
		alert.setMessage("Name");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setText(dir.filename);
		alert.setView(input);

		final EditText inputt = input;
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			  String name = inputt.getText().toString();
			  if(dir.isFolder){
			  	api.renameFolder(name, dir.id);
			  } else {
			    api.renameFile(name, dir.id);
			  }
			  readFolder(current_folder, current_folder_p, false, true);
			}
		});

		alert.setNegativeButton("Cancel", 
		 new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Canceled.
			}
		});

		alert.show();
		Log.v(TAG,Integer.toString(the_string_resource));
	}

	public void createFolder() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Create folder");
		alert.setMessage("Folder name");

		final EditText input = new EditText(this);
		alert.setView(input);

		final EditText inputt = input;
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			  String name = inputt.getText().toString();
			  // The new folder is created inside the folder currently shown, and the reread then
			  // lists it.
			  api.createFolder(name, current_folder);
			  readFolder(current_folder, current_folder_p, false, true);
			}
		});

		alert.setNegativeButton("Cancel", 
		 new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Canceled.
			}
		});

		alert.show();
	}
     
	
    /**
     * Lists dir_id into itemArray. When needRefresh is false, it also pushes a stack level for
     * entering a folder, or pops one when toParent is true. When needRefresh is true, the stacks
     * stay as they are. The method clears the list and any selection first, so an early return
     * leaves the list empty.
     */
    public void readFolder(int dir_id, String folder_name, boolean toParent, boolean needRefresh) {
		Log.v(TAG, "read folder");
    	final ArrayList<MyFile> files = new ArrayList<MyFile>();
    	itemArray.clear();
    	allSelected = false;
    	this.needRefresh = false;
    	if(selectAllMenuItem!=null) selectAllMenuItem.setTitle("Select All");

		// authorization is checked again on every read, the result is not kept
		boolean isAuthorized = this.isAuthorized;
		if(!this.isAuthorized){
			// A failed login opens settings and returns; onActivityResult reads the folder again
			// once settings comes back.
			isAuthorized = api.auth(login, pass);
			if(!isAuthorized){
				Log.v(TAG, "not authorized");
				Intent startMain = new Intent(this, SettingsActivity.class);
	        	startActivityForResult(startMain,0);
	        	return;
			}
			//update stats
			Log.v(TAG, "not authorized");
			this.updateStat();
		}
			
			Log.v(TAG, "read Folder:"+Integer.toString(dir_id));

			if(isAuthorized){
				Log.v(TAG, "Before:"+folders.toString());
				Log.v(TAG, "Before:"+folders_p.toString());
				ArrayList<MyFile> files_t = api.getFiles(dir_id);
				// A null listing means an error; api.last_error is shown and the list stays
				// cleared.
				if(files_t==null){
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
	 
					// Setting Dialog Title
					errorDialog.setMessage(api.last_error);
					errorDialog.setTitle("Error");
				 
					errorDialog.setPositiveButton("OK", null);
					 
					// Showing Alert Message
					errorDialog.setCancelable(true);
					errorDialog.create().show();
					return ;
				}
				Log.v(TAG, "folder_name:"+folder_name);
				// Entering pushes the id of the folder being left. From root 0, entering 5 makes
				// folders [0, 0], and then entering 9 makes [0, 0, 5]. Going up from 9 pops back
				// to [0, 0]; folders then holds the parent id of each level.
				if(!needRefresh){
					if(toParent){
						current_folder = folders.get(folders.size()-2);
						current_folder_p = folders_p.get(folders_p.size()-2).toString();
						folders.remove(folders.size()-1);
						folders_p.remove(folders_p.size()-1);
						Log.v(TAG, "Go to parent");
					} else {
				    	folders.add(current_folder);
				    	folders_p.add(folder_name);
					}
				}
				//add "go to parent folder"
				if(dir_id!=0){
					MyFile parent_folder;
					
					// On a refresh the top of folders is the parent id of the shown folder, which
					// the parent entry needs.
					if(needRefresh) current_folder = folders.get(folders.size()-1);
					// The parent entry carries the id of the folder one level up, so clicking it
					// opens that folder with toParent set.
					parent_folder = new MyFile("<Parent Folder>", 0, true, current_folder);
					int folder_parent = current_folder;
					parent_folder.isParent=true;
					Log.v(TAG, "add parent to folder:"+Integer.toString(folder_parent));
					files_t.add(0,parent_folder);
				}
					
				// current_folder changes only after the parent entry is built, because that entry
				// needs the old value.
				current_folder = dir_id;
				current_folder_p = folder_name;
				itemArray.addAll(files_t);
			} else {
				Log.i(TAG,"false");
			}
    		itemAdapter.notifyDataSetChanged();
			Log.v(TAG, "After:"+folders.toString());
			Log.v(TAG, "After:"+folders_p.toString());
		if(isActionBarVisible){
			StringBuilder sb = new StringBuilder();
			for(String item:folders_p){
			  sb.append(item);
			  sb.append("/");
			}
			String path = sb.toString();
			// The title reads login@host (balance) path; an empty login drops the user part but
			// keeps the balance and path.
			String title = login + "@" + site_host;
			if(login.isEmpty()) title = "";
			ActionBar actionBar = getActionBar();
			Log.v(TAG,"b:"+api.ballance);
			actionBar.setTitle(title+" ("+api.ballance+") "+path);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
		}
		}
	
    
    /**
     * Returns the MD5 digest of the string's bytes in the platform charset, as lowercase hex, or
     * an empty string if hashing throws; doInBackground uses it to make a file's sid.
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
        	for (int i = 0; i < messageDigest.length; i++) {
        		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        	}
        	return hexString.toString();
  
        } catch (Exception e) {
      	  e.printStackTrace();
        }
        return "";
    }
    
}
