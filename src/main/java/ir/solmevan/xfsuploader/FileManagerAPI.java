/*
 * Talks to a file server's HTTP API for one logged-in account. Every call is a form POST on a
 * single shared DefaultHttpClient, and XML replies are parsed through getDomElement. auth must
 * succeed first, since it stores SessionID, upload_url and api_url; the folder, file and stats
 * calls post to api_url, and compileFile posts to upload_url. Each later call re-adds the session
 * as an xfss cookie scoped to server_domain before it executes. Results come back as return values
 * or in public fields such as stat, ballance, space and last_error, and exceptions are caught
 * rather than thrown.
 */
package ir.solmevan.xfsuploader;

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
    public HttpContext localContext;
	/**
	 * Rebuilt by getStats, with one DayStat for each day element of the last reply.
	 */
	public ArrayList<DayStat> stat;
	/**
	 * Text of the first ballance and space elements from the last getStats reply; both stay ""
	 * until such an element arrives.
	 */
	public String ballance = "", space = "";
	/**
	 * Base address given to the constructor; auth posts to it directly, and api_url is derived
	 * from it.
	 */
	public String server_url = "";
	/**
	 * Set by auth from the ServerURL element; compileFile appends /api.cgi to it.
	 */
	public String upload_url = "";
	/**
	 * auth fills this only while it is still empty, so a value assigned before auth is kept.
	 */
	public String api_url = "";
	/**
	 * Host part of server_url, used as the domain of every session cookie; it stays "" if
	 * server_url does not parse.
	 */
	public String server_domain = "";

    /**
     * Text of the Error element from the last getFiles call that returned null; no other method
     * sets it.
     */
    public String last_error = "";	
	public String agent = "XFS-Mobile";
	
	/**
	 * One client serves every call, so its cookie store and connection are shared across all
	 * methods.
	 */
	public DefaultHttpClient httpclient = new DefaultHttpClient();
	
	// define cookie object
	public CookieStore cookieStore = httpclient.getCookieStore(); 
	
	/**
	 * Session token from auth; it is null until auth reads a SessionID element.
	 */
	public String SessionID;
	
	/**
	 * Only records the address, and no request is sent until auth. A malformed url is ignored,
	 * which leaves server_domain empty.
	 */
	public FileManagerAPI(String url) {
		this.server_url = url;
		try {
			this.server_domain = new URL(server_url).getHost();
		} catch (Exception e) {
			
		}
		
		this.stat = new ArrayList<DayStat>();
	}
	
	/**
	 * Logs in by requesting account limits with the credentials, then reads SessionID and
	 * ServerURL from the XML reply. Returns false when any Error element has text, when a
	 * SessionID or ServerURL element is empty, when no session id is known, or when the request or
	 * parsing fails. Fields are set as elements are read, so a false result can still leave
	 * SessionID or upload_url changed.
	 */
	public boolean auth(String username, String paswword) {
		
		Log.v(TAG, "auth"+username);
		HttpPost posting = new HttpPost(server_url);
		Log.v(TAG, server_url);
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_get_limits"));
		    Log.v(TAG, "auth:"+username);
		    nvps.add(new BasicNameValuePair("login", username));
		    nvps.add(new BasicNameValuePair("password", paswword));
		    // UTF-8 so that non-ASCII logins and passwords are encoded intact.
		    posting.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			posting.setHeader("User-Agent", agent);
		    HttpResponse response = httpclient.execute(posting);
		    // The reply is kept as bytes so that the XML parser can detect the encoding itself.
		    byte[] fromserver = EntityUtils.toByteArray(response.getEntity());
            String SCRIPT_RESPONSE_string = new String(fromserver);
		
		    Log.v(TAG, SCRIPT_RESPONSE_string);
		    // getDomElement returns null on bad XML; the lookup below then throws, and the catch
		    // returns false.
		    Document doc = getDomElement(fromserver); // getting DOM element
		    
		    // An Error element with empty text is tolerated; only non-empty text fails the login.
		    NodeList n1 = doc.getElementsByTagName("Error");
		    for (int i = 0; i < n1.getLength(); ++i) {
		      if (n1.item(i).getNodeName().contains("Error") && !n1.item(i).getTextContent().isEmpty() ) {
		    	  return false;
		      }
		    }
		    
		    n1 = doc.getElementsByTagName("SessionID");
		    // With several SessionID elements the last one wins, but an empty one returns false at
		    // once.
		    for (int i = 0; i < n1.getLength(); ++i) {
		      if (n1.item(i).getNodeName().contains("SessionID")) {
		    	  String tmp = n1.item(i).getTextContent();
		    	  if (tmp.isEmpty()) 
		    		  return false;
		    	  this.SessionID = tmp;
		      }
		    }
		    
		    n1 = doc.getElementsByTagName("ServerURL");
		    for (int i = 0; i < n1.getLength(); ++i) {
		      if (n1.item(i).getNodeName().contains("ServerURL")) {
		    	  String tmp = n1.item(i).getTextContent();
		    	  if (tmp.isEmpty()) 
		    		  return false;
		    	  this.upload_url = tmp;
		      }
		    }
		    
		    
		    // For example, a server_url of X becomes X/cgi-bin/uapi.cgi, so any path already in
		    // server_url is kept in front.
		    if (this.api_url.isEmpty()) 
		    	this.api_url = server_url+"/cgi-bin/uapi.cgi";

		    // If no SessionID element ever arrived, the field is still null, so this call throws
		    // and the catch returns false.
		    if (this.SessionID.isEmpty())
		    	return false;
		    
		} catch (Exception e) {
			Log.i(TAG, e.toString());
			return false;
		}
		return true;
	}
	
	public void getLimits() {
	}
	
	/**
	 * Fetches account statistics from api_url and refreshes ballance, space and stat in place. It
	 * returns nothing, and any failure is swallowed without logging. If the request fails, the old
	 * values stay; if a day element is malformed, stat keeps only the days parsed before it.
	 */
	public void getStats() {
		Log.v(TAG, "api_url:"+this.api_url);
		HttpPost posting = new HttpPost(this.api_url);
		List<NameValuePair> response1 = new ArrayList<NameValuePair>();
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_get_stat"));
		    posting.setEntity(new UrlEncodedFormEntity(nvps));
		    
			// The session travels as the xfss cookie, and re-adding it on each call keeps the
			// store in step with the current SessionID.
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			posting.setHeader("User-Agent", agent);
			HttpResponse response = this.httpclient.execute(posting);
            byte[] fromserver = EntityUtils.toByteArray(response.getEntity());
            String SCRIPT_RESPONSE_string = new String(fromserver);
		    
            Log.v(TAG, SCRIPT_RESPONSE_string);
		    Document doc = getDomElement(fromserver); // getting DOM element

		    NodeList n = doc.getElementsByTagName("ballance");
		    if (n!=null && n.getLength()>0) {
				this.ballance = n.item(0).getTextContent();
				Log.v(TAG, "ballance:"+this.ballance);
		    }
		    // Cleared only after a reply has parsed, so a failed request leaves the old list in
		    // place.
		    this.stat.clear();
		    n = doc.getElementsByTagName("space");
		    if (n!=null && n.getLength()>0) {
				this.space = n.item(0).getTextContent();
		    }
		    
	        n = doc.getElementsByTagName("day");
		    for (int i = 0; i < n.getLength(); ++i) {		    	 
		    	 String tname = n.item(i).getNodeName();
			     // A day without a date attribute makes getNamedItem return null, and this line
			     // throws, which ends the loop with the days added so far.
			     String date = n.item(i).getAttributes().getNamedItem("date").getTextContent();
		    	   String downloads = "",
		    			  profit_dl = "",
		    			  sales = "",
		    			  profit_sales = "",
		    			  profit_refs = "",
		    			  profit_total = "";
		    	   NodeList children = n.item(i).getChildNodes();
		    	   for (int j=0; j<children.getLength(); j++) {
		    		   tname = children.item(j).getNodeName();
		    		   // Child names are matched with contains, so order matters: profit_sales is
		    		   // tested before sales, because a profit_sales child would also match
		    		   // "sales" and would otherwise land in sales.
		    		   if (!tname.isEmpty() && tname.contains("downloads")) {
		    			   downloads = children.item(j).getTextContent();
		    		   } else if (!tname.isEmpty() && tname.contains("profit_dl")) {
		    			   profit_dl = children.item(j).getTextContent();
		    		   } else if (!tname.isEmpty() && tname.contains("profit_sales")) {
		    			   profit_sales = children.item(j).getTextContent();
		    		   } else if (!tname.isEmpty() && tname.contains("sales")) {
		    			   sales = children.item(j).getTextContent();
		    		   } else if (!tname.isEmpty() && tname.contains("profit_refs")) {
		    			   profit_refs = children.item(j).getTextContent();
		    		   } else if (!tname.isEmpty() && tname.contains("profit_total")) {
		    			   profit_total = children.item(j).getTextContent();
		    		   }	    		   
		    	   }
		    	   // Fields with no matching child stay "", so each day is added even when it is
		    	   // only partly filled.
		    	   DayStat newDS = new DayStat(date,downloads,profit_dl,sales,profit_sales,profit_refs,profit_total);
		    	   this.stat.add(newDS);
		   	}    
		} catch (Exception e) {	}
	}
	
	/**
	 * Lists one folder, returning subfolders first and then files, as MyFile entries built from
	 * Folder and File elements. It returns null and sets last_error when the reply has any Error
	 * element, even an empty one. Other failures, such as a number that fails to parse, are
	 * logged, and the entries built so far are returned, so the list can be partial or empty.
	 */
	public ArrayList<MyFile> getFiles(int folder_id) {
		Log.v(TAG, "api_url:"+this.api_url);
		HttpPost posting = new HttpPost(this.api_url);
		ArrayList<MyFile> files = new ArrayList<MyFile>();
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_get_files"));
		    nvps.add(new BasicNameValuePair("folder_id", Integer.toString(folder_id)));
		    posting.setEntity(new UrlEncodedFormEntity(nvps));
		    
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			Log.v("XFS", "folder_id"+Integer.toString(folder_id));
			posting.setHeader("User-Agent", agent);
			HttpResponse response = this.httpclient.execute(posting);
            byte[] fromserver = EntityUtils.toByteArray(response.getEntity());
            String SCRIPT_RESPONSE_string = new String(fromserver);
		    
		    Document doc = getDomElement(fromserver); // getting DOM element
		    
		    NodeList n1 = doc.getElementsByTagName("Error");
		    if (n1!=null && n1.getLength()>0) {
		    	this.last_error = n1.item(0).getTextContent();
		    	return null;
		    }
		    n1 = doc.getElementsByTagName("Folder");
		    for (int i = 0; i < n1.getLength(); ++i) {		    	 
		    	 String tname = n1.item(i).getNodeName();
		    	   NodeList children = n1.item(i).getChildNodes();
		    	   // Folders are flagged isFolder and keep size 0; their id comes from FolderId.
		    	   MyFile f = new MyFile("",0,true,0);
		    	   for (int j=0; j<children.getLength(); j++) {
		    		   tname = children.item(j).getNodeName();
		    		   if (!tname.isEmpty() && tname.contains("FolderName")) {
		    			   f.setFilename(children.item(j).getTextContent());
		    		   } else if (!tname.isEmpty() && tname.contains("FolderId")) {
		    			   // Integer.parseInt throws on blank or non-numeric text, and the catch
		    			   // then ends both loops.
		    			   f.id = Integer.parseInt(children.item(j).getTextContent());
		    		   } else if (!tname.isEmpty() && tname.contains("Link")) {
		    			   f.setLink(children.item(j).getTextContent());
		    			   Log.v(TAG, f.link);
		    		   }	    		   
		    	   }
		    	   files.add(f);
		   	}
		    
		    n1 = doc.getElementsByTagName("File");
		    Log.v(TAG, "Files0:"+Integer.toString(n1.getLength()));
		    for (int i = 0; i < n1.getLength(); ++i) {		    	 
		    	 String tname = n1.item(i).getNodeName();
		    	   NodeList children = n1.item(i).getChildNodes();
		    	   // Files start with isFolder false, and FileSize is parsed as a long so that
		    	   // sizes past 2 GB fit.
		    	   MyFile f = new MyFile("",0,false,0);
		    	   for (int j=0; j<children.getLength(); j++) {
		    		   tname = children.item(j).getNodeName();
		    		   // Names are tested with contains; FileName, FileSize, FileId and
		    		   // FileCreated do not contain one another, so their order here does not
		    		   // matter.
		    		   if (!tname.isEmpty() && tname.contains("FileName")) {
		    			   f.setFilename(children.item(j).getTextContent());
		    		   } else if (!tname.isEmpty() && tname.contains("FileSize")) {
		    			   f.filesize = Long.parseLong(children.item(j).getTextContent());
		    		   } else if (!tname.isEmpty() && tname.contains("FileId")) {
		    			   f.id = Integer.parseInt(children.item(j).getTextContent());
		    		   } else if (!tname.isEmpty() && tname.contains("FileCreated")) {
		    			   f.created = (children.item(j).getTextContent());
		    		   } else if (!tname.isEmpty() && tname.contains("Link")) {
		    			   f.setLink(children.item(j).getTextContent());
		    			   Log.v(TAG, f.link);
		    		   }	    		   
		    	   }
		    	   files.add(f);
		   	}


		    
		} catch (Exception e) {	
			Log.i(TAG, e.toString());
		}
		Log.i(TAG, "Files:" + Integer.toString(files.size()));
		return files;
	}

	/**
	 * Returns the raw reply body for the folder's links, with bb passed through as given, or ""
	 * when the request fails. The body is not parsed, so an error reply also comes back as text.
	 */
	public String getFolderLinks(int folder_id, int bb) {
		HttpPost posting = new HttpPost(this.api_url);
		String links = "";
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_folder_links"));
		    nvps.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
		    nvps.add(new BasicNameValuePair("bb", Integer.toString(bb)));
		    posting.setEntity(new UrlEncodedFormEntity(nvps));
		    
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			Log.v("XFS", "folder_id"+Integer.toString(folder_id));
			posting.setHeader("User-Agent", agent);
			HttpResponse response = this.httpclient.execute(posting);
			// toString also consumes the entity, which frees the shared client's connection for
			// the next call.
			links = EntityUtils.toString(response.getEntity());
            
		} catch (Exception e) {	
			Log.i(TAG, e.toString());
		}
		return links;
	}
	
	/**
	 * Creates the folder under parent_id. The reply is discarded, so the caller cannot tell
	 * success from failure without listing the parent again.
	 */
	public void createFolder(String folder,int parent_id) {
		HttpPost posting = new HttpPost(this.api_url);
		List<NameValuePair> response1 = new ArrayList<NameValuePair>();
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_folder_create"));
		    nvps.add(new BasicNameValuePair("fld_parent_id", Integer.toString(parent_id)));
		    nvps.add(new BasicNameValuePair("fld_name", folder));
		    // UTF-8 so that non-ASCII folder names arrive intact; requests that carry only numeric
		    // values leave the charset at the default.
		    posting.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
		    
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			Log.v("XFS", "folder_id"+Integer.toString(parent_id));
			posting.setHeader("User-Agent", agent);
            
			HttpResponse response = this.httpclient.execute(posting);
			// The body must be consumed before the shared client sends its next request; its
			// content is ignored here.
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}
	
	/**
	 * Renames folder_id to folder_name in the same way as createFolder: the reply is discarded and
	 * errors are only logged.
	 */
	public void renameFolder(String folder_name, int folder_id) {
		HttpPost posting = new HttpPost(this.api_url);
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_folder_rename"));
		    nvps.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
		    nvps.add(new BasicNameValuePair("fld_name", folder_name));
		    posting.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
		    
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			Log.v("XFS", "folder_id"+Integer.toString(folder_id));
			posting.setHeader("User-Agent", agent);
            
			HttpResponse response = this.httpclient.execute(posting);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}
	
	/**
	 * Same pattern for a file: file_name is sent as UTF-8, and the reply is discarded.
	 */
	public void renameFile(String file_name, int file_id) {
		HttpPost posting = new HttpPost(this.api_url);
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_file_rename"));
		    nvps.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
		    nvps.add(new BasicNameValuePair("file_name", file_name));
		    posting.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
		    
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			posting.setHeader("User-Agent", agent);
            
			HttpResponse response = this.httpclient.execute(posting);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}

	/**
	 * Deletes one file by id, and no result is reported.
	 */
	public void deleteFile(int file_id) {
		HttpPost posting = new HttpPost(this.api_url);
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_del_file"));
		    nvps.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
		    posting.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
		    
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			posting.setHeader("User-Agent", agent);
            
			HttpResponse response = this.httpclient.execute(posting);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}

	/**
	 * Deletes a folder by id; the form uses the default charset because it carries only an op name
	 * and a number.
	 */
	public void deleteFolder(int folder_id) {
		HttpPost posting = new HttpPost(this.api_url);
		try {
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "api_folder_delete"));
		    nvps.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
		    posting.setEntity(new UrlEncodedFormEntity(nvps));
		    
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			posting.setHeader("User-Agent", agent);
            
			HttpResponse response = this.httpclient.execute(posting);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}
	
	/**
	 * Completes an upload on the server at upload_url, naming it by file.sid and placing it as
	 * filename in file.folder_id. The session is sent both as a session_id field and as the
	 * cookie. It returns true only for HTTP 200; the reply body is read, but its content does not
	 * affect the result, and any exception returns false.
	 */
	public boolean compileFile(QueueItem file, String filename) {
		HttpPost posting = new HttpPost(this.upload_url + "/api.cgi");
		try {
			Log.v(TAG, "folder_id:"+Integer.valueOf(file.folder_id).toString());
		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		    nvps.add(new BasicNameValuePair("op", "compile"));
		    nvps.add(new BasicNameValuePair("sid", file.sid));
			nvps.add(new BasicNameValuePair("session_id", this.SessionID));
		    nvps.add(new BasicNameValuePair("fname", filename));
		    nvps.add(new BasicNameValuePair("fld_id", Integer.valueOf(file.folder_id).toString()));
			posting.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);
			posting.setHeader("User-Agent", agent);
		    HttpResponse response = httpclient.execute(posting);
		    String resp = EntityUtils.toString(response.getEntity());
		    return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {	
			Log.i(TAG, e.toString());
		}
		return false;
	}
	
	/**
	 * Parses raw bytes into a DOM Document and returns null, after logging, on any parse or
	 * configuration error, so every caller must handle null. Feeding a byte stream lets the parser
	 * honour the encoding named in the XML declaration.
	 */
	public Document getDomElement(byte[] xml){
		Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // server responses need no entity expansion
        dbf.setExpandEntityReferences(false);
        try {
 
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setByteStream(new ByteArrayInputStream(xml));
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
