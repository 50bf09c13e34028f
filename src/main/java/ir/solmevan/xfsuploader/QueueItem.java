/*
 * Mutable record for one queued upload; QueueDataSource fills id, sid and last_chunk, and
 * QueueListAdapter reads uploaded and speed for progress.
 */
package ir.solmevan.xfsuploader;

public class QueueItem{
	public String filepath;
	public int id;
	public boolean checked;
	public int folder_id;
	public String folder_name;
	public String sid;
	public long uploaded;
	public int last_chunk;
	public double speed;
	
	public QueueItem(String filename, int folder_id, String fn){		
		filepath = filename;
		this.folder_id = folder_id;
		folder_name = fn;
		uploaded = 0;
		checked = false;
	}
}
