/*
 * Holds one folder or file entry for the list; setFilename also derives a MIME type into ftype
 * from the name's extension.
 */
package ir.solmevan.xfsuploader;

import android.webkit.MimeTypeMap;

public class MyFile {
    public boolean isFolder;
    public String filename ;
    public int id;
    public long filesize;
    public boolean checked;
    public boolean isParent;
    public String created = "";
    public String link = "";
    public String ftype = "";
	/**
	 * checked and isParent always start false, while link, created and ftype start empty.
	 */
	public MyFile(String fn, long fs, boolean fd, int fid) {
		this.filename = fn;
		this.filesize = fs;
		this.id = fid;
		this.isFolder = fd;
		this.checked = false;
		this.isParent = false;
	}

	public void setFilename(String filename) {
		this.filename = filename;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // An empty extension leaves ftype unchanged, and an unknown extension can set it to null.
        String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
        if (!ext.isEmpty()) {
           this.ftype = mime.getMimeTypeFromExtension(ext);
        }
	}

	public void setLink(String link) {
		this.link = link;		
	}
}
