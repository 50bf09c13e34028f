/*
 * Stand-in for an XFileSharing site, the server XFS Uploader talks to: a small working
 * replacement that keeps accounts, sessions, folders and files in memory and speaks the
 * site's form-POST protocol (sign-in, uapi.cgi, up.cgi chunks and api.cgi compile).
 * Links serve the files' bytes, and each download is counted for the day's stats.
 * A chunk or compile request it rejects gets status 400.
 *
 * Run: java xfs.XfsSite SITE_URL LOGIN:PASSWORD[:FOLDER] ...
 * An account's optional FOLDER of this machine is copied in as its first files and folders.
 */
package xfs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XfsSite {
	/**
	 * Each download counted for an account's day adds this amount to that day's profit in stats,
	 * so 37 downloads on one day show 0.37.
	 */
	static final double PROFIT_PER_DOWNLOAD = 0.01;

	/**
	 * downloads maps a yyyy-MM-dd date to the number of link hits that day on any file the account
	 * owns; being a TreeMap, stats lists the days in date order.
	 */
	static class Account {
		String password;
		TreeMap<String, Integer> downloads = new TreeMap<String, Integer>();
	}

	/**
	 * An entry of either folders or files, keyed by id; parent is the containing folder's id,
	 * where 0 is the root that has no Item, and code is the random part of a file's public link.
	 */
	static class Item {
		int id, parent;
		String name, code, created;
		byte[] data; // null for a folder
		Account owner;
	}

	private final String site;
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/**
	 * Maps each session id from signIn to its account; nothing removes entries, so a session lasts
	 * until the server stops.
	 */
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	/**
	 * Folders and files draw ids from the one counter nextId, so their ids never clash, and the
	 * TreeMaps list items in creation order.
	 */
	private final Map<Integer, Item> folders = new TreeMap<Integer, Item>();
	private final Map<Integer, Item> files = new TreeMap<Integer, Item>();
	/**
	 * Chunks waiting for compile, keyed by upload sid and then by chunk number, so the inner
	 * TreeMap joins them in numeric order whatever order they arrived in.
	 */
	private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<String, TreeMap<Integer, byte[]>>();
	private int nextId = 1;

	public XfsSite(String site, String... logins) throws IOException {
		this.site = site;
		for (String login : logins) {
			// A limit of 3 keeps colons inside the folder path, so "bob:pw:C:\share" gives bob, pw
			// and C:\share.
			String[] parts = login.split(":", 3);
			Account account = new Account();
			account.password = parts[1];
			accounts.put(parts[0], account);
			if (parts.length > 2)
				copyIn(account, new File(parts[2]), 0);
		}
		URI uri = URI.create(site);
		// The host and port to listen on come from the site URL, so it must name both.
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		String[] logins = new String[args.length - 1];
		System.arraycopy(args, 1, logins, 0, logins.length);
		new XfsSite(args[0], logins);
		System.out.println("XFS site stand-in at " + args[0]);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Adds each subfolder before its contents so they get its new id as parent; sorting fixes the
	 * order, and so the ids, for a given tree.
	 */
	private void copyIn(Account account, File dir, int parent) throws IOException {
		File[] list = dir.listFiles();
		Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory())
				copyIn(account, f, add(account, parent, f.getName(), null).id);
			else
				add(account, parent, f.getName(), Files.readAllBytes(f.toPath()));
		}
	}

	private Item add(Account owner, int parent, String name, byte[] data) {
		Item item = new Item();
		item.id = nextId++;
		item.parent = parent;
		item.name = name;
		item.data = data;
		item.owner = owner;
		// Six random bytes give a 12-character hex link code.
		item.code = token(6);
		item.created = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
		(data == null ? folders : files).put(item.id, item);
		return item;
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	/**
	 * synchronized so only one request at a time touches the plain HashMap and TreeMap state.
	 */
	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String reply;
		// GET serves links; a POST goes by path: up.cgi takes multipart chunks, api.cgi compiles,
		// uapi.cgi runs session operations, and any other path is read as a sign-in form.
		if (ex.getRequestMethod().equals("GET")) {
			reply = download(path, ex);
			// download sends its own response when it returns null; only a folder's link list
			// comes back to be sent below.
			if (reply == null)
				return;
		} else if (path.equals("/cgi-bin/up.cgi")) {
			reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
		} else {
			// ISO-8859-1 maps each byte to one char, so the body survives intact until URLDecoder
			// decodes values as UTF-8.
			Map<String, String> form = form(new String(body, StandardCharsets.ISO_8859_1));
			if (path.equals("/cgi-bin/api.cgi"))
				reply = compile(form);
			else if (path.equals("/cgi-bin/uapi.cgi"))
				reply = api(form, sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie"))));
			else
				reply = signIn(form);
		}
		// Only the exact reply ERROR, from upload or compile, gets 400; XML error replies still go
		// out with 200.
		send(ex, reply.equals("ERROR") ? 400 : 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 drops pairs with no = or an empty name; a repeated key keeps its last value.
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/**
	 * Without a header or an xfss cookie the result is null, and in handle no session maps to it.
	 */
	private static String cookie(String header) {
		if (header != null)
			for (String c : header.split(";"))
				if (c.trim().startsWith("xfss="))
					return c.trim().substring(5);
		return null;
	}

	private static String xml(String tag, Object value) {
		// Only & and < are escaped, which is enough for element text; a null value prints as null.
		return "<" + tag + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</" + tag + ">";
	}

	private String signIn(Map<String, String> form) {
		Account account = accounts.get(form.get("login"));
		// Each successful sign-in makes a new 32-character session, and the account's earlier
		// sessions stay valid.
		if (!"api_get_limits".equals(form.get("op")) || account == null
				|| !account.password.equals(form.get("password")))
			return "<limits>" + xml("Error", "Wrong login or password") + "</limits>";
		String session = token(16);
		sessions.put(session, account);
		return "<limits>" + xml("SessionID", session) + xml("ServerURL", site + "/cgi-bin") + "</limits>";
	}

	/**
	 * Gives the item only when it exists and belongs to this account, so no account sees or
	 * changes another's items.
	 */
	private Item owned(Map<Integer, Item> items, Account account, String id) {
		Item item = items.get(Integer.valueOf(id));
		return item != null && item.owner == account ? item : null;
	}

	private boolean hasFolder(Account account, String id) {
		// Folder 0, the root, exists for every account without an Item.
		return "0".equals(id) || owned(folders, account, id) != null;
	}

	private String api(Map<String, String> form, Account account) {
		if (account == null)
			return "<Files>" + xml("Error", "Session expired") + "</Files>";
		// String.valueOf turns a missing op into "null", so the switch gets no null and falls to
		// Unknown op.
		String op = String.valueOf(form.get("op"));
		switch (op) {
		case "api_get_files": {
			String id = form.get("folder_id");
			if (!hasFolder(account, id))
				return "<Files>" + xml("Error", "No such folder") + "</Files>";
			StringBuilder s = new StringBuilder("<Files>");
			for (Item f : children(folders, account, id))
				s.append("<Folder>").append(xml("FolderName", f.name)).append(xml("FolderId", f.id))
						.append(xml("Link", site + "/folder/" + f.id)).append("</Folder>");
			for (Item f : children(files, account, id))
				s.append("<File>").append(xml("FileName", f.name)).append(xml("FileSize", f.data.length))
						.append(xml("FileId", f.id)).append(xml("FileCreated", f.created))
						.append(xml("Link", site + "/" + f.code)).append("</File>");
			return s.append("</Files>").toString();
		}
		case "api_folder_links":
			return folderLinks(account, form.get("fld_id"));
		case "api_folder_create":
			if (!hasFolder(account, form.get("fld_parent_id")))
				return xml("Error", "No such folder");
			// With fld_parent_id 0 and fld_name docs this adds a root folder and replies
			// <FolderId>n</FolderId> with its new id.
			return xml("FolderId", add(account, Integer.parseInt(form.get("fld_parent_id")), form.get("fld_name"), null).id);
		case "api_folder_rename":
		case "api_file_rename": {
			boolean folder = op.equals("api_folder_rename");
			Item item = owned(folder ? folders : files, account, form.get(folder ? "fld_id" : "file_id"));
			if (item == null)
				return xml("Error", "Not found");
			item.name = form.get(folder ? "fld_name" : "file_name");
			return xml("Status", "OK");
		}
		case "api_del_file": {
			Item file = owned(files, account, form.get("file_id"));
			if (file == null)
				return xml("Error", "Not found");
			// The link stops working at once, since download looks codes up only in files.
			files.remove(file.id);
			return xml("Status", "OK");
		}
		case "api_folder_delete": {
			Item folder = owned(folders, account, form.get("fld_id"));
			if (folder == null)
				return xml("Error", "Not found");
			delete(folder);
			return xml("Status", "OK");
		}
		case "api_get_stat":
			return stats(account);
		default:
			return xml("Error", "Unknown op");
		}
	}

	private List<Item> children(Map<Integer, Item> items, Account account, String parent) {
		List<Item> list = new ArrayList<Item>();
		for (Item item : items.values())
			if (item.owner == account && String.valueOf(item.parent).equals(parent))
				list.add(item);
		return list;
	}

	/**
	 * Removes subfolders first, then the folder's own files, then the folder; removeAll on the
	 * values view deletes those entries from files itself.
	 */
	private void delete(Item folder) {
		for (Item f : children(folders, folder.owner, String.valueOf(folder.id)))
			delete(f);
		files.values().removeAll(children(files, folder.owner, String.valueOf(folder.id)));
		folders.remove(folder.id);
	}

	/**
	 * Lists newline-separated links of the files directly in the folder, not its subfolders; an
	 * empty folder gives an empty string.
	 */
	private String folderLinks(Account account, String id) {
		StringBuilder s = new StringBuilder();
		for (Item f : children(files, account, id))
			s.append(s.length() > 0 ? "\n" : "").append(site).append('/').append(f.code);
		return s.toString();
	}

	private String stats(Account account) {
		long space = 0;
		for (Item f : files.values())
			if (f.owner == account)
				space += f.data.length;
		double balance = 0;
		StringBuilder days = new StringBuilder();
		for (Map.Entry<String, Integer> day : account.downloads.entrySet()) {
			// A day with 250 downloads shows profit 2.50 and adds 2.5 to the balance.
			double profit = day.getValue() * PROFIT_PER_DOWNLOAD;
			balance += profit;
			String money = String.format("%.2f", profit);
			days.append("<day date=\"").append(day.getKey()).append("\">").append(xml("downloads", day.getValue()))
					.append(xml("profit_dl", money)).append(xml("sales", 0)).append(xml("profit_sales", "0.00"))
					.append(xml("profit_refs", "0.00")).append(xml("profit_total", money)).append("</day>");
		}
		// Sales and referral figures are always zero here; space is the byte total of the
		// account's files.
		return "<stat>" + xml("ballance", String.format("$%.2f", balance)) + xml("space", space) + days + "</stat>";
	}

	private String download(String path, HttpExchange ex) throws IOException {
		if (path.startsWith("/folder/")) {
			// Folder pages need no session and list only the folder's direct files.
			Item folder = folders.get(Integer.valueOf(path.substring(8)));
			return folder == null ? "" : folderLinks(folder.owner, String.valueOf(folder.id));
		}
		// Each hit on a file code counts one download for its owner under today's date, whoever
		// asks.
		for (Item f : files.values()) {
			if (path.equals("/" + f.code)) {
				f.owner.downloads.merge(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 1, Integer::sum);
				send(ex, 200, f.data);
				return null;
			}
		}
		send(ex, 404, new byte[0]);
		return null;
	}

	private String upload(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps one char per byte, so binary chunk data converts back unchanged below.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String sid = null, name = null;
		byte[] data = null;
		for (int start = text.indexOf(boundary); start >= 0;) {
			// A part ends at the CRLF before the next boundary, and the loop stops when no later
			// boundary follows.
			int next = text.indexOf("\r\n" + boundary, start + boundary.length());
			if (next < 0)
				break;
			int head = text.indexOf("\r\n\r\n", start);
			String headers = text.substring(start, head);
			String content = text.substring(head + 4, next);
			if (headers.contains("name=\"sid\""))
				sid = content;
			else if (headers.contains("name=\"file\"")) {
				name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				data = content.getBytes(StandardCharsets.ISO_8859_1);
			}
			// Skipping the CRLF puts start on the next boundary.
			start = next + 2;
		}
		// The file part's filename holds the chunk number after file_, so file_3 is stored as
		// chunk 3 of its sid; a repeated number replaces the earlier chunk.
		if (sid == null || data == null || !name.startsWith("file_"))
			return "ERROR";
		chunks.computeIfAbsent(sid, k -> new TreeMap<Integer, byte[]>()).put(Integer.valueOf(name.substring(5)), data);
		return "OK";
	}

	private String compile(Map<String, String> form) throws IOException {
		Account account = sessions.get(form.get("session_id"));
		TreeMap<Integer, byte[]> parts = chunks.get(form.get("sid"));
		if (!"compile".equals(form.get("op")) || account == null || parts == null
				|| !hasFolder(account, form.get("fld_id")))
			return "ERROR";
		// Chunks are dropped only after the checks pass, so a rejected compile leaves them in
		// place.
		chunks.remove(form.get("sid"));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts.values())
			joined.write(part);
		Item file = add(account, Integer.parseInt(form.get("fld_id")), form.get("fname"), joined.toByteArray());
		// The reply is the bare link of the new file, not XML.
		return site + "/" + file.code;
	}
}
