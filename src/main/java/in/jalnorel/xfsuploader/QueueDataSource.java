/*
 * Stores the upload queue in the SQLite table queue, opened through the MyDB helper. open must be
 * called before any query or change, since database stays null until then, and close releases the
 * helper. getQueue rebuilds QueueItem objects in id order, while updateSID and deleteItem find
 * rows by the item's id.
 */
package in.jalnorel.xfsuploader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import download.cryply.xfsuploader.MyDB;

import java.util.ArrayList;

public class QueueDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MyDB dbHelper;
	/**
	 * getQueue reads columns by index, so this order must match its reads: 0 id, 1 filepath, 2
	 * folder_id, 3 folder_name, 4 sid, 5 last_chunk.
	 */
	private String[] allColumns = new String[] { "id",
			"filepath", "folder_id", "folder_name","sid","last_chunk"};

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
	 * Only path, folder id and folder name are inserted; the other columns get whatever the table
	 * gives a new row.
	 */
	public void addFile(String filepath, int folder_id, String folder_name) {
		ContentValues values = new ContentValues();
		values.put("filepath", filepath);
		values.put("folder_id", folder_id);
		values.put("folder_name", folder_name);
		database.insert("queue", null, values);
	}

	public void delete(long id) {

	}

	public ArrayList<QueueItem> getQueue() {
		ArrayList<QueueItem> queue = new ArrayList<QueueItem>();

		Cursor cursor = database.query("queue", allColumns, null, null, null,
				null, "id");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			QueueItem file = new QueueItem(cursor.getString(1),cursor.getInt(2), cursor.getString(3));
			file.id=cursor.getInt(0);
			file.sid=cursor.getString(4);
			file.last_chunk=cursor.getInt(5);
			queue.add(file);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return queue;
	}
	
	
	public void updateSID(QueueItem item)
	{
		Integer id=item.id;
		ContentValues values = new ContentValues();
		values.put("sid", item.sid);
		String[] whereArgs = {id.toString() };
		// Changes only the sid column of the row whose id matches the item's id.
		database.update("queue", values, "id=?", whereArgs);
	}
	
	public void deleteItem(QueueItem item){
		String[] whereArgs = {Integer.valueOf(item.id).toString() };
		database.delete("queue", "id=?", whereArgs);
	}
}
