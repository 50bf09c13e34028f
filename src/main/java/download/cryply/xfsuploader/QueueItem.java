/*
 * Holds one upload queue entry: the local file path, target folder, database row id and sid, plus
 * in-memory progress, speed and selection state.
 */
package download.cryply.xfsuploader;

public class QueueItem {
		public String filepath;
		public int folder_id;
		public String folder_name;
		public int id;
		public double speed;
		public long uploaded;
		public boolean checked;
		public int last_chunk;
		
		public String sid;
		public QueueItem(String fp, int f_id, String f_name )
		{
			filepath = fp;
			folder_id = f_id;
			folder_name = f_name;
			uploaded = 0;
			checked = false;
			
		}
}
