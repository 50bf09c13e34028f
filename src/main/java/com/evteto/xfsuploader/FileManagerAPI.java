/*
 * Talks to a file-hosting server through HTTP form posts that return XML. auth logs in and stores
 * the session id, the upload server and the API address. The request methods then reuse those
 * fields, one shared DefaultHttpClient and its cookie store. Calls for stats, listings, folder
 * links, and creating, renaming or deleting files and folders go to api_url with an xfss session
 * cookie, while compileFile posts to the upload server. Replies are parsed by getDomElement and
 * results are returned or left in public fields such as ballance, space, stat and last_error.
 */
package com.evteto.xfsuploader;

import android.util.Log;

import download.cryply.xfsuploader.DayStat;
import download.cryply.xfsuploader.MyFile;
import download.cryply.xfsuploader.QueueItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance holds one login session, and its request methods read SessionID, server_domain and
 * the URLs set by the constructor and auth.
 */
public class FileManagerAPI {
    public String TAG="XFS";
	/**
	 * Session token from the last successful auth, sent as the xfss cookie and, in compileFile,
	 * also as a session_id form field; it stays null until a reply carries a SessionID element.
	 */
	public String SessionID;	
	/**
	 * server_url is the login endpoint given to the constructor, server_domain is its host and
	 * serves as the cookie domain, and api_url and upload_url are filled by auth.
	 */
	public String server_url="", upload_url="", api_url="",server_domain="";
	public String agent = "XFS-Mobile";
	public HttpContext localContext;
	/**
	 * Text of the first Error element seen by getFiles; later successful calls do not clear it.
	 */
	public String last_error="";
	public CookieManager manager;
	public DefaultHttpClient httpclient;
    /**
     * Raw text from the last getStats reply, left unchanged when a reply lacks the element.
     */
    public String ballance="";
    public String space="";
    /**
     * Day rows from getStats, cleared and refilled on each call that gets a parsable reply.
     */
    public ArrayList<DayStat> stat;
    public CookieStore cookieStore ;
    
	public FileManagerAPI(String userUrl){
        httpclient = new DefaultHttpClient();
        // This is the client's own store, so cookies added to it later are sent by httpclient on
        // the following requests.
        this.cookieStore = httpclient.getCookieStore();

       server_url=userUrl;

       // A malformed URL is swallowed here, leaving server_domain empty, so the session cookies
       // are then built with an empty domain.
       try{
       URL u = new URL(server_url);
       server_domain=u.getHost();
       }
       catch(Exception e){};
       stat=new ArrayList<DayStat>();
       
	}
	
    /**
     * Logs in by posting op=api_get_limits with the credentials to server_url. It returns true
     * only when the XML reply has no Error with text, a non-empty SessionID and no empty
     * ServerURL. Any exception, including one from a reply getDomElement could not parse, ends in
     * false. On success SessionID, upload_url and api_url are ready for the other calls.
     */
    public boolean auth(String login, String pass)
    {    
       Log.v(TAG,"auth"+login);
     	HttpPost httppost = new HttpPost(server_url);
     Log.v(TAG,server_url);
     	try { 
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("op", "api_get_limits"));
        Log.v(TAG,"auth:"+login);
        nameValuePairs.add(new BasicNameValuePair("login", login));
        nameValuePairs.add(new BasicNameValuePair("password", pass));
        // The form is encoded as UTF-8 so non-ASCII logins and passwords survive, whereas the
        // one-argument form used in some other methods takes the library default charset.
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
        httppost.setHeader("User-Agent", agent);
        
        HttpResponse response = httpclient.execute(httppost);
        byte[] bytes = EntityUtils.toByteArray(response.getEntity()); 
        String mstr = new String(bytes);
        Log.v(TAG,mstr);
        Document doc = getDomElement(bytes);
	      NodeList nl = doc.getElementsByTagName("Error");
	   	   
		    // An Error element with empty text is tolerated; any Error with text fails the login.
		    for (int i = 0; i < nl.getLength(); i++) {
		    String nn = nl.item(i).getNodeName();
		    if(nn.contains("Error")){ 
		       if(nl.item(i).getTextContent().isEmpty())continue;
		       else return false;}
		    }

	      nl = doc.getElementsByTagName("SessionID");
		  
		    // If several SessionID elements appear the last non-empty one wins, but an empty one
		    // anywhere makes auth fail at once.
		    for (int i = 0; i < nl.getLength(); i++) {
		        String nn = nl.item(i).getNodeName();
		        
		        if(nn.contains("SessionID")){ 
		           String s=nl.item(i).getTextContent();
		           if(s.isEmpty())return false;
		        SessionID=s.toString();
		        }
		    }
		    
		    
		    nl = doc.getElementsByTagName("ServerURL");
		  
		    // A missing ServerURL element leaves upload_url as it was, while an empty one fails
		    // the login.
		    for (int i = 0; i < nl.getLength(); i++) {
		        String nn = nl.item(i).getNodeName();
		        
		        if(nn.contains("ServerURL")){ 
		           String s=nl.item(i).getTextContent();
		           if(s.isEmpty())return false;
		          upload_url=s;
		        }
		    }
		    
		    // api_url is derived only once: a server_url S gives S followed by /cgi-bin/uapi.cgi,
		    // and later auth calls keep that first value.
		    if(api_url.isEmpty())api_url= server_url+"/cgi-bin/uapi.cgi";
		    // With no SessionID element in the reply, SessionID is still null here, and the
		    // exception this raises lands in the catch, so auth returns false.
		    if(SessionID.isEmpty())return false;
        
     	}catch(Exception e){Log.i(TAG,e.toString());return false;}
     	
 		return true;
    }
    
    public void getLimits()
    {
    	
    }
    /**
     * Posts op=api_get_stat to api_url with the session cookie, then copies ballance, space and
     * one DayStat per day element into the fields. Errors are swallowed without logging: an
     * exception before stat.clear() keeps the old rows, and one after it leaves only the days
     * parsed so far.
     */
    public void getStats()
    {
    	 Log.v(TAG,"api_url:"+api_url);
     	HttpPost httppost = new HttpPost(api_url);
     	ArrayList<MyFile> al=new  ArrayList<MyFile>();
     	try { 
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("op", "api_get_stat"));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	// auth never adds this cookie, so each request method adds the xfss cookie with the
    	// current SessionID to the shared store before it executes.
    	BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
      cookie.setDomain(server_domain);
      cookieStore.addCookie(cookie);

        httppost.setHeader("User-Agent", agent);
        
        HttpResponse response = httpclient.execute(httppost);
        byte[] bytes = EntityUtils.toByteArray(response.getEntity()); 
        String mstr = new String(bytes);
        Log.v(TAG,mstr);
        Document doc = getDomElement(bytes);
	      NodeList nl = doc.getElementsByTagName("ballance");
	      if(nl != null  && nl.getLength() > 0)
	      {
	    	  ballance = nl.item(0).getTextContent();
	    	  Log.v(TAG,"ballance:"+ballance);
	      }
	      stat.clear();
	      nl = doc.getElementsByTagName("space");
	      if(nl != null  && nl.getLength() > 0)
	    	  space=nl.item(0).getTextContent();
		    nl = doc.getElementsByTagName("day");
		    for (int i = 0; i < nl.getLength(); i++) {
		        String nn = nl.item(i).getNodeName();
		        
		        // Each day element needs a date attribute; without one nr is null and the catch
		        // stops the loop, keeping only the earlier days.
		        Node nr = nl.item(i).getAttributes().getNamedItem("date");
		        String date="";
		        date = nr.getTextContent(); 
		        String downloads="",profit_dl="",sales="",profit_sales="";
		        String profit_refs="",profit_total="";
		        // Child elements not matched below are ignored, and a missing one leaves its
		        // DayStat value as an empty string.
		        NodeList children = nl.item(i).getChildNodes();
		        for (int y = 0; y < children.getLength(); y++) {
		        	nn = children.item(y).getNodeName();
		            // profit_sales is tested before sales, since contains() matches both
		            if(!nn.isEmpty() && nn.contains("downloads"))
		            	downloads=children.item(y).getTextContent();
		            else if(!nn.isEmpty() && nn.contains("profit_dl"))
		            	profit_dl = children.item(y).getTextContent();
		            else if(!nn.isEmpty() && nn.contains("profit_sales"))
		            	profit_sales = children.item(y).getTextContent();
		            else if(!nn.isEmpty() && nn.contains("sales"))
		            	sales = children.item(y).getTextContent();
		            else if(!nn.isEmpty() && nn.contains("profit_refs"))
		            	profit_refs = children.item(y).getTextContent();
		            else if(!nn.isEmpty() && nn.contains("profit_total"))
		            	profit_total = children.item(y).getTextContent();
		        } 
		        DayStat ds=new DayStat(date,downloads,profit_dl,sales,profit_sales,profit_refs,profit_total);
		        stat.add(ds);
		    }	  
		     		    
		    
      
     	}catch(Exception e){}
    	
    }
    

    /**
     * Lists one folder, putting folders first in the returned list and files after them. Folder
     * entries are built with true as the third MyFile argument and File entries with false. Any
     * Error element, even an empty one, sets last_error and returns null. Other failures, such as
     * network, parse or a non-numeric id or size, are logged and return the entries gathered so
     * far.
     */
    public ArrayList<MyFile> getFiles(int folder_id)
    {
    	Log.v(TAG,"api_url:"+api_url);
    	HttpPost httppost = new HttpPost(api_url);
    	ArrayList<MyFile> al=new  ArrayList<MyFile>();
    	
    	try { 
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("op", "api_get_files"));
     
        nameValuePairs.add(new BasicNameValuePair("folder_id", Integer.toString(folder_id)));
        
        
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        
    	BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
      cookie.setDomain(server_domain);
      cookieStore.addCookie(cookie);
      Log.v("XFS", "folder_id"+Integer.toString(folder_id));
         httppost.setHeader("User-Agent", agent);
        
        HttpResponse response = httpclient.execute(httppost);        
        byte[] bytes = EntityUtils.toByteArray(response.getEntity()); 
        String mstr = new String(bytes);
        Document doc = getDomElement(bytes);
        NodeList nl = doc.getElementsByTagName("Error");
        if(nl != null  && nl.getLength() > 0)
        {
      	last_error = nl.item(0).getTextContent();
      	return null;
        }
        
        NodeList mListFolders = doc.getElementsByTagName("Folder");
        
	    for (int i = 0; i < mListFolders.getLength(); i++) {
	        NodeList children = mListFolders.item(i).getChildNodes();
	        MyFile f=new MyFile("",0,true,0);
	        for (int y = 0; y < children.getLength(); y++) {
	        	String  nn = children.item(y).getNodeName();
	            // A FolderId that is not an integer throws NumberFormatException, which ends the
	            // whole listing through the catch.
	            if(!nn.isEmpty() && nn.contains("FolderName"))
	            	f.setFilename(children.item(y).getTextContent()); 
	            else if(!nn.isEmpty() && nn.contains("FolderId")) 
	            	f.id=Integer.parseInt(children.item(y).getTextContent());
	            
	            else if(!nn.isEmpty() && nn.contains("Link")){
	            	f.setLink(children.item(y).getTextContent());
	            	Log.v(TAG,f.link);
	            	
	            }
	        }
	       
		    al.add(f);
	    }
	 
        
	     NodeList mListFiles = doc.getElementsByTagName("File");
	     String s=Integer.toString(mListFiles.getLength());
	     Log.v(TAG, "Files0:"+s);
		    for (int i = 0; i < mListFiles.getLength(); i++) {
		        NodeList children = mListFiles.item(i).getChildNodes();
		        MyFile f=new MyFile("",0,false,0);
		        for (int y = 0; y < children.getLength(); y++) {
		        	String  nn = children.item(y).getNodeName();
		            // FileSize is parsed as a long, so sizes beyond 2^31 bytes fit, while ids stay
		            // int.
		            if(!nn.isEmpty() && nn.contains("FileName"))
		            	f.setFilename(children.item(y).getTextContent()); 
		            else if(!nn.isEmpty() && nn.contains("FileSize")) 
		            	f.filesize=Long.parseLong(children.item(y).getTextContent());
		            else if(!nn.isEmpty() && nn.contains("FileId")) 
		            	f.id=Integer.parseInt(children.item(y).getTextContent());
		            else if(!nn.isEmpty() && nn.contains("FileCreated")) 
		            	f.created=children.item(y).getTextContent();
		            else if(!nn.isEmpty() && nn.contains("Link")){
		            	f.setLink(children.item(y).getTextContent());
		            	Log.v(TAG,f.link);
		            	
		            }
		        }
		       
    		    al.add(f);
		    }
    		     		    
		       
    	}catch(Exception e){Log.i(TAG,e.toString());}
    	Log.i(TAG, "Files:"+Integer.toString(al.size()));
    	return al;
    }
    /**
     * Posts op=api_folder_links with fld_id and bb and returns the reply body unparsed; any
     * exception returns an empty string, the same value as an empty reply.
     */
    public String getFolderLinks(int folder_id,int bb)
    {
     	HttpPost httppost = new HttpPost(api_url);
     	String a="";
    	
     	try { 
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("op", "api_folder_links"));
        nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
        nameValuePairs.add(new BasicNameValuePair("bb", Integer.toString(bb)));
        
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        
    	BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
      cookie.setDomain(server_domain);
      cookieStore.addCookie(cookie);
      Log.v("XFS", "folder_id"+Integer.toString(folder_id));
         httppost.setHeader("User-Agent", agent);
        
        HttpResponse response = httpclient.execute(httppost);        
         a = EntityUtils.toString(response.getEntity()); 
        
        
     	}catch(Exception e){Log.i(TAG,e.toString());}
    	
    	return a;
    }
    /**
     * Creates folder fld_name under parent_id; the reply is discarded, so success is not reported
     * and failures reach only the log.
     */
    public void createFolder(String fld_name,int parent_id)
    {
     	HttpPost httppost = new HttpPost(api_url);
     	ArrayList<MyFile> al=new  ArrayList<MyFile>();
    	
     	try { 
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("op", "api_folder_create"));
       
        nameValuePairs.add(new BasicNameValuePair("fld_parent_id", Integer.toString(parent_id)));
        nameValuePairs.add(new BasicNameValuePair("fld_name", fld_name ));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        
    	BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
      cookie.setDomain(server_domain);
      cookieStore.addCookie(cookie);
      Log.v("XFS", "folder_id"+Integer.toString(parent_id));
         httppost.setHeader("User-Agent", agent);
        
        HttpResponse response = httpclient.execute(httppost);        
        // Consuming the entity releases the connection, which the shared DefaultHttpClient needs
        // before it can send its next request.
        response.getEntity().consumeContent();
        
     	}catch(Exception e){Log.i(TAG,e.toString());}
    	
    }
    /**
     * Renames folder folder_id to filename via op=api_folder_rename, returning nothing and only
     * logging exceptions.
     */
    public void renameFolder(String filename,int folder_id)
    {
     	HttpPost httppost = new HttpPost(api_url);
    	
     	try { 
     		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        	
            nameValuePairs.add(new BasicNameValuePair("op", "api_folder_rename"));
            nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
            nameValuePairs.add(new BasicNameValuePair("fld_name", filename));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            
        BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
            cookie.setDomain(server_domain);
            cookieStore.addCookie(cookie);
            Log.v("XFS", "folder_id"+Integer.toString(folder_id));
               httppost.setHeader("User-Agent", agent);
              
              HttpResponse response = httpclient.execute(httppost);        
              response.getEntity().consumeContent();
         	}catch(Exception e){Log.i(TAG,e.toString());}    	
    	
    }
    /**
     * Same request shape as renameFolder, but with op=api_file_rename and the file_id and
     * file_name fields.
     */
    public void renameFile(String filename,int file_id)
    {
     	HttpPost httppost = new HttpPost(api_url);
    	
     	try { 
     		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        	
            nameValuePairs.add(new BasicNameValuePair("op", "api_file_rename"));
            nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
            nameValuePairs.add(new BasicNameValuePair("file_name", filename));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            
        BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
            cookie.setDomain(server_domain);
            cookieStore.addCookie(cookie);
           
               httppost.setHeader("User-Agent", agent);
              
              HttpResponse response = httpclient.execute(httppost);        
              response.getEntity().consumeContent();
         	}catch(Exception e){Log.i(TAG,e.toString());}    	
    	
    }
    /**
     * Deletes one file by id; the server's answer is read and dropped, so the caller learns
     * nothing of the outcome.
     */
    public void deleteFile(int file_id)
    {
     	HttpPost httppost = new HttpPost(api_url);
    	
     	try { 
     		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        	
            nameValuePairs.add(new BasicNameValuePair("op", "api_del_file"));
            nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            
            BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
            cookie.setDomain(server_domain);
            cookieStore.addCookie(cookie);
               httppost.setHeader("User-Agent", agent);
              
           HttpResponse response = httpclient.execute(httppost);        
           response.getEntity().consumeContent();
         	}catch(Exception e){Log.i(TAG,e.toString());}    	
    	
    }
    /**
     * Deletes folder folder_id; its form uses the library default charset, which here only carries
     * ASCII digits and the op name.
     */
    public void deleteFolder(int folder_id)
    {
     	HttpPost httppost = new HttpPost(api_url);
    
     	try { 
     		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        	
            nameValuePairs.add(new BasicNameValuePair("op", "api_folder_delete"));
            nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
        BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
            cookie.setDomain(server_domain);
            cookieStore.addCookie(cookie);
  
               httppost.setHeader("User-Agent", agent);
              
              HttpResponse response = httpclient.execute(httppost);        
              response.getEntity().consumeContent();
         	}catch(Exception e){Log.i(TAG,e.toString());}    	
    	
    }
    /**
     * Posts op=compile to the upload server at upload_url plus /api.cgi, naming the upload
     * mItem.sid, the file name and the target folder. It returns true only for HTTP 200 and does
     * not inspect the body. Any exception gives false.
     */
    public boolean compileFile(QueueItem mItem,String fname)
    {
     	HttpPost httppost = new HttpPost(upload_url+"/api.cgi");
     	
     	
         	try { 
         		Log.v(TAG,"folder_id:"+Integer.valueOf(mItem.folder_id).toString());
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            
                nameValuePairs.add(new BasicNameValuePair("op", "compile"));
                nameValuePairs.add(new BasicNameValuePair("sid", mItem.sid));
                nameValuePairs.add(new BasicNameValuePair("session_id", SessionID));
                nameValuePairs.add(new BasicNameValuePair("fname", fname));
                nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.valueOf(mItem.folder_id).toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                
                BasicClientCookie cookie = new BasicClientCookie("xfss", SessionID);
                cookie.setDomain(server_domain);
                cookieStore.addCookie(cookie);
                
                   httppost.setHeader("User-Agent", agent);
                  
                  HttpResponse response = httpclient.execute(httppost);        
                 // The body is read fully even though it is unused, so the connection is freed
                 // before the method returns.
                 EntityUtils.toString(response.getEntity());
                 return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
             	}catch(Exception e){Log.i(TAG,e.toString());}    	
          
    	return false;
    }
    /**
     * Parses a raw reply into a DOM Document, or returns null after logging a parser setup, XML or
     * I/O error. Callers then fail on the null document inside their own try blocks, which turn it
     * into their failure result.
     */
    public Document getDomElement(byte[] bytes) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities in server responses are not resolved
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        try {
 
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            ByteArrayInputStream inputStream= new ByteArrayInputStream(bytes);
           
            // Parsing the raw bytes lets the parser take the encoding from the XML declaration,
            // unlike the logged strings, which are decoded with the platform default.
            doc = db.parse(inputStream);
 
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        return doc;
    }
}
