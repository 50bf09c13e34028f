/*
 * Talks to an XFS file server by HTTP POST with form fields, and parses the XML replies into DOM
 * trees through getDomElement. auth must run first: it posts the login to server_url and stores
 * the session ID, the upload host and the API address that later calls use. Folder, file and stats
 * calls then post an op field to api_url, and each one first puts the session ID into the shared
 * cookie store as the xfss cookie. compileFile posts to the upload host instead. All requests go
 * through one DefaultHttpClient, and failures are caught and turned into false, null, an empty
 * result or no change instead of exceptions.
 */
package com.mirimex.xfsuploader;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handle XFS connection
 * 
 */

public class FileManagerAPI {

	public String TAG = "XFS";

	/**
	 * Base address given to the constructor; auth posts the login to it, and api_url is derived
	 * from it.
	 */
	public String server_url = "";
	/**
	 * Upload host taken from the ServerURL element of the auth reply; compileFile appends /api.cgi
	 * to it.
	 */
	public String upload_url = "";
	/**
	 * Address for every folder, file and stats call. auth fills it with server_url plus
	 * /cgi-bin/uapi.cgi only while it is still empty, so a value set before auth is kept.
	 */
	public String api_url = "";
	/**
	 * Host part of server_url, used as the domain of the xfss session cookie; it stays empty when
	 * server_url cannot be parsed as a URL.
	 */
	public String server_domain = "";

	public String agent = "XFS-Mobile";
	/**
	 * Text of the first Error element from the latest getFiles call that failed; no other method
	 * sets it.
	 */
	public String last_error = "";
	/**
	 * Filled by getStats from the first ballance element; it keeps the last value read when a
	 * reply has none.
	 */
	public String ballance = "";
	public String space = "";
	/**
	 * Per-day figures rebuilt by getStats; the constructor creates it empty, so it is never null.
	 */
	public ArrayList<DayStat> stat;

	// / HTTP REQUESTS
	public String SessionID;
	public HttpContext localContext;
	/**
	 * Single client shared by all requests in this class.
	 */
	public DefaultHttpClient httpclient = new DefaultHttpClient();
	/**
	 * Same store the client reads when sending requests, so a cookie added here goes out with the
	 * next call.
	 */
	public CookieStore cookieStore = httpclient.getCookieStore();
	public CookieManager manager;

	// / CONTRUCTION
	public FileManagerAPI(String s) {
		this.server_url = s;
		try {
			// Only the host is kept; a malformed address leaves server_domain empty and is
			// otherwise ignored.
			URL aURL = new URL(this.server_url);
			this.server_domain = aURL.getHost();
		} catch (Exception e) {
		}
		this.stat = new ArrayList<DayStat>();
	}

	/**
	 * Posts op=api_get_limits with the login and password to server_url. Returns true only when
	 * the XML reply has no Error element with text, a non-empty SessionID and, if present, a
	 * non-empty ServerURL. Any exception, including a reply that fails to parse, gives false.
	 */
	public boolean auth(String login, String password) {
		// Create the POST request

		Log.v(TAG, "auth" + login);
		HttpPost httppost = new HttpPost(this.server_url); // server_url
		Log.v(TAG, this.server_url);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_get_limits"));
			Log.v(TAG, "auth:" + login);
			nameValuePairs.add(new BasicNameValuePair("login", login));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			// The body is read as bytes so the XML parser can apply the encoding the reply
			// declares.
			byte[] result = EntityUtils.toByteArray(entity);
			String parsed = new String(result);
			Log.v(TAG, parsed);

			// parse results
			Document doc = getDomElement(result);

			// check errors
			NodeList nl = doc.getElementsByTagName("Error");

			// An Error element with empty text is not a failure; only non-empty text ends auth
			// with false.
			for (int i = 0; i < nl.getLength(); i++) {
				String name = nl.item(i).getNodeName();
				if (name.contains("Error")) {
					String err = nl.item(i).getTextContent();
					if (!err.isEmpty()) {
						return false;
					}
				}
			}

			// get sessID
			nl = doc.getElementsByTagName("SessionID");
			// With several SessionID elements the last non-empty one wins, but any empty one ends
			// auth with false.
			for (int i = 0; i < nl.getLength(); i++) {
				String name = nl.item(i).getNodeName();
				if (name.contains("SessionID")) {
					String sessID = nl.item(i).getTextContent();
					if (!sessID.isEmpty()) {
						this.SessionID = sessID.toString();
					} else {
						return false;
					}
				}
			}

			// GET uploadURL
			nl = doc.getElementsByTagName("ServerURL");
			// A reply without ServerURL leaves upload_url at its previous value.
			for (int i = 0; i < nl.getLength(); i++) {
				String name = nl.item(i).getNodeName();
				if (name.contains("ServerURL")) {
					String sURL = nl.item(i).getTextContent();
					if (!sURL.isEmpty()) {
						this.upload_url = sURL;
					} else {
						return false;
					}

				}
			}

			// By Default the API URL is a server + cgi path
			if (this.api_url.isEmpty()) {
				this.api_url = this.server_url + "/cgi-bin/uapi.cgi";
			}
			// CHECK
			if (this.SessionID.isEmpty()) {
				return false;
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
			return false;
		}
		return true;

	}

	/**
	 * Lists one server folder. Posts op=api_get_files with folder_id and builds MyFile entries:
	 * folders first, then files, each in document order. Returns null and sets last_error when the
	 * reply holds any Error element, even an empty one. On an exception it returns what was
	 * collected so far, which is an empty list if the request or parsing failed first.
	 */
	public ArrayList<MyFile> getFiles(int folder_id) {
		// Create the POST request
		Log.v(TAG, "api_url:" + this.api_url);
		HttpPost httppost = new HttpPost(this.api_url);
		ArrayList<MyFile> files = new ArrayList<MyFile>();
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_get_files"));
			nameValuePairs.add(new BasicNameValuePair("folder_id", Integer.toString(folder_id)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Each call re-adds the session cookie for server_domain, so a SessionID changed by a
			// later auth is sent from then on.
			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			Log.v("XFS", "folder_id" + Integer.toString(folder_id));

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			byte[] result = EntityUtils.toByteArray(entity);
			String parsed = new String(result);

			// parse results
			Document doc = getDomElement(result);

			// check errors
			NodeList nl = doc.getElementsByTagName("Error");
			if (nl != null && nl.getLength() > 0) {
				String err = nl.item(0).getTextContent();
				this.last_error = err;
				return null;
			}

			// GET Folders
			nl = doc.getElementsByTagName("Folder");
			for (int i = 0; i < nl.getLength(); i++) {
				String name = nl.item(i).getNodeName();

				NodeList nodes = nl.item(i).getChildNodes();

				MyFile file = new MyFile(new String(), 0, true, 0);

				for (int j = 0; j < nodes.getLength(); j++) {
					String node_name = nodes.item(j).getNodeName();
					// Child names are matched with contains, not equals. Text and whitespace
					// children are named #text and match no branch.
					if (!node_name.isEmpty() && node_name.contains("FolderName")) {
						String _name = nodes.item(j).getTextContent();
						file.setFilename(_name);
					} else if (!node_name.isEmpty() && node_name.contains("FolderId")) {
						String _id = nodes.item(j).getTextContent();
						// A non-numeric id throws NumberFormatException, which ends both loops;
						// entries added before it are still returned.
						file.id = Integer.parseInt(_id);
					} else if (!node_name.isEmpty() && node_name.contains("Link")) {
						String _id = nodes.item(j).getTextContent();
						file.setLink(_id);
						Log.v(this.TAG, file.link);
					}
				}
				files.add(file);
			}

			// GET Files
			nl = doc.getElementsByTagName("File");

			int length = nl.getLength();
			String f = Integer.toString(length);
			Log.v(this.TAG, "Files0:" + f);

			for (int i = 0; i < nl.getLength(); i++) {
				String name = nl.item(i).getNodeName();

				NodeList nodes = nl.item(i).getChildNodes();
				MyFile file = new MyFile(new String(), 0, false, 0);

				for (int j = 0; j < nodes.getLength(); j++) {
					String node_name = nodes.item(j).getNodeName();
					if (!node_name.isEmpty() && node_name.contains("FileName")) {
						String _name = nodes.item(j).getTextContent();
						file.setFilename(_name);
					} else if (!node_name.isEmpty() && node_name.contains("FileSize")) {
						String _size = nodes.item(j).getTextContent();
						// Sizes are parsed as long, so values past 2 GiB fit; ids must fit in an
						// int.
						file.filesize = Long.parseLong(_size);
					} else if (!node_name.isEmpty() && node_name.contains("FileId")) {
						String _id = nodes.item(j).getTextContent();
						file.id = Integer.parseInt(_id);
					} else if (!node_name.isEmpty() && node_name.contains("FileCreated")) {
						String _id = nodes.item(j).getTextContent();
						file.created = _id;
					} else if (!node_name.isEmpty() && node_name.contains("Link")) {
						String _id = nodes.item(j).getTextContent();
						file.setLink(_id);
						Log.v(this.TAG, file.link);
					}

				}
				files.add(file);
			}

		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
		Log.i(this.TAG, "Files:" + Integer.toString(files.size()));
		return files;
	}

	/**
	 * Posts op=api_folder_links for fld_id with bb sent as a decimal string. Returns the raw reply
	 * body, decoded with the charset in its Content-Type or ISO-8859-1 when none is given, or an
	 * empty string on any exception.
	 */
	public String getFolderLinks(int folder_id, int bb) {
		// Create the POST request
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_folder_links"));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
			nameValuePairs.add(new BasicNameValuePair("bb", Integer.toString(bb)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			Log.v("XFS", "folder_id" + Integer.toString(folder_id));

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			return EntityUtils.toString(entity);
		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
		return "";
	}

	/**
	 * Posts op=api_folder_create with the parent id and the new name. The reply is discarded and
	 * failures are only logged, so the method gives no sign of success.
	 */
	public void createFolder(String folder_name, int folder_id) {
		// Create the POST request
		HttpPost httppost = new HttpPost(this.api_url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		try {
			// Add your data
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_folder_create"));
			nameValuePairs.add(new BasicNameValuePair("fld_parent_id", Integer.toString(folder_id)));
			nameValuePairs.add(new BasicNameValuePair("fld_name", folder_name));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			Log.v("XFS", "folder_id" + Integer.toString(folder_id));

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			httpclient.execute(httppost).getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
		return;
	}

	/**
	 * Posts op=api_folder_rename for fld_id with the new name; like createFolder, it discards the
	 * reply.
	 */
	public void renameFolder(String name, int folder_id) {
		// Create the POST request
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_folder_rename"));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
			nameValuePairs.add(new BasicNameValuePair("fld_name", name));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			Log.v("XFS", "folder_id" + Integer.toString(folder_id));

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			httpclient.execute(httppost).getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
	}

	/**
	 * Posts op=api_file_rename. The value passed as folder_id is sent as file_id, so it must hold
	 * the file's id.
	 */
	public void renameFile(String name, int folder_id) {
		// Create the POST request
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_file_rename"));
			nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(folder_id)));
			nameValuePairs.add(new BasicNameValuePair("file_name", name));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			httpclient.execute(httppost).getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
	}

	/**
	 * Posts op=api_del_file, sending folder_id as file_id; the reply is discarded and failures are
	 * only logged.
	 */
	public void deleteFile(int folder_id) {
		// Create the POST request
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_del_file"));
			nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(folder_id)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			httpclient.execute(httppost).getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
	}

	/**
	 * Posts op=api_folder_delete for fld_id; nothing is returned and failures are only logged.
	 */
	public void deleteFolder(int folder_id) {
		// Create the POST request
		HttpPost httppost = new HttpPost(this.api_url);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_folder_delete"));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			httpclient.execute(httppost).getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
	}

	/**
	 * Posts op=api_get_stat and stores the reply in ballance, space and stat. Exceptions are
	 * swallowed without logging, so a failed call leaves ballance and space as they were. stat is
	 * then either untouched or partly rebuilt, depending on where the failure came.
	 */
	public void getStats() {
		// Create the POST request

		Log.v(TAG, "api_url:" + this.api_url);
		HttpPost httppost = new HttpPost(this.api_url);
		ArrayList<MyFile> files = new ArrayList<MyFile>();
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_get_stat"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = this.httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			byte[] result = EntityUtils.toByteArray(entity);
			String parsed = new String(result);
			Log.v(TAG, parsed);

			// parse results
			Document doc = getDomElement(result);

			// GET Ballance
			NodeList nl = doc.getElementsByTagName("ballance");
			if (nl != null && nl.getLength() > 0) {
				String ballance = nl.item(0).getTextContent();

				this.ballance = ballance;

				Log.v(this.TAG, "ballance:" + this.ballance);
			}
			// The list is cleared only after the reply has parsed, so a network or parse failure
			// keeps the previous days.
			this.stat.clear();
			nl = doc.getElementsByTagName("space");
			if (nl != null && nl.getLength() > 0) {
				String space = nl.item(0).getTextContent();
				this.space = space;
			}

			// Days
			nl = doc.getElementsByTagName("day");
			for (int i = 0; i < nl.getLength(); i++) {
				String name = nl.item(i).getNodeName();
				// each day carries a "date" attribute and its counters as child elements

				Node attr_date = nl.item(i).getAttributes().getNamedItem("date");
				// For a day without a date attribute, getNamedItem returns null, so this line
				// throws and ends the loop with the days added so far.
				String date = attr_date.getTextContent();

				// Counters missing from a day stay empty strings.
				String downloads = "";
				String profit_dl = "";
				String sales = "";
				String profit_sales = "";
				String profit_refs = "";
				String profit_total = "";

				NodeList nodes = nl.item(i).getChildNodes();
				for (int j = 0; j < nodes.getLength(); j++) {
					String node_name = nodes.item(j).getNodeName();
					if (!node_name.isEmpty() && node_name.contains("downloads")) {
						String _name = nodes.item(j).getTextContent();
						downloads = _name;
					} else if (!node_name.isEmpty() && node_name.contains("profit_dl")) {
						String _size = nodes.item(j).getTextContent();
						profit_dl = _size;
					} else if (!node_name.isEmpty() && node_name.contains("profit_sales")) {
						String _id = nodes.item(j).getTextContent();
						profit_sales = _id;
					} else if (!node_name.isEmpty() && node_name.contains("sales")) {
						String _id = nodes.item(j).getTextContent();
						sales = _id;
					} else if (!node_name.isEmpty() && node_name.contains("profit_refs")) {
						String _id = nodes.item(j).getTextContent();
						profit_refs = _id;
					} else if (!node_name.isEmpty() && node_name.contains("profit_total")) {
						String _id = nodes.item(j).getTextContent();
						profit_total = _id;
					}

				}
				DayStat daystat = new DayStat(date, downloads, profit_dl, sales, profit_sales, profit_refs, profit_total);

				this.stat.add(daystat);
			}

		} catch (Exception e) {
		}
	}

	public void getLimits() {

	}

	/**
	 * Posts op=compile to the upload host with the queue item's sid, the session id, file_id as
	 * fname and the item's folder as fld_id. Returns true only for HTTP 200; the body's content is
	 * not checked, and any exception gives false.
	 */
	public boolean compileFile(QueueItem queueItem, String file_id) {
		HttpPost httppost = new HttpPost(this.upload_url + "/api.cgi");

		try {
			Log.v(TAG, "folder_id:" + Integer.valueOf(queueItem.folder_id).toString());
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("op", "compile"));
			nameValuePairs.add(new BasicNameValuePair("sid", queueItem.sid));
			nameValuePairs.add(new BasicNameValuePair("session_id", this.SessionID));
			nameValuePairs.add(new BasicNameValuePair("fname", file_id));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.valueOf(queueItem.folder_id).toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			BasicClientCookie cookie = new BasicClientCookie("xfss", this.SessionID);
			cookie.setDomain(this.server_domain);
			this.cookieStore.addCookie(cookie);

			httppost.setHeader("User-Agent", this.agent);

			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			// Reading the body to its end releases the connection before the status is returned.
			String str = EntityUtils.toString(entity);
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			Log.i(this.TAG, e.toString());
		}
		return false;
	}

	/**
	 * Parses the bytes into a DOM with a default builder that is not namespace-aware. Returns null
	 * when no builder can be made or the bytes are not readable, well-formed XML. Each caller then
	 * hits a NullPointerException inside its own try block.
	 */
	public Document getDomElement(byte[] data) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();

			doc = db.parse(new ByteArrayInputStream(data));

		} catch (ParserConfigurationException e) {
			Log.e("Error: ", e.getMessage());
			return doc;
		} catch (SAXException e) {
			Log.e("Error: ", e.getMessage());
			return doc;
		} catch (IOException e) {
			Log.e("Error: ", e.getMessage());
			return doc;
		}

		return doc;

	}

}
