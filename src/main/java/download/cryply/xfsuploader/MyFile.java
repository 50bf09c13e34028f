/*
 * Holds one file or folder entry from the server listing, plus the checked and isParent state used
 * by the list UI.
 */
package download.cryply.xfsuploader;

import android.webkit.MimeTypeMap;

public class MyFile {
	public MyFile(String aname, long asize, boolean isfolder, int id) {
		this.filename=aname;
		this.filesize=asize;
		this.id=id;
		this.isFolder=isfolder;
		this.checked=false;
		this.isParent=false;
	}
	
	/**
	 * ftype is set only here, from the name's extension. A name without one leaves ftype as it
	 * was, and an unknown extension sets it to null.
	 */
	public void setFilename(String fname) {
		this.filename=fname;
		
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String ext = MimeTypeMap.getFileExtensionFromUrl(fname);
		if (!ext.isEmpty())
			this.ftype = mime.getMimeTypeFromExtension(ext);		
	}
	
	public void setLink(String link) {
		this.link=link;
	}
		
	public String filename;
	public long filesize;
	public int id; 
	public String created="";
	public boolean isFolder;
	public String ftype="";
	public boolean checked;
	
	public boolean isParent;
	public String link="";
}
