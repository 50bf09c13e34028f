/*
 * Holds one server entry, a folder or a file, with the checked flag set from its list row.
 */
package com.mirimex.xfsuploader;

import android.webkit.MimeTypeMap;

public class MyFile{
    public String filename;
    public String ftype = "";
    public String link = "";
    public long filesize;
    public int id;
    public String created = "";
    public boolean isParent;
    public boolean isFolder;
    public boolean checked;
    
    public MyFile(String filename, long filesize, boolean isfolder, int id){
        this.filename = filename;
        this.filesize = filesize;
        this.id = id;
        this.isFolder = isfolder;
        this.checked = false;
        this.isParent = false;
    }
    
    /**
     * Sets the name and derives ftype from its extension, so "a.pdf" gives "application/pdf". A
     * name without an extension keeps the old ftype, and an unknown extension sets it to null.
     */
    public void setFilename(String f){
        this.filename = f;
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String file_Extension = MimeTypeMap.getFileExtensionFromUrl(f);
        if(!file_Extension.isEmpty()){
            this.ftype = mimeTypeMap.getMimeTypeFromExtension(file_Extension); 
        }
    }
    
    public void setLink(String l){
        this.link = l;
    }
}
