/*
 * Holds one entry of a server listing, either a file or a folder: name, size, id, link, creation
 * text and MIME type, plus a checked flag that the list UI toggles.
 */
package com.galvivio.xfsuploader;

import android.webkit.MimeTypeMap;

public class MyFile {
	public String filename;
    public long filesize;
    public boolean isParent;
    public boolean isFolder;
    public String link = "";
    public String ftype = "";
    public String created = "";
    public int id = 0;
    
    public boolean checked;

    public MyFile(String fileName, long fileSize, boolean is_folder, int fid) {
		this.filename = fileName;
		this.filesize = fileSize;
		this.id = fid;
		this.isFolder = is_folder;
		this.checked = false;
		this.isParent = false;
    }
    
    public void setFilename(String name) {
    	
    	filename = name;
    	// The MIME type comes from the name's extension; for example, "a.pdf" gives "pdf" and then
    	// "application/pdf". An unknown extension makes getMimeTypeFromExtension return null. An
    	// empty extension leaves ftype unchanged.
    	MimeTypeMap mime = MimeTypeMap.getSingleton();
    	String extension = MimeTypeMap.getFileExtensionFromUrl(name);
    	if (!extension.isEmpty()) {
      	  ftype = mime.getMimeTypeFromExtension(extension);
    	}
    	

    }    
    public void setLink(String name) {
    	link = name;
    }    
    
}
