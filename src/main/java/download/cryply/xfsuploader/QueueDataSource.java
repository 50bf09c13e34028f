/*
 * Stores the upload queue in the queue table of the database opened through MyDB. open must run
 * before any other method, because the database field stays null until then. getQueue reads rows
 * back into QueueItem objects, and updateSID and deleteItem address a row by its id.
 */
package download.cryply.xfsuploader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class QueueDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private MyDB dbHelper;
	  private String[] allColumns = { "id", "filepath", "folder_id", "folder_name", "sid", "last_chunk" };

	  public QueueDataSource(Context context) {
	    dbHelper = new MyDB(context);
	  }

	  public void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }

	  /**
	   * Only path, folder id and folder name are written; sid and last_chunk are left unset in the
	   * new row.
	   */
	  public void addFile( String filepath, int folder_id, String fname ) {
	    ContentValues values = new ContentValues();
	    values.put("filepath", filepath);
	    values.put("folder_id", folder_id);
	    values.put("folder_name", fname);
	    database.insert("queue", null,   values);
	  }

	  public void delete( long id ) {
	  }

	  public ArrayList<QueueItem> getQueue() {
	    ArrayList<QueueItem> queue = new ArrayList<QueueItem>();

	    Cursor cursor = database.query("queue",
	        allColumns, null, null, null, null, "id");

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      // Column indexes follow the order of allColumns, so reordering that array breaks these
	      // reads; rows come back sorted by id.
	      QueueItem item = new QueueItem( cursor.getString(1),  cursor.getInt(2),  cursor.getString(3));
	      item.id = cursor.getInt(0); 
	      item.sid = cursor.getString(4); 
	      item.last_chunk = cursor.getInt(5); 
	      queue.add(item);
	      cursor.moveToNext();
	    }
	    cursor.close();
	    return queue;
	  }
	  public void updateSID( QueueItem item )
	  {
		    Integer _id = item.id;
		    ContentValues values = new ContentValues();
		    // Only sid is changed; the other columns of the row keep their stored values.
		    values.put("sid", item.sid);
		    String [] args = { _id.toString()  };
		    database.update("queue", values, "id=?", args );
	  }
	  public void deleteItem(QueueItem item )
	  {
		  String [] args = { Integer.valueOf(item.id).toString() };
		  database.delete("queue", "id=?", args );
	  }
}
