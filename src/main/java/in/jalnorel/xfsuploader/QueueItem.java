/*
 * Mutable record for one upload queue entry. QueueDataSource persists its path, folder, id, sid
 * and last_chunk; checked, uploaded and speed exist only in memory.
 */
package in.jalnorel.xfsuploader;

public class QueueItem {

	public String filepath;
	public int folder_id;
	public int id;
	public String folder_name;
	public boolean checked;	
	public long uploaded;
	public String sid;
	public int last_chunk;
	public double speed;
	
	public QueueItem(String filepath,int folder_id,String folder_name)	{
		this.filepath=filepath;
		this.folder_id=folder_id;
		this.folder_name=folder_name;
		this.uploaded=0;		
		this.checked=false;
	}
}
