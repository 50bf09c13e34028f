/*
 * Wraps a remote file server's form-based HTTP API: each method posts an op parameter plus its
 * arguments and reads an XML or raw reply. auth must run first, because it stores SessionID and
 * upload_url and fills in api_url. Later calls post to api_url (compileFile posts to upload_url)
 * and send the session id as the xfss cookie, all through one shared DefaultHttpClient and its
 * cookie store. Replies go through getDomElement and are read by tag name into fields (ballance,
 * space, stat, last_error) or into MyFile lists. Every method catches its own exceptions and
 * reports failure as false, null, an empty string or an unchanged field.
 */
package com.renvira.xfsuploader;

import android.util.Log;

import download.cryply.xfsuploader.DayStat;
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
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FileManagerAPI {
	/**
	 * Log tag used by most calls here; a few calls log under a literal tag instead.
	 */
	public  String 				TAG        = "XFS";

	/**
	 * Base address given to the constructor; auth posts to it and derives api_url from it.
	 */
	public  String 				server_url  = "";
	/**
	 * Stays empty until auth fills it in, unless a caller sets it first; most calls post here.
	 */
	public  String 				api_url  = "";
	/**
	 * Taken from the ServerURL element of the auth reply; compileFile appends /api.cgi to it.
	 */
	public  String 				upload_url = "";
	/**
	 * Null until auth stores a non-empty SessionID element.
	 */
	public  String 				SessionID;
	public  CookieManager manager;
	public  DefaultHttpClient httpclient;
	public  HttpContext localContext;
	/**
	 * The client's own store, so a cookie added here goes out on the client's later requests
	 * together with any cookies the server set.
	 */
	public  CookieStore cookieStore;
	/**
	 * Host part of server_url, used as the domain of the xfss cookie.
	 */
	public  String				server_domain = "";
	/**
	 * Sent as the User-Agent header on every request.
	 */
	public  String 				agent      = "XFS-Mobile";
	/**
	 * Set only by getFiles, from the first Error element of its reply.
	 */
	public  String 				last_error = "";
	public  String 				ballance   = "";
	public  String 				space      = "";
	/**
	 * Rebuilt by getStats, holding one entry per day element of the reply.
	 */
	public  ArrayList<DayStat> 	stat;
	
	public FileManagerAPI(String server_url){
		this.server_url=server_url;
		this.httpclient = new DefaultHttpClient();
		this.cookieStore = httpclient.getCookieStore();
		// A server_url that does not parse as a URL is ignored here, which leaves server_domain
		// empty.
		try{
		URL url = new URL (this.server_url);
		this.server_domain=url.getHost();}catch(Exception e){		}
		
		this.stat = new ArrayList<DayStat>();
	}
	
	/**
	 * Posts op=api_get_limits with the credentials to server_url and returns true only if the
	 * reply has no Error element with text and has a non-empty SessionID; a network or parse
	 * failure returns false.
	 */
	public boolean auth(String login,String password){
		Log.v(TAG,"auth"+login);
		String result = "";
		HttpPost httppost = new HttpPost(this.server_url);
		Log.v(TAG,this.server_url);
		try {
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("op", "api_get_limits"));
			        Log.v(TAG,"auth:"+login);
			        nameValuePairs.add(new BasicNameValuePair("login", login));
			        nameValuePairs.add(new BasicNameValuePair("password", password));
			        // UTF-8 so that non-ASCII logins and passwords are encoded as such.
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			        httppost.setHeader("User-Agent",this.agent);

			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
			        // The body is read once as bytes so the same buffer can be both logged and
			        // parsed.
			        byte[] response_bytes=EntityUtils.toByteArray(response.getEntity());
			        result=new String(response_bytes);
			        Log.v(TAG,result);
			        // getDomElement yields null on unparsable XML; the next lookup then throws,
			        // and the catch returns false.
			        Document doc = getDomElement(response_bytes);
			        
			        NodeList errors = doc.getElementsByTagName("Error");
			        for (int i=0;i<errors.getLength();i++){
			        if (errors.item(i).getNodeName().contains("Error")){
			        	// An Error element with empty text is ignored; only one with text fails
			        	// the login.
			        	if (!errors.item(i).getTextContent().isEmpty())
			        	return false;}
			        }
			        
			        NodeList sids = doc.getElementsByTagName("SessionID");
			        for (int i=0;i<sids.getLength();i++){
			        if (sids.item(i).getNodeName().contains("SessionID")){
			        	String sid=sids.item(i).getTextContent();
			        	// Each SessionID element overwrites the previous one, and an empty one
			        	// fails the login at once.
			        	if (!sid.isEmpty())
			        	this.SessionID=sid.toString();else return false;
			        }
			        }
			        
			        // A non-empty ServerURL becomes upload_url; an empty one fails the login, and
			        // an absent one leaves upload_url unchanged.
			        NodeList server_urls = doc.getElementsByTagName("ServerURL");
			        for (int i=0;i<server_urls.getLength();i++){
			        if (server_urls.item(i).getNodeName().contains("ServerURL")){
			        	String server_url=server_urls.item(i).getTextContent();
			        	if (!server_url.isEmpty())
			        	this.upload_url=server_url;
			        	else return false;
			        }
			        }
			        
			        
			        // For a server_url S this gives S/cgi-bin/uapi.cgi; an api_url that is already
			        // set is kept.
			        if (this.api_url.isEmpty()){
			        this.api_url=this.server_url+"/cgi-bin/uapi.cgi";
			        }
			        
			        // If no SessionID element arrived and none was stored before, SessionID is
			        // null, this call throws, and the catch returns false.
			        if (this.SessionID.isEmpty())
			        return false;

			    } catch (Exception e) {
			    	Log.i(TAG,e.toString());
			        return false;
			    }
		 return true;
	}
	

	public void getLimits(){
	}
	
	/**
	 * Posts op=api_get_stat and fills ballance, space and stat from the reply; every exception is
	 * swallowed without a log entry.
	 */
	public void getStats(){
		Log.v(TAG,"api_url:"+this.api_url);
		HttpPost httppost = new HttpPost(this.api_url);
		List<Object> cons = new ArrayList<Object>();
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("op", "api_get_stat"));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        // The session id rides as the xfss cookie scoped to server_domain; each call adds
		        // it again before executing.
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        byte[] response_bytes=EntityUtils.toByteArray(response.getEntity());
		        String result=new String(response_bytes);
		        Log.v(TAG,result);
		        
		        Document doc = getDomElement(response_bytes);
		        
		        NodeList items = doc.getElementsByTagName("ballance");
		        if (items!=null && items.getLength()>0){
		        	// Only the first ballance element is read, as raw text.
		        	this.ballance=items.item(0).getTextContent();
		        	Log.v(TAG,"ballance:"+this.ballance);
		        }	    
		        
		        // Cleared only after the reply has been fetched and parsed, so a failed request
		        // keeps the previous list, while a failure inside the day loop leaves a partial
		        // list.
		        this.stat.clear();
		        items = doc.getElementsByTagName("space");
		        if (items!=null && items.getLength()>0)
		        	this.space=items.item(0).getTextContent();
		        
				items = doc.getElementsByTagName("day");
					
				for (int i=0;i<items.getLength();i++){
							String name=items.item(i).getNodeName();
							// A day element without a date attribute makes this throw, which ends
							// parsing with the days added so far.
							String date=items.item(i).getAttributes().getNamedItem("date").getTextContent();
							String downloads="";
							String profit_dl="";
							String profit_sales="";
							String sales="";
							String profit_refs="";
							String profit_total="";
							
							NodeList children = items.item(i).getChildNodes();
							// Whitespace between elements appears as text nodes named #text, and
							// these match none of the branches below.
							for (int ii=0;ii<children.getLength();ii++){
								name=children.item(ii).getNodeName();
								if (!name.isEmpty()){
									// Order matters, since contains is a substring test:
									// profit_sales is tested before sales, so a profit_sales child
									// lands in profit_sales and only a sales child reaches the
									// sales branch.
									if (name.contains("downloads"))
										downloads=children.item(ii).getTextContent();
									else if (name.contains("profit_dl"))
										profit_dl=children.item(ii).getTextContent();
									else if (name.contains("profit_sales"))
										profit_sales=children.item(ii).getTextContent();
									else if (name.contains("sales"))
										sales=children.item(ii).getTextContent();
									else if (name.contains("profit_refs"))
										profit_refs=children.item(ii).getTextContent();
									else if (name.contains("profit_total"))
										profit_total=children.item(ii).getTextContent();
								}
							}
							// Values are passed in the order date, downloads, profit_dl, sales,
							// profit_sales, profit_refs, profit_total.
							DayStat day=new DayStat(date, downloads, profit_dl, sales, profit_sales, profit_refs, profit_total);
							
							this.stat.add(day);
			        }
		        
		    } catch (Exception e) {
		    }
	}
	
	/**
	 * Lists folder_id's contents with folders first and files after; returns null with last_error
	 * set when the reply has an Error element, and on any other exception returns the items
	 * collected so far.
	 */
	public ArrayList<MyFile> getFiles(int folder_id){
		Log.v(TAG,"api_url:"+this.api_url);
		HttpPost httppost = new HttpPost(this.api_url);
		ArrayList<MyFile> cons = new ArrayList<MyFile>();
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		       nameValuePairs.add(new BasicNameValuePair("op", "api_get_files"));
		       nameValuePairs.add(new BasicNameValuePair("folder_id", Integer.toString(folder_id)));
		       
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        Log.v("XFS","folder_id"+Integer.toString(folder_id));
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        byte[] response_bytes=EntityUtils.toByteArray(response.getEntity());
		        String result=new String(response_bytes);
		        Document doc = getDomElement(response_bytes);
		        NodeList errors = doc.getElementsByTagName("Error");
		        // Any Error element counts, even one with empty text, unlike in auth.
		        if (errors!=null && errors.getLength()>0){
		        	this.last_error = errors.item(0).getTextContent();
		        	return null;
		        }
		        // getElementsByTagName searches the whole document, so Folder elements at any
		        // depth are all included.
		        NodeList folders = doc.getElementsByTagName("Folder");
				for (int i=0;i<folders.getLength();i++){
						String name=folders.item(i).getNodeName();
						NodeList children = folders.item(i).getChildNodes();
						// Starts as a folder with an empty name and id 0; the children then
						// overwrite what they carry.
						MyFile sub_folder = new MyFile("", 0, true, 0);
							// A non-numeric FolderId or FileSize throws NumberFormatException,
							// which ends parsing through the outer catch.
							for (int ii=0;ii<children.getLength();ii++){
								name=children.item(ii).getNodeName();
								if (!name.isEmpty() && name.contains("FolderName"))
									sub_folder.setFilename(children.item(ii).getTextContent());
								else if (!name.isEmpty() && name.contains("FolderId"))
									sub_folder.id=Integer.parseInt(children.item(ii).getTextContent());
								else if (!name.isEmpty() && name.contains("Link")){
									sub_folder.setLink(children.item(ii).getTextContent());
									Log.v(TAG,sub_folder.link);
								}
								}
							cons.add(sub_folder);								
				}
				
				// Files are added after all folders, so callers see folders first.
				NodeList files = doc.getElementsByTagName("File");
				Log.v(TAG,"Files0:"+Integer.toString(files.getLength()));
				for (int i=0;i<files.getLength();i++){
						String name=files.item(i).getNodeName();
						NodeList children = files.item(i).getChildNodes();
						MyFile file = new MyFile("", 0, false, 0);
							for (int ii=0;ii<children.getLength();ii++){
								name=children.item(ii).getNodeName();
								// setFilename also derives the MIME type into ftype.
								if (!name.isEmpty() && name.contains("FileName"))
									file.setFilename(children.item(ii).getTextContent());
								else if (!name.isEmpty() && name.contains("FileSize"))
									file.filesize=Long.parseLong(children.item(ii).getTextContent());
								else if (!name.isEmpty() && name.contains("FileId"))
									file.id=Integer.parseInt(children.item(ii).getTextContent());
								else if (!name.isEmpty() && name.contains("FileCreated"))
									file.created=children.item(ii).getTextContent();
								else if (!name.isEmpty() && name.contains("Link")){
									file.setLink(children.item(ii).getTextContent());
									Log.v(TAG,file.link);
								}
								}
							cons.add(file);								
									
				}
		        
		    } catch (Exception e) {
		    	Log.i(TAG,e.toString());
		    }
		
		Log.i(TAG,"Files:"+Integer.toString(cons.size()));
		return cons;
	}
	
	/**
	 * Posts op=api_folder_links for fld_id and returns the raw reply body; bb is sent unchanged as
	 * a number, and a failure returns an empty string.
	 */
	public  String getFolderLinks(int folder_id,int bb){
		String result="";
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		       nameValuePairs.add(new BasicNameValuePair("op", "api_folder_links"));
		       nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
		       nameValuePairs.add(new BasicNameValuePair("bb", Integer.toString(bb)));
		       
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        Log.v("XFS","folder_id"+Integer.toString(folder_id));
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        // Reading the whole body as a string also releases the client's connection.
		        result=EntityUtils.toString(response.getEntity());
		        
		        }catch (Exception e) {
			    	Log.i(TAG,e.toString());
			    }
		
				return result;
	}
	
	/**
	 * Returns nothing and does not read the reply, so callers see the outcome only by listing the
	 * folder again with getFiles.
	 */
	public  void createFolder(final String folder_name, int parent_id){
		HttpPost httppost = new HttpPost(this.api_url);
		ArrayList<MyFile> cons = new ArrayList<MyFile>();
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		       nameValuePairs.add(new BasicNameValuePair("op", "api_folder_create"));
		       nameValuePairs.add(new BasicNameValuePair("fld_parent_id", Integer.toString(parent_id)));
		       nameValuePairs.add(new BasicNameValuePair("fld_name", folder_name));
		       
		        // UTF-8 so that non-ASCII folder names are encoded as such.
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        Log.v("XFS","folder_id"+Integer.toString(parent_id));
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        // The body must be consumed to free the DefaultHttpClient's single connection;
		        // otherwise the next execute on this client fails.
		        response.getEntity().consumeContent();
		        
		    } catch (Exception e) {
		    	Log.i(TAG,e.toString());
		    }
	}
	
	/**
	 * Same request pattern as createFolder, with fld_id naming the folder to rename; the outcome
	 * is not checked.
	 */
	public  void renameFolder(final String folder_name, int folder_id){
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		       nameValuePairs.add(new BasicNameValuePair("op", "api_folder_rename"));
		       nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
		       nameValuePairs.add(new BasicNameValuePair("fld_name", folder_name));
		       
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        Log.v("XFS","folder_id"+Integer.toString(folder_id));
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        response.getEntity().consumeContent();
		        
		    } catch (Exception e) {
		    	Log.i(TAG,e.toString());
		    }
	}
	
	/**
	 * Sends op=api_file_rename with file_id and the new name; the reply is discarded.
	 */
	public  void renameFile(final String filename, int file_id){
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		       nameValuePairs.add(new BasicNameValuePair("op", "api_file_rename"));
		       nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
		       nameValuePairs.add(new BasicNameValuePair("file_name", filename));
		       
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        response.getEntity().consumeContent();
		        
		    } catch (Exception e) {
		    	Log.i(TAG,e.toString());
		    }
	}
	
	/**
	 * Sends op=api_del_file for file_id; the reply is discarded and failures are only logged.
	 */
	public  void deleteFile(int file_id){
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		       nameValuePairs.add(new BasicNameValuePair("op", "api_del_file"));
		       nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
		       
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        response.getEntity().consumeContent();
		        
		    } catch (Exception e) {
		    	Log.i(TAG,e.toString());
		    }
	}
	
	/**
	 * Sends op=api_folder_delete for fld_id; the reply is discarded and failures are only logged.
	 */
	public  void deleteFolder(int folder_id){
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		       nameValuePairs.add(new BasicNameValuePair("op", "api_folder_delete"));
		       nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
		       
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        
		        httppost.setHeader("User-Agent",this.agent);
		        HttpResponse response = httpclient.execute(httppost);
		        response.getEntity().consumeContent();
		        
		    } catch (Exception e) {
		    	Log.i(TAG,e.toString());
		    }
	}
	
	/**
	 * Posts op=compile to upload_url with the queue item's sid and folder_id, the session id and
	 * the file name; returns true only on HTTP 200, whatever the body says, so auth must have set
	 * upload_url and SessionID.
	 */
	public  boolean compileFile(QueueItem itm,String filename){
		HttpPost httppost = new HttpPost(this.upload_url+"/api.cgi");
		
		try {
			  Log.v(TAG,"folder_id:"+Integer.valueOf(itm.folder_id).toString());
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("op", "compile"));
		        nameValuePairs.add(new BasicNameValuePair("sid", itm.sid));
		        nameValuePairs.add(new BasicNameValuePair("session_id", this.SessionID));
		        nameValuePairs.add(new BasicNameValuePair("fname", filename));
		        nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.valueOf(itm.folder_id).toString()));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		        
		        BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
		        cookie.setDomain(this.server_domain);
		        this.cookieStore.addCookie(cookie);
		        
		        httppost.setHeader("User-Agent",this.agent);
		        
		        HttpResponse response = httpclient.execute(httppost);
		        
		        // The body is read only to release the connection; its content is not inspected.
		        String result=EntityUtils.toString(response.getEntity());
		        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		        
		    } catch (Exception e) {
		    	Log.i(TAG,e.toString());
		    }
		return false;
	}
	
	/**
	 * Parses raw reply bytes into a DOM and returns null on any configuration, parse or read
	 * failure. The default factory is not namespace-aware, so the callers' tag lookups match
	 * literal element names.
	 */
	public Document getDomElement(byte[] xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Entity references stay as reference nodes rather than being replaced by their text.
        dbf.setExpandEntityReferences(false);
         
        try {
             
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // Parsing from bytes lets the parser take the encoding from the XML declaration.
            doc = db.parse(new ByteArrayInputStream(xml));
 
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
