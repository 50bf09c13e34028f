/*
 * Wraps a file-hosting server's HTTP API for an Android client. Each call builds a form-encoded
 * POST and sends it through one shared DefaultHttpClient, then either parses the XML reply into a
 * DOM via getDomElement or just drains the body. auth has to run first: it posts the login to
 * server_url, stores SessionID and upload_url from the reply, and fills api_url, which the folder,
 * file and stats calls post to. Those calls attach SessionID as the xfss cookie for server_domain,
 * while compileFile posts to upload_url. Results come back as return values or in the public
 * fields ballance, space, stat and last_error.
 */
package com.ixbetor.xfsuploader;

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
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FileManagerAPI {
    /**
     * Log tag for most messages; some calls log under the literal "XFS" instead.
     */
    public String TAG = "XFS";
    /**
     * Base URL given to the constructor; auth posts the login here and api_url is derived from it.
     */
    public String server_url = "";
    /**
     * Filled by auth from the ServerURL element; compileFile posts to this plus "/api.cgi", so it
     * stays empty until auth has read that element.
     */
    public String upload_url= "";
    /**
     * auth fills this only while it is still empty, so a value assigned before auth is kept.
     */
    public String api_url = "";
    /**
     * Host part of server_url, used as the domain of every session cookie; it stays empty when the
     * constructor cannot parse the URL.
     */
    public String server_domain = "";
    public String agent = "XFS-Mobile";
    public HttpContext localContext;
    public CookieManager manager;
    /**
     * Only getFiles writes this, and nothing clears it after a later successful call.
     */
    public String last_error = "";
    /**
     * Text of the first ballance element seen by getStats; it keeps its old value when a reply
     * lacks that element.
     */
    public String ballance = "";
    public String space = "";
    /**
     * A single client is shared by every call, so the cookies in its store and its connection
     * persist from one request to the next.
     */
    public DefaultHttpClient httpclient = new DefaultHttpClient();
    /**
     * The client's own store, so cookies added here go out with that client's requests.
     */
    public CookieStore cookieStore = httpclient.getCookieStore();

    /**
     * Rebuilt by getStats, one DayStat per day element, in document order.
     */
    public ArrayList<DayStat> stat;

    /**
     * Null until auth reads a SessionID element; every later call sends it as the xfss cookie.
     */
    public String SessionID;

    /**
     * URL.getHost keeps only the host, with no scheme, port or path. A malformed URL is swallowed,
     * so construction never fails, but server_domain then stays empty.
     */
    public FileManagerAPI(String server_url){
        this.server_url = server_url;
        try {
            URL url = new URL(this.server_url);
            server_domain = url.getHost();
        } catch (Exception ex) {
        }

        stat = new ArrayList<DayStat>();
    }

    /**
     * Posts op=api_get_limits with the login and password to server_url. It returns false when any
     * Error element has text, or when a SessionID or ServerURL element is empty. Otherwise it
     * stores both values and returns true. An early false can leave SessionID already set while
     * upload_url and api_url are still unset. Any exception, including a reply that does not
     * parse, is logged and gives false.
     */
    public boolean auth(String user,String pass){
        boolean ret = false;
        Log.v(TAG, "auth"+user);

        // The login goes to the base URL because api_url is only derived further down.
        HttpPost httppost = new HttpPost(server_url);
        Log.v(TAG, this.server_url);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_get_limits"));
            Log.v(TAG, "auth:"+user);
            nameValuePairs.add(new BasicNameValuePair("login", user));
            nameValuePairs.add(new BasicNameValuePair("password", pass));

            // UTF-8 is named so that non-ASCII logins and passwords are sent as UTF-8 rather than
            // in the library's default charset.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            httppost.setHeader("User-Agent", agent);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            byte[] res = EntityUtils.toByteArray(response.getEntity());
            // Decoded with the platform default charset, only for the log line below.
            String r = new String(res);
            Log.v(TAG, r);

            Document doc = getDomElement(res);

            NodeList nl = doc.getElementsByTagName("Error");
            // Returns on the first Error element that has text; an empty Error element does not
            // block login.
            for(int n=0; n<nl.getLength();n++) {
                Node node = nl.item(n);
                if (node.getNodeName().contains("Error")){
                    String err = node.getTextContent();
                    if(!err.isEmpty()) {
                        return false;
                    }
                }
            }

            nl = doc.getElementsByTagName("SessionID");
            // Each non-empty SessionID element overwrites the previous one, so the last one wins.
            // An empty one aborts with false before ServerURL is read.
            for(int n=0; n<nl.getLength();n++) {
                Node node = nl.item(n);
                if (node.getNodeName().contains("SessionID")){
                    String err = node.getTextContent();
                    if(!err.isEmpty()) {
                        SessionID = err.toString();
                    } else {
                        return false;
                    }
                }
            }

            nl = doc.getElementsByTagName("ServerURL");
            // With no ServerURL element at all, upload_url keeps its earlier value and login can
            // still succeed.
            for(int n=0; n<nl.getLength();n++) {
                Node node = nl.item(n);
                if (node.getNodeName().contains("ServerURL")){
                    String err = node.getTextContent();
                    if(!err.isEmpty()) {
                        upload_url = err;
                    } else {
                        return false;
                    }
                }
            }

            if(api_url.isEmpty()){
                api_url=server_url+"/cgi-bin/uapi.cgi";
            }

            if(SessionID.isEmpty())
                return false;
            ret = true;

        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        return ret;
    }

    /**
     * Has no body, so calling it changes nothing; the limits request is made by auth.
     */
    public void getLimits(){

    }

    /**
     * Posts op=api_get_stat to api_url with the session cookie, then reads ballance, space and
     * every day element into stat. Exceptions are swallowed without a log line. A failure before
     * the clear keeps the old stat; a failure partway through the days leaves the days already
     * added.
     */
    public void getStats(){
        Log.v(TAG, "api_url:" +api_url);
        HttpPost httppost = new HttpPost(api_url);
        ArrayList<MyFile> myFiles = new ArrayList<MyFile>();

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_get_stat"));
            // No charset is named here; the only field is the ASCII op, so the default encoding
            // gives the same bytes.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Added again on each call; the cookie store replaces a cookie with the same name,
            // domain and path, so the store does not pile up copies.
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);
            HttpResponse response = httpclient.execute(httppost);
            byte[] res = EntityUtils.toByteArray(response.getEntity());

            String r = new String(res);
            Log.v(TAG, r);

            Document doc = getDomElement(res);

            NodeList nl = doc.getElementsByTagName("ballance");
            if(nl != null && nl.getLength() > 0) {
                ballance = nl.item(0).getTextContent();
                Log.v(TAG, "ballance:"+ballance);
            }

            // Runs only after the reply has parsed and ballance has been read, so a failed request
            // keeps the previous days in place.
            stat.clear();

            nl = doc.getElementsByTagName("space");
            if(nl != null && nl.getLength() > 0) {
                space = nl.item(0).getTextContent();
            }

            nl = doc.getElementsByTagName("day");
            for(int n=0; n<nl.getLength();n++) {
                Node node = nl.item(n);
                String nn = node.getNodeName();

                NamedNodeMap at = node.getAttributes();
                Node attr = at.getNamedItem("date");
                // A day without a date attribute throws here, and the catch ends parsing with the
                // earlier days kept.
                String date = attr.getTextContent();
                // Any value the day element lacks reaches DayStat as an empty string.
                String downloads="",profit_dl="",sales="",profit_sales="",profit_refs="",profit_total="";

                // The child list also holds whitespace text nodes named "#text", which match no
                // branch and are skipped.
                NodeList ln = node.getChildNodes();
                for(int j=0; j<ln.getLength();j++) {
                    Node vl = ln.item(j);
                    String val = vl.getNodeName();

                    // "profit_sales" is checked before "sales" because both contain "sales"
                    if(!val.isEmpty() && val.contains("downloads")){
                        downloads = ln.item(j).getTextContent();
                    } else if(!val.isEmpty() && val.contains("profit_dl")){
                        profit_dl = ln.item(j).getTextContent();
                    } else if(!val.isEmpty() && val.contains("profit_sales")){
                        profit_sales = ln.item(j).getTextContent();
                    } else if(!val.isEmpty() && val.contains("sales")){
                        sales = ln.item(j).getTextContent();
                    } else if(!val.isEmpty() && val.contains("profit_refs")){
                        profit_refs = ln.item(j).getTextContent();
                    } else if(!val.isEmpty() && val.contains("profit_total")){
                        profit_total = ln.item(j).getTextContent();
                    }
                }

                DayStat s = new DayStat(date,downloads,profit_dl,sales,profit_sales,profit_refs,profit_total);
                stat.add(s);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Posts api_get_files for one folder_id. It returns folder entries first, built with true as
     * the third MyFile argument, then file entries built with false. It returns null once an Error
     * element is present and stores that element's text in last_error. On an exception it logs it
     * and returns whatever it has collected so far, which may be an empty list.
     */
    public ArrayList<MyFile> getFiles(int folder_id){
        Log.v(TAG, "api_url:" +api_url);
        HttpPost httppost = new HttpPost(api_url);
        ArrayList<MyFile> myFiles = new ArrayList<MyFile>();

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_get_files"));
            nameValuePairs.add(new BasicNameValuePair("folder_id", Integer.toString(folder_id)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);
            httppost.setHeader("User-Agent", agent);

            Log.v("XFS", "folder_id"+Integer.toString(folder_id));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            byte[] res = EntityUtils.toByteArray(response.getEntity());

            String r = new String(res);

            Document doc = getDomElement(res);

            NodeList nl = doc.getElementsByTagName("Error");
            // Unlike auth, the presence of an Error element fails the call even when its text is
            // empty.
            if(nl != null && nl.getLength() > 0) {
                String err = nl.item(0).getTextContent();
                last_error = err;
                return null;
            }

            // getElementsByTagName searches the whole document in order, so nested Folder elements
            // are collected too.
            nl = doc.getElementsByTagName("Folder");
            for(int n=0; n<nl.getLength();n++) {
                Node node = nl.item(n);
                String nn = node.getNodeName();

                NodeList ln = node.getChildNodes();
                // Any field the element lacks keeps this constructor default.
                MyFile mr = new MyFile("",0,true,0);
                for(int j=0; j<ln.getLength();j++) {
                    Node vl = ln.item(j);
                    String val = vl.getNodeName();

                    // Matching is by substring, so a child named, for example, "ParentFolderId"
                    // would also set the id; "Link" matches any child name that contains it.
                    if(!val.isEmpty() && val.contains("FolderName")){
                        mr.setFilename(ln.item(j).getTextContent());
                    } else if(!val.isEmpty() && val.contains("FolderId")){
                        // Non-numeric text throws NumberFormatException, which ends parsing; the
                        // entries already added are still returned.
                        mr.id=Integer.parseInt(ln.item(j).getTextContent());
                    } else if(!val.isEmpty() && val.contains("Link")){
                        mr.setLink(ln.item(j).getTextContent());
                        Log.v(TAG, mr.link);
                    }
                }
                myFiles.add(mr);
            }

            nl = doc.getElementsByTagName("File");
            String cc = Integer.toString(nl.getLength());
            Log.v(TAG, "Files0:"+cc);

            for(int n=0; n<nl.getLength();n++) {
                Node node = nl.item(n);
                String nn = node.getNodeName();

                NodeList ln = node.getChildNodes();
                MyFile mr = new MyFile("",0,false,0);
                for(int j=0; j<ln.getLength();j++) {
                    Node vl = ln.item(j);
                    String val = vl.getNodeName();
                    if(!val.isEmpty() && val.contains("FileName")){
                        String f = ln.item(j).getTextContent();
                        mr.setFilename(f);
                    } else if(!val.isEmpty() && val.contains("FileSize")){
                        // Parsed as long because file sizes can exceed the int range.
                        mr.filesize=Long.parseLong(ln.item(j).getTextContent());
                    } else if(!val.isEmpty() && val.contains("FileId")){
                        // Non-numeric text throws NumberFormatException, which stops the loop; the
                        // folders and files already added are kept.
                        mr.id=Integer.parseInt(ln.item(j).getTextContent());
                    } else if(!val.isEmpty() && val.contains("FileCreated")){
                        mr.created=ln.item(j).getTextContent();
                    }else if(!val.isEmpty() && val.contains("Link")){
                        mr.setLink(ln.item(j).getTextContent());
                        Log.v(TAG, mr.link);
                    }
                }
                myFiles.add(mr);
            }

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());

        }

        Log.i(TAG, "Files:"+Integer.toString(myFiles.size()));
        return myFiles;
    }

    /**
     * Posts api_folder_links with fld_id and bb, and returns the reply body as raw text without
     * parsing it. Any exception is logged and gives an empty string.
     */
    public String getFolderLinks(int folder_id,int bb){
        String ret = "";
        HttpPost httppost = new HttpPost(api_url);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_folder_links"));
            nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
            nameValuePairs.add(new BasicNameValuePair("bb", Integer.toString(bb)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);

            Log.v("XFS", "folder_id"+Integer.toString(folder_id));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            // EntityUtils.toString uses the charset from the Content-Type header and falls back to
            // ISO-8859-1 when none is given.
            ret = EntityUtils.toString(response.getEntity());

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());

        }

        return ret;
    }

    /**
     * Posts api_folder_create under parent_id. The reply is discarded and failures are only
     * logged, so callers must list the folder again to see the result.
     */
    public void createFolder(String name,int parent_id){
        HttpPost httppost = new HttpPost(api_url);
        ArrayList<MyFile> myFiles = new ArrayList<MyFile>();

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_folder_create"));
            nameValuePairs.add(new BasicNameValuePair("fld_parent_id", Integer.toString(parent_id)));
            nameValuePairs.add(new BasicNameValuePair("fld_name", name));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);

            Log.v("XFS", "folder_id"+Integer.toString(parent_id));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            // Draining the body releases the shared client's connection; if the body were left
            // unread, its next request could not get a connection.
            response.getEntity().consumeContent();

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());

        }

    }

    /**
     * Posts api_folder_rename for folder_id. It reports no result, drains the reply and only logs
     * exceptions.
     */
    public void renameFolder(String name,int folder_id){
        HttpPost httppost = new HttpPost(api_url);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_folder_rename"));
            nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
            nameValuePairs.add(new BasicNameValuePair("fld_name", name));
            // UTF-8 is named so that non-ASCII folder names survive encoding.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);

            Log.v("XFS", "folder_id" + Integer.toString(folder_id));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            response.getEntity().consumeContent();

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());

        }

    }

    /**
     * Posts api_file_rename for file_id with the new name. The reply is drained unread and
     * exceptions are only logged.
     */
    public void renameFile(String name,int file_id){
        HttpPost httppost = new HttpPost(api_url);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_file_rename"));
            nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
            nameValuePairs.add(new BasicNameValuePair("file_name", name));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            response.getEntity().consumeContent();

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
        }
    }

    /**
     * Posts api_del_file for file_id. There is no result, the reply is drained unread and
     * exceptions are only logged.
     */
    public void deleteFile(int file_id){
        HttpPost httppost = new HttpPost(api_url);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_del_file"));
            nameValuePairs.add(new BasicNameValuePair("file_id", Integer.toString(file_id)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            response.getEntity().consumeContent();

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());

        }
    }

    /**
     * Posts api_folder_delete for folder_id. The outcome is not reported and exceptions are only
     * logged.
     */
    public void deleteFolder(int folder_id){
        HttpPost httppost = new HttpPost(api_url);

        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "api_folder_delete"));
            nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.toString(folder_id)));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            response.getEntity().consumeContent();

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());

        }

    }

    /**
     * Posts op=compile to upload_url plus "/api.cgi" with the queue item's sid and folder and the
     * uploaded filename. Only an HTTP 200 status counts as success, and the body is read but not
     * inspected. An empty upload_url leaves the request with no host, so execute throws and the
     * call returns false.
     */
    public boolean compileFile(QueueItem item,String filename){

        HttpPost httppost = new HttpPost(upload_url+"/api.cgi");

        try {
            Log.v(TAG, "folder_id:"+Integer.valueOf(item.folder_id).toString());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("op", "compile"));
            nameValuePairs.add(new BasicNameValuePair("sid", item.sid));
            // The cookie below is scoped to server_domain, so when upload_url is on another host
            // this form field is the only thing carrying the session.
            nameValuePairs.add(new BasicNameValuePair("session_id", SessionID));
            nameValuePairs.add(new BasicNameValuePair("fname", filename));
            nameValuePairs.add(new BasicNameValuePair("fld_id", Integer.valueOf(item.folder_id).toString()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            BasicClientCookie c = new BasicClientCookie("xfss", SessionID);
            c.setDomain(server_domain);
            cookieStore.addCookie(c);

            httppost.setHeader("User-Agent", agent);

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            // Reading the whole body releases the connection before the method returns.
            String r = EntityUtils.toString(response.getEntity());
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;

        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        return false;
    }

    /**
     * Parses the raw bytes, so the parser takes the encoding from the XML declaration or byte
     * order mark. On a configuration, parse or I/O error it logs the message and returns null.
     * Callers then throw on their first use of the document and fall into their own catch.
     */
    public Document getDomElement(byte[] string){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // keep external entities in server responses unresolved
        dbf.setExpandEntityReferences(false);
        try {
            // If either feature is not supported, the error is logged and parsing continues with
            // the factory as configured so far.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
        }
        try {   DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // Only the byte stream is parsed; the InputSource above is never passed to the parser.
            doc = db.parse(new ByteArrayInputStream(string));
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
