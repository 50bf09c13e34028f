/*
 * Plain record for one remote file or folder, filled by FileManagerAPI.getFiles and shown by
 * ListAdapter, whose checkbox writes into checked.
 */
package com.renvira.xfsuploader;

import android.webkit.MimeTypeMap;

public class MyFile{
	public 	String 				filename;
	public int					id;
	public String				created="";
	public long					filesize;
	public boolean				isFolder;
	public boolean				isParent;
	public boolean				checked;
	public String 				ftype = "";
	public String				link = "";
	
	/**
	 * is_av is stored as filesize.
	 */
	public MyFile(String f_name,long is_av,boolean f_folder,int fid)
	{
			this.filename=f_name;
			this.filesize=is_av;
			this.id=fid;
			this.isFolder=f_folder;
			this.checked=false;
			this.isParent=false;
	}
	
	public void setFilename(String f_name)
	{
		this.filename=f_name;
		MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = MimeTypeMap.getFileExtensionFromUrl(f_name);
        // ftype stays empty when the name has no extension, and becomes null when the extension
        // has no known MIME type.
        if (!ext.isEmpty())
            this.ftype = mime.getMimeTypeFromExtension(ext);
	}
	
	public void setLink(String link_t)
	{
		this.link=link_t;
	}
}
