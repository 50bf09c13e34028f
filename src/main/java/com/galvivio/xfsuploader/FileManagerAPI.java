/*
 * Wraps a file-hosting server's form-POST API around one shared Apache HttpClient. auth posts the
 * login to server_url, parses the XML reply with getDomElement, and stores SessionID, upload_url
 * and api_url. api_url is only filled in there, so auth must run before the other calls. getStats,
 * getFiles, getFolderLinks and the folder and file create, rename and delete calls each post an
 * "op" field to api_url, after adding a cookie named "xfss" that holds SessionID for server_domain
 * to the client's cookieStore. compileFile posts to upload_url plus "/api.cgi" instead. Results
 * come back as return values or through the public fields ballance, space, stat and last_error.
 */
package com.galvivio.xfsuploader;

import android.util.Log;

import download.cryply.xfsuploader.DayStat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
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
	  public String TAG = "XFS";
	  public CookieManager manager;
	  public String server_url = "";
	  public String upload_url = "";
	  public String api_url = "";
	  /**
	   * Host part of the constructor URL, used as the domain of every "xfss" cookie; it stays ""
	   * if that URL cannot be parsed.
	   */
	  public String server_domain = "";
	  public String agent = "XFS-Mobile";
	  /**
	   * Set only by auth, from the text of a SessionID element; it is null until then.
	   */
	  public String SessionID;
	  /**
	   * Filled by getFiles with the text of the first Error element, in the case where getFiles
	   * returns null.
	   */
	  public String last_error = "";
 	  public String ballance = "";
 	  public String space = "";
 	  /**
 	   * One DayStat per day element of the latest getStats reply; getStats clears and refills it.
 	   */
 	  public ArrayList<DayStat> stat;
	  public DefaultHttpClient httpclient = new DefaultHttpClient();
	  /**
	   * This is the client's own store, so any cookie added to it is sent with every later request
	   * that httpclient executes.
	   */
	  public CookieStore cookieStore = httpclient.getCookieStore();
	  public HttpContext localContext;
	  
	  /**
	   * A malformed URL is silently ignored here, which leaves server_domain as "".
	   */
	  public FileManagerAPI(String url) {
		this.server_url = url;
        
        try {
            URL server = new URL(this.server_url);
            this.server_domain = server.getHost();
        }
        catch(Exception ex) {
        }
        this.stat = new ArrayList<DayStat>();
                
            	
	  }

	  /**
	   * Logs in by posting op=api_get_limits with the credentials. It returns true only if no
	   * non-empty Error element comes back and a non-empty SessionID is set. It also fails on an
	   * empty ServerURL element, on any exception (network failure, or a null document from
	   * getDomElement), and on a first call whose reply has no SessionID element, because
	   * SessionID is still null when isEmpty is called on it.
	   */
	  public  boolean auth(String login, String password) {
			HttpResponse response;
			Log.v(TAG,"auth"+login);
			HttpPost httpPost = new HttpPost(server_url);
			String content = "";
			Log.v(TAG,this.server_url);
	
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_get_limits"));
			    Log.v(TAG,"auth:"+login);
			    nameValuePairs.add(new BasicNameValuePair("login", login));
			    nameValuePairs.add(new BasicNameValuePair("password", password));
			    // UTF-8 encoding lets non-ASCII logins and passwords reach the server intact.
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			    httpPost.setHeader("User-Agent",agent);
			    response = httpclient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    byte[] resp = EntityUtils.toByteArray(entity);
			    content = new String(resp);
			    Log.v(TAG,content);
			    
			    Document doc = this.getDomElement(resp);
				NodeList error_list = doc.getElementsByTagName("Error");
				
				// getElementsByTagName matches only "Error", so the name test always passes and
				// the outcome depends on the text alone; an empty Error element does not fail the
				// login.
				for (int i = 0; i < error_list.getLength(); i++) {
					String vname = error_list.item(i).getNodeName();
					if (vname.contains("Error") && !error_list.item(i).getTextContent().isEmpty()) {
						return false;
					}
				}
				NodeList sessionid_list = doc.getElementsByTagName("SessionID");
				// If several SessionID elements are present, the last one wins, but an empty one
				// ends the login with false.
				for (int i = 0; i < sessionid_list.getLength(); i++) {
					String vname = sessionid_list.item(i).getNodeName();
					if (vname.contains("SessionID")) { 
					     String sessionid = sessionid_list.item(i).getTextContent();
					     if (sessionid.isEmpty()) {
					    	 return false;
					     }
					     else { 
					    	 this.SessionID = sessionid.toString();
					     }
					}
				}
				NodeList serverurl_list = doc.getElementsByTagName("ServerURL");
				for (int i = 0; i < serverurl_list.getLength(); i++) {
					String vname = serverurl_list.item(i).getNodeName();
					if (vname.contains("ServerURL")) { 
					     String serverurl = serverurl_list.item(i).getTextContent();
					     if (serverurl.isEmpty()) {
					    	 return false;
					     }
					     else {
					    	 // upload_url is what compileFile later posts to.
					    	 this.upload_url = serverurl;
					     }
					}
				}
				if (this.api_url.isEmpty()) { this.api_url = server_url + "/cgi-bin/uapi.cgi"; }
				if (this.SessionID.isEmpty()) { return false; }
				
			} 
			
			catch (Exception ex) { Log.i(TAG,ex.toString()); return false; }
			return true;
	  }
	  
	  public void getLimits() {
		  
	  }
	  
	  /**
	   * Posts op=api_get_stat and fills ballance, space and stat from the XML reply. Exceptions
	   * are swallowed without logging, so on failure the fields keep whatever state they had
	   * reached.
	   */
	  public void getStats() {
		  
			Log.v(TAG,"api_url:"+this.api_url);
			HttpPost httpPost = new HttpPost(this.api_url);
			ArrayList<MyFile> files = new ArrayList<MyFile>();
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_get_stat"));
			    // No charset is given here, unlike auth; the only value sent is the ASCII op name.
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        
			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    httpPost.setHeader("User-Agent",this.agent);
			    HttpResponse response = httpclient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    byte[] resp = EntityUtils.toByteArray(entity);
			    String content = new String(resp);
			    Log.v(TAG,content);
			    
			    Document doc = this.getDomElement(resp);
				// Only the first ballance element is read; if none is present, the earlier value
				// is kept.
				NodeList bal_list = doc.getElementsByTagName("ballance");	
				if (bal_list!=null && bal_list.getLength()>0){				      
				    
					this.ballance = bal_list.item(0).getTextContent();
					Log.v(TAG,"ballance:"+this.ballance);
				}				
				// The list is cleared only once the reply has parsed, so a request or parse
				// failure leaves the previous days in place.
				this.stat.clear();

				NodeList space_list = doc.getElementsByTagName("space");
				
				if (space_list!=null && space_list.getLength()>0){					
						this.space = space_list.item(0).getTextContent();
				} 
				
				
				NodeList date_list = doc.getElementsByTagName("day");
				
		        for (int i = 0; i < date_list.getLength(); i++) {
		        		String fnode = date_list.item(i).getNodeName();
		        		// A day element without a date attribute makes getNamedItem return null,
		        		// so this throws. The outer catch then stops the loop, and stat keeps the
		        		// days already added.
		        		String fdate = date_list.item(i).getAttributes().getNamedItem("date").getTextContent();
		        		String downloads = "";
		        		String profit_dl = "";
		        		String profit_total = "";
		        		String profit_sales = "";
		        		String sales = "";
		        		String profit_refs = "";
		        		
		        		
		                NodeList childNodes = date_list.item(i).getChildNodes();
		                for (int j = 0; j < childNodes.getLength(); j++) {
		                    String vname = childNodes.item(j).getNodeName();
		                    // The tests use contains, so their order matters: profit_sales is
		                    // tested before sales, because "profit_sales" also contains "sales".
		                    // Text nodes named "#text" match no branch. Any child that is missing
		                    // leaves its value as "".
		                    if (!vname.isEmpty() && vname.contains("downloads")) {
		        				downloads = childNodes.item(j).getTextContent();
		                    } else
		                    if (!vname.isEmpty() && vname.contains("profit_dl")) {
		                    	profit_dl = childNodes.item(j).getTextContent();
		                    } else
		                    if (!vname.isEmpty() && vname.contains("profit_sales")) {
		                    	profit_sales = childNodes.item(j).getTextContent();
		                    } else
		                    if (!vname.isEmpty() && vname.contains("sales")) {
		                    	sales = childNodes.item(j).getTextContent();
		                    } else
		                    if (!vname.isEmpty() && vname.contains("profit_refs")) {
		                    	profit_refs = childNodes.item(j).getTextContent();
		                    } else
		                    if (!vname.isEmpty() && vname.contains("profit_total")) {
		                    	profit_total = childNodes.item(j).getTextContent();
		                    }		                    
		                }
		                // The DayStat argument order (sales before profit_sales, profit_total
		                // last) differs from the order the locals are declared in.
		                DayStat stat = new DayStat(fdate,downloads,profit_dl,sales,profit_sales, profit_refs, profit_total);
		                this.stat.add(stat);

		        }				
				
			} catch (Exception ex) {  }
			
	  }	

	  /**
	   * Lists folder_id's contents with op=api_get_files, returning folder entries first and then
	   * file entries. It returns null if any Error element appears, even an empty one, unlike
	   * auth. On an exception it returns the entries collected so far.
	   */
	  public  ArrayList<MyFile> getFiles(int folder_id) {
		  
			Log.v(TAG,"api_url:"+this.api_url);
			HttpPost httpPost = new HttpPost(this.api_url);
			ArrayList<MyFile> files = new ArrayList<MyFile>();
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_get_files"));
			    nameValuePairs.add(new BasicNameValuePair("folder_id", Integer.toString(folder_id)));
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    Log.v("XFS","folder_id"+Integer.toString(folder_id));
			    httpPost.setHeader("User-Agent",this.agent);			    
			    HttpResponse response = httpclient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    byte[] resp = EntityUtils.toByteArray(entity);
			    String content = new String(resp);
			    
			    Document doc = this.getDomElement(resp);
				NodeList error_list = doc.getElementsByTagName("Error");	
				if (error_list!=null && error_list.getLength()>0){
					this.last_error = error_list.item(0).getTextContent();
					return null;					
				}				
				
				
				NodeList folder_list = doc.getElementsByTagName("Folder");
		        for (int i = 0; i < folder_list.getLength(); i++) {
		        		String fnode = folder_list.item(i).getNodeName();
		        		
		        		String filename = "";
		        		
		        		String filelink = "";
		                NodeList childNodes = folder_list.item(i).getChildNodes();
		                
		                // A folder entry starts with isFolder true, size 0 and id 0; each matching
		                // child element then overwrites a field.
		                MyFile file = new MyFile("",0,true,0);
		                
		                for (int j = 0; j < childNodes.getLength(); j++) {
		                    String vname = childNodes.item(j).getNodeName();
		                    if (!vname.isEmpty() && vname.contains("FolderName")) {
		                    	filename = childNodes.item(j).getTextContent();
		                    	// setFilename also derives ftype from the name's extension.
		                    	file.setFilename(filename);
		                    } else
		                    if (!vname.isEmpty() && vname.contains("FolderId")) {
		                    	filename = childNodes.item(j).getTextContent();
		                    	// A non-numeric id throws NumberFormatException. The outer catch
		                    	// ends parsing, so this entry and all later ones are dropped.
		                    	file.id = Integer.parseInt(filename);
		                    } else
		                    if (!vname.isEmpty() && vname.contains("Link")) {
		                    	filelink = childNodes.item(j).getTextContent();
		                    	file.setLink(filelink);
		                    	Log.v(TAG,file.link);
		                    }
		                    
		                }
		                files.add(file);
		        }				
				
				// The search covers the whole document, so File elements at any depth are listed.
				NodeList flist = doc.getElementsByTagName("File");
				String count = Integer.toString(flist.getLength());
				Log.v(TAG,"Files0:"+count);
		        for (int i = 0; i < flist.getLength(); i++) {
		        		String fnode = flist.item(i).getNodeName();

		        		String filename = "";
		        		String filelink = "";
		        		
		                NodeList childNodes = flist.item(i).getChildNodes();
		                
		                MyFile file = new MyFile("",0,false,0);
		                
		                for (int j = 0; j < childNodes.getLength(); j++) {
		                    String vname = childNodes.item(j).getNodeName();
		                    if (!vname.isEmpty() && vname.contains("FileName")) {
		                    	filename = childNodes.item(j).getTextContent();
		                    	file.setFilename(filename);
		                    } else
		                    if (!vname.isEmpty() && vname.contains("FileSize")) {
		                    	filename = childNodes.item(j).getTextContent();
		                    	// The size is parsed as a long, so sizes beyond int range still
		                    	// fit.
		                    	file.filesize = Long.parseLong(filename);
		                    } else
		                    if (!vname.isEmpty() && vname.contains("FileId")) {
		                    	filename = childNodes.item(j).getTextContent();
		                    	file.id = Integer.parseInt(filename);
		                    } else
		                    if (!vname.isEmpty() && vname.contains("FileCreated")) {
		                    	filename = childNodes.item(j).getTextContent();
		                    	file.created = filename;
		                    } else
		                    if (!vname.isEmpty() && vname.contains("Link")) {
		                    	filelink = childNodes.item(j).getTextContent();
		                    	file.setLink(filelink);
		                    	Log.v(TAG,file.link);
		                    }
		                }
		                files.add(file);
		        }
		        
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			
			Log.i(TAG,"Files:" + Integer.toString(files.size()));
			return files;
	  }	  

	  /**
	   * Sends op=api_folder_links, with strip passed as "bb", and returns the raw response body.
	   * It returns "" if the request fails.
	   */
	  public  String getFolderLinks(int folder_id, int strip) {
		  String folder_links = "";
			HttpPost httpPost = new HttpPost(this.api_url);
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_folder_links"));
			    nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
			    nameValuePairs.add(new BasicNameValuePair("bb", Integer.toString(strip)));
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    Log.v("XFS","folder_id"+Integer.toString(folder_id));
			    httpPost.setHeader("User-Agent",this.agent);			    
			    HttpResponse response = httpclient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    // EntityUtils.toString decodes the body with the entity's declared charset, or
			    // ISO-8859-1 when none is declared.
			    folder_links = EntityUtils.toString(entity);
			    
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			
			return folder_links;	  
	  }
		  
		  
	  /**
	   * Sends op=api_folder_create under parent_id. The reply is not checked, so the caller gets
	   * no sign of whether it worked.
	   */
	  public void createFolder(String name, int parent_id) {
			HttpPost httpPost = new HttpPost(this.api_url);
			ArrayList<MyFile> files = new ArrayList<MyFile>();
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_folder_create"));
			    nameValuePairs.add(new BasicNameValuePair("fld_parent_id", Integer.toString(parent_id)));
			    nameValuePairs.add(new BasicNameValuePair("fld_name", name));
			    // UTF-8 keeps non-ASCII folder names intact.
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    Log.v("XFS","folder_id"+Integer.toString(parent_id));
			    httpPost.setHeader("User-Agent",this.agent);			    
			    HttpResponse resp = httpclient.execute(httpPost);
			    // Reading the body to the end releases the client's connection, so the next
			    // execute on the shared client can go ahead.
			    resp.getEntity().consumeContent();
			    
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			
	  }	

	  /**
	   * Sends op=api_folder_rename. As with createFolder, the reply is drained and not checked.
	   */
	  public void renameFolder(String name, int folder_id) {
			HttpPost httpPost = new HttpPost(this.api_url);
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_folder_rename"));
			    nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
			    nameValuePairs.add(new BasicNameValuePair("fld_name", name));
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    Log.v("XFS","folder_id"+Integer.toString(folder_id));
			    httpPost.setHeader("User-Agent",this.agent);			    
			    HttpResponse resp = httpclient.execute(httpPost);
			    resp.getEntity().consumeContent();
			    
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			
	  }		  
	  
	  /**
	   * Sends op=api_file_rename for file_id, with the new name encoded as UTF-8. The reply is
	   * drained and not checked.
	   */
	  public void renameFile(String name, int file_id) {
			HttpPost httpPost = new HttpPost(this.api_url);
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_file_rename"));
			    nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
			    nameValuePairs.add(new BasicNameValuePair("file_name", name));
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    httpPost.setHeader("User-Agent",this.agent);			    
			    HttpResponse resp = httpclient.execute(httpPost);
			    resp.getEntity().consumeContent();
			    
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			
	  }

	  /**
	   * Sends op=api_del_file; errors are only logged.
	   */
	  public void deleteFile(int file_id) {
			HttpPost httpPost = new HttpPost(this.api_url);
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_del_file"));
			    nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    httpPost.setHeader("User-Agent",this.agent);			    
			    HttpResponse resp = httpclient.execute(httpPost);
			    resp.getEntity().consumeContent();
			    
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			
	  }
	  
	  /**
	   * Sends op=api_folder_delete; only numeric values are posted, so no charset is given.
	   */
	  public void deleteFolder(int folder_id) {
			HttpPost httpPost = new HttpPost(this.api_url);
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "api_folder_delete"));
			    nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    BasicClientCookie boobyCookie = new BasicClientCookie("xfss", this.SessionID);
			    boobyCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(boobyCookie);			    
			    
			    httpPost.setHeader("User-Agent",this.agent);			    
			    HttpResponse resp = httpclient.execute(httpPost);
			    resp.getEntity().consumeContent();
			    
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			
	  }
	  
	  /**
	   * Asks the upload server to finish a queued upload: it sends the queue item's sid, the
	   * session id (both as a field and as a cookie), fname and the item's folder id. It returns
	   * true only for HTTP 200; any other status, and any exception, gives false.
	   */
	  public boolean compileFile(QueueItem q, String fname) {
			HttpResponse response;

			HttpPost httpPost = new HttpPost(this.upload_url+"/api.cgi");
			try {
			    Log.v(TAG,"folder_id:"+Integer.valueOf(q.folder_id).toString());
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("op", "compile"));
			    nameValuePairs.add(new BasicNameValuePair("sid", q.sid));
			    
			    nameValuePairs.add(new BasicNameValuePair("session_id", this.SessionID));
			    nameValuePairs.add(new BasicNameValuePair("fname", fname));
			    nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.valueOf(q.folder_id).toString()));	
			    

			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

			    BasicClientCookie sessionCookie = new BasicClientCookie("xfss", this.SessionID);
			    sessionCookie.setDomain(this.server_domain);
			    cookieStore.addCookie(sessionCookie);			    			    
			    
			    httpPost.setHeader("User-Agent",this.agent);
			    
			    response = httpclient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    // The body is read only to free the connection; its content is not used.
			    EntityUtils.toString(entity);
			    return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			    
			} catch (Exception ex) { Log.i(TAG,ex.toString()); }
			return false;
	  }   
	  
		/**
		 * Parses a response body into a DOM Document and returns null on any parse or I/O error.
		 * Callers dereference the result inside their own try blocks.
		 */
		public Document getDomElement(byte[] xml){
	        Document doc = null;
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Keep DTDs and external entities out of server responses
	        try {
	            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException e) {
	            // If the parser does not support the doctype feature, entity expansion is turned
	            // off instead.
	            dbf.setExpandEntityReferences(false);
	        }
	 
	            try {
	                DocumentBuilder db = dbf.newDocumentBuilder();
	                InputSource is = new InputSource();
	                is = new InputSource(new ByteArrayInputStream(xml));
	                doc = db.parse(is); 
	 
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
