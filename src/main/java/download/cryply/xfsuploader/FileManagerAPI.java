/*
 * Wraps a file server's HTTP API for the app. auth posts the login to server_url, reads SessionID
 * and ServerURL from the XML reply, and fills the session fields that every later call relies on,
 * so it must succeed first. Each other call builds a form-encoded POST with an op name and puts
 * the session into an xfss cookie on server_domain in the shared client's cookie store. It sends
 * the POST to api_url, or to upload_url for compileFile. XML replies go through getDomElement;
 * getStats fills ballance, space and stat, and getFiles returns MyFile entries, while failures are
 * logged and turned into false, null, an empty string or a partial result instead of being thrown.
 */
package download.cryply.xfsuploader;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URL;
import java.util.ArrayList;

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
	 * server_url is the base given to the constructor; upload_url and api_url stay empty until
	 * auth fills them, from the reply and from server_url.
	 */
	public String server_url, upload_url, api_url, server_domain;
	/**
	 * last_error holds the Error text from the latest getFiles that got one, and it is not cleared
	 * by a later success.
	 */
	public String agent, last_error;
	/**
	 * Raw text of the first ballance and space elements from the last getStats; both are empty
	 * until then.
	 */
	public String ballance, space;
	/**
	 * Per-day rows from the last getStats whose reply parsed; the same list object is cleared and
	 * refilled each time.
	 */
	public ArrayList<DayStat> stat;
	public HttpContext localContext;
	/**
	 * One client serves every call, so its cookie store carries the session from request to
	 * request.
	 */
	public DefaultHttpClient httpclient;
	/**
	 * This is the client's own store; each request adds the xfss cookie here before it executes.
	 */
	public CookieStore cookieStore;
	public CookieManager manager;
	public String TAG = "XFS";
	/**
	 * Set by auth from the SessionID element; it is sent as the xfss cookie and, in compileFile,
	 * also as a form field.
	 */
	public String SessionID;

	public FileManagerAPI(String url) {
		agent = "XFS-Mobile";
		upload_url = "";
		api_url = "";

		last_error = "";
		ballance = "";
		space = "";
		this.server_url = url;
		this.server_domain = "";

		// If url cannot be parsed, server_domain stays empty and the session cookies are added
		// with an empty domain.
		try {
			URL serverUrl = new URL(this.server_url);
			this.server_domain = serverUrl.getHost();
		} catch (Exception e) {
		}

		httpclient = new DefaultHttpClient();
		cookieStore = httpclient.getCookieStore();

		this.stat = new ArrayList<DayStat>();
	}

	/**
	 * Returns true only when the reply has no Error with text, every SessionID and ServerURL
	 * element is non-empty, and SessionID ends up non-empty. Any exception, including one caused
	 * by a failed parse that leaves doc null, yields false.
	 */
	public boolean auth(String login, String password) {
		Log.v(TAG, "auth" + login);

		HttpPost httppost = new HttpPost(this.server_url);
		Log.v(TAG, this.server_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_get_limits"));

			Log.v(TAG, "auth:" + login);

			nameValuePairs.add(new BasicNameValuePair("login", login));
			nameValuePairs.add(new BasicNameValuePair("password", password));

			// UTF-8 encoding lets non-ASCII logins and passwords reach the server intact.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			byte[] responseData = EntityUtils.toByteArray(response.getEntity());
			String result = new String(responseData);

			Log.v(TAG, result);

			Document doc = getDomElement(responseData);

			// Any Error element with text ends the login at once, before SessionID or upload_url
			// are touched.
			NodeList errors = doc.getElementsByTagName("Error");
			for (int i = 0; i < errors.getLength(); i++) {
				if (errors.item(i).getNodeName().contains("Error")) {
					String val = errors.item(i).getTextContent();
					if (!val.isEmpty()) {
						return false;
					}
				}
			}

			// With several SessionID elements the last one wins, and an empty one fails the login
			// even if an earlier one was already stored.
			NodeList sessionIds = doc.getElementsByTagName("SessionID");
			for (int i = 0; i < sessionIds.getLength(); i++) {
				if (sessionIds.item(i).getNodeName().contains("SessionID")) {
					String val = sessionIds.item(i).getTextContent();
					if (!val.isEmpty()) {
						this.SessionID = val;
					} else {
						return false;
					}
				}
			}

			// ServerURL becomes upload_url, the base that compileFile appends /api.cgi to.
			NodeList serverUrls = doc.getElementsByTagName("ServerURL");
			for (int i = 0; i < serverUrls.getLength(); i++) {
				if (serverUrls.item(i).getNodeName().contains("ServerURL")) {
					String val = serverUrls.item(i).getTextContent();
					if (!val.isEmpty()) {
						this.upload_url = val;
					} else {
						return false;
					}
				}
			}

			// set API URL
			if (this.api_url.isEmpty()) {
				this.api_url = this.server_url + "/cgi-bin/uapi.cgi";
			}

			// If the reply had no SessionID element, the field keeps its earlier value; when that
			// is null, this line throws and the catch below returns false.
			if (this.SessionID.isEmpty()) {
				return false;
			}

			return true;
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}

		return false;
	}

	public void getLimits() {
	}

	/**
	 * Needs a prior auth for api_url and SessionID. On failure it returns silently, leaving the
	 * fields unchanged or only partly updated.
	 */
	public void getStats() {
		Log.v(TAG, "api_url:" + this.api_url);
		HttpPost httppost = new HttpPost(this.api_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_get_stat"));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// The session travels in the xfss cookie; adding it on every call replaces the earlier
			// cookie with the same name and domain in the store.
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			byte[] responseData = EntityUtils.toByteArray(response.getEntity());
			String result = new String(responseData);

			Log.v(TAG, result);

			Document doc = getDomElement(responseData);

			NodeList ballances = doc.getElementsByTagName("ballance");
			if (ballances != null && ballances.getLength() > 0) {
				this.ballance = ballances.item(0).getTextContent();
				Log.v(TAG, "ballance:" + this.ballance);
			}

			// stat is emptied only after the reply has parsed, so a network or parse failure keeps
			// the previous days.
			this.stat.clear();

			NodeList spaces = doc.getElementsByTagName("space");
			if (spaces != null && spaces.getLength() > 0) {
				this.space = spaces.item(0).getTextContent();
			}

			NodeList days = doc.getElementsByTagName("day");

			for (int i = 0; i < days.getLength(); i++) {
				// A day without a date attribute throws here, which ends the loop and leaves only
				// the days read so far in stat.
				String date = days.item(i).getAttributes().getNamedItem("date")
						.getTextContent();
				String profit_dl = "";
				String profit_sales = "";
				String profit_refs = "";
				String profit_total = "";
				String downloads = "";
				String sales = "";
				NodeList children = days.item(i).getChildNodes();

				// Names are matched with contains, so the order of tests matters: profit_sales is
				// tested before sales, because a profit_sales node also contains "sales" and would
				// otherwise fill sales. Fields with no matching child stay empty.
				for (int j = 0; j < children.getLength(); j++) {
					String node = children.item(j).getNodeName();
					if (!node.isEmpty() && node.contains("downloads")) {
						downloads = children.item(j).getTextContent();
					} else if (!node.isEmpty() && node.contains("profit_dl")) {
						profit_dl = children.item(j).getTextContent();
					} else if (!node.isEmpty() && node.contains("profit_sales")) {
						profit_sales = children.item(j).getTextContent();
					} else if (!node.isEmpty() && node.contains("sales")) {
						sales = children.item(j).getTextContent();
					} else if (!node.isEmpty() && node.contains("profit_refs")) {
						profit_refs = children.item(j).getTextContent();
					} else if (!node.isEmpty() && node.contains("profit_total")) {
						profit_total = children.item(j).getTextContent();
					}
				}

				DayStat st = new DayStat(date, downloads, profit_dl, sales,
						profit_sales, profit_refs, profit_total);
				this.stat.add(st);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns all folders first, then all files, as MyFile entries. It returns null when the reply
	 * has an Error element, with its text in last_error. After an exception, the list holds
	 * whatever was added before it.
	 */
	public ArrayList<MyFile> getFiles(int folder_id) {
		Log.v(TAG, "api_url:" + this.api_url);
		HttpPost httppost = new HttpPost(this.api_url);

		ArrayList<MyFile> list = new ArrayList<MyFile>();

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op", "api_get_files"));
			nameValuePairs.add(new BasicNameValuePair("folder_id", Integer
					.toString(folder_id)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);

			Log.v("XFS", "folder_id" + Integer.toString(folder_id));

			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			byte[] responseData = EntityUtils.toByteArray(response.getEntity());

			Document doc = getDomElement(responseData);

			// Unlike auth, any Error element counts here, even an empty one.
			NodeList errors = doc.getElementsByTagName("Error");
			if (errors != null && errors.getLength() > 0) {
				this.last_error = errors.item(0).getTextContent();
				return null;
			}

			NodeList folders = doc.getElementsByTagName("Folder");

			for (int i = 0; i < folders.getLength(); i++) {
				NodeList children = folders.item(i).getChildNodes();

				// Folders get isFolder true and size 0; their id, name and link come from the
				// FolderId, FolderName and Link children.
				MyFile elem = new MyFile("", 0, true, 0);

				for (int j = 0; j < children.getLength(); j++) {
					String node = children.item(j).getNodeName();
					if (!node.isEmpty() && node.contains("FolderName")) {
						elem.setFilename(children.item(j).getTextContent());
					} else if (!node.isEmpty() && node.contains("FolderId")) {
						// A non-numeric FolderId throws NumberFormatException, which abandons the
						// rest of the parse and returns the partial list.
						elem.id = Integer.parseInt(children.item(j).getTextContent());
					} else if (!node.isEmpty() && node.contains("Link")) {
						elem.setLink(children.item(j).getTextContent());
						Log.v(TAG, elem.link);
					}
				}

				list.add(elem);
			}

			NodeList files = doc.getElementsByTagName("File");
			Log.v(TAG, "Files0:" + Integer.toString(files.getLength()));

			for (int i = 0; i < files.getLength(); i++) {
				NodeList children = files.item(i).getChildNodes();

				MyFile elem = new MyFile("", 0, false, 0);

				for (int j = 0; j < children.getLength(); j++) {
					String node = children.item(j).getNodeName();
					// setFilename also derives ftype from the file name's extension.
					if (!node.isEmpty() && node.contains("FileName")) {
						elem.setFilename(children.item(j).getTextContent());
					} else if (!node.isEmpty() && node.contains("FileSize")) {
						// FileSize is parsed as a long, so sizes beyond the int range are kept.
						elem.filesize = Long.parseLong(children.item(j)
								.getTextContent());
					} else if (!node.isEmpty() && node.contains("FileId")) {
						elem.id = Integer.parseInt(children.item(j).getTextContent());
					} else if (!node.isEmpty() && node.contains("FileCreated")) {
						elem.created = children.item(j).getTextContent();
					} else if (!node.isEmpty() && node.contains("Link")) {
						elem.setLink(children.item(j).getTextContent());
						Log.v(TAG, elem.link);
					}
				}

				list.add(elem);
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}

		Log.i(TAG, "Files:" + Integer.toString(list.size()));
		return list;
	}

	/**
	 * Returns the raw reply body for folder fld_id, with bb passed through unchanged, or an empty
	 * string if the request fails.
	 */
	public String getFolderLinks(int folder_id, int bb) {
		String responseString = "";
		HttpPost httppost = new HttpPost(this.api_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op",
					"api_folder_links"));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer
					.toString(folder_id)));
			nameValuePairs.add(new BasicNameValuePair("bb", Integer.toString(bb)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);
			Log.v("XFS", "folder_id" + Integer.toString(folder_id));
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			responseString = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}

		return responseString;
	}

	/**
	 * The reply is only consumed to release the connection. Success is not checked, and failures
	 * are just logged.
	 */
	public void createFolder(String name, int parent_id) {
		HttpPost httppost = new HttpPost(this.api_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op",
					"api_folder_create"));
			nameValuePairs.add(new BasicNameValuePair("fld_parent_id", Integer
					.toString(parent_id)));
			nameValuePairs.add(new BasicNameValuePair("fld_name", name));

			// UTF-8 keeps non-ASCII folder names intact; the calls that send only numbers use the
			// default charset.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);
			Log.v("XFS", "folder_id" + Integer.toString(parent_id));
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}

	/**
	 * Same request shape as createFolder, with fld_id naming the folder to rename.
	 */
	public void renameFolder(String name, int folder_id) {
		HttpPost httppost = new HttpPost(this.api_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op",
					"api_folder_rename"));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer
					.toString(folder_id)));
			nameValuePairs.add(new BasicNameValuePair("fld_name", name));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);
			Log.v("XFS", "folder_id" + Integer.toString(folder_id));
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}
	
	/**
	 * Renames a file by file_id using the file_name field; as with the other void calls, the
	 * outcome is not reported.
	 */
	public void renameFile(String name, int file_id) {
		HttpPost httppost = new HttpPost(this.api_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op",
					"api_file_rename"));
			nameValuePairs.add(new BasicNameValuePair("file_id", Integer
					.toString(file_id)));
			nameValuePairs.add(new BasicNameValuePair("file_name", name));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}
	
	
	/**
	 * Sends api_del_file for one file_id, then consumes the body to free the connection.
	 */
	public void deleteFile(int file_id) {
		HttpPost httppost = new HttpPost(this.api_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op",
					"api_del_file"));
			nameValuePairs.add(new BasicNameValuePair("file_id", Integer
					.toString(file_id)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}
	
	/**
	 * Same pattern as deleteFile, using the api_folder_delete op and fld_id.
	 */
	public void deleteFolder(int folder_id) {
		HttpPost httppost = new HttpPost(this.api_url);

		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op",
					"api_folder_delete"));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer
					.toString(folder_id)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}

	/**
	 * Posts to upload_url plus /api.cgi, so auth must have set upload_url; sid and folder_id come
	 * from the queued item. Returns true on HTTP 200 alone, since the body is read but its content
	 * is not checked.
	 */
	public boolean compileFile(QueueItem item, String file_name) {
		HttpPost httppost = new HttpPost(this.upload_url + "/api.cgi");

		try {
			Log.v(TAG, "folder_id:" + Integer.valueOf(item.folder_id).toString());
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			nameValuePairs.add(new BasicNameValuePair("op", "compile"));
			nameValuePairs.add(new BasicNameValuePair("sid", item.sid));
			// The session goes both into session_id and into the xfss cookie; the cookie is scoped
			// to server_domain, which may differ from the upload host.
			nameValuePairs.add(new BasicNameValuePair("session_id",
					this.SessionID));
			nameValuePairs.add(new BasicNameValuePair("fname", file_name));
			nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.valueOf(item.folder_id).toString()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			BasicClientCookie cookie = new BasicClientCookie("xfss",
					this.SessionID);
			cookie.setDomain(this.server_domain);
			cookieStore.addCookie(cookie);
			httppost.setHeader("User-Agent", this.agent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			String responseString = EntityUtils.toString(response.getEntity());
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Returns null when the builder cannot be made or the bytes cannot be parsed. Callers then
	 * fail at their first getElementsByTagName and end in their own catch.
	 */
	public Document getDomElement(byte[] response) {
		Document doc = null;
		DocumentBuilder db;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities in server responses
		try {
			// If the parser rejects these features, the catch leaves its defaults in place and
			// parsing still goes ahead.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new ByteArrayInputStream(response));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			Log.e("Error: ", e.getMessage());
		} catch (SAXException e) {
			Log.e("Error: ", e.getMessage());
		} catch (IOException e) {
			Log.e("Error: ", e.getMessage());
		}
		// return XML DOM
		return doc;
	}
}
