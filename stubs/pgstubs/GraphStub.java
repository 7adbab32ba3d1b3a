// Stand-in for Microsoft Graph and the SharePoint REST folder API, not part of the gateway: it keeps users, their drives (items with content) and mail folders on this machine.
package pgstubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves, on {@code http://127.0.0.1:<port>}, the Graph routes the gateway sends under {@code /v1.0} (the value for
 * its graphBaseUrl setting, {@link #getGraphBaseUrl()}) and the SharePoint REST folder routes under
 * {@code /personal/<site>/_api/} (the root is the token's sharePointUrl, {@link #getSharePointUrl()}):
 * <ul>
 * <li>{@code GET /users?$filter=mail eq '<v>'} (or {@code userPrincipalName eq}) {@code &$top=n}; {@code GET /users/{id}}
 * (id, mail or user principal name), {@code /users/{id}/drives} (each user has the drive "Documents" and the drive
 * "PB", whose webUrl ends in /PB), {@code /users/{id}/drive} (Documents).</li>
 * <li>Drive items, under {@code /drives/{d}}, {@code /users/{u}/drive} or {@code /users/{u}/drives/{d}}: {@code root},
 * {@code root:/{path}[:]}, {@code items/{id}} (GET, DELETE 204); {@code .../children} (GET; POST creates a folder,
 * 409 if the name is taken); {@code .../content} (GET the bytes; PUT creates or replaces the file, creating missing
 * folders, 201 or 200); {@code root:/{path}:/createUploadSession} (the {@code microsoft.graph.} prefix is accepted;
 * conflictBehavior fail answers 409 for an existing file) then PUTs of {@code Content-Range} slices to the uploadUrl
 * (202 with nextExpectedRanges, then 201 with the item); {@code search(q='<v>')}: the items whose name contains v.
 * Folders carry {@code folder.childCount}; items carry {@code parentReference.path}.</li>
 * <li>Mail: {@code /users/{u}/mailFolders} (the top folders), {@code mailFolders/delta} (every folder of the
 * mailbox, with an {@code @odata.deltaLink}), {@code mailFolders/{id}} (also the root, "Top of Information Store"),
 * {@code mailFolders/{id}/childFolders} and {@code mailFolders/{id}/childFolders/delta}.</li>
 * <li>SharePoint: {@code GET /personal/<site>/_api/web/GetFolderByServerRelativeUrl('<folder>')} (the site is the
 * mail with @ and . as _; the folder is {@code [Documents/]<library>/<path>} or its server relative url), with
 * {@code $expand=Folders}; {@code .../ItemCount}, {@code .../Folders}, {@code .../Files}; odata=verbose shapes.</li>
 * </ul>
 * No token is asked for. Answers never carry {@code @odata.nextLink}; unknown items answer Graph's 404 error JSON,
 * unknown routes 400.
 */
public class GraphStub {

	public static final String VERSION = "/v1.0";
	public static final String PB = "PB";
	public static final String DOCUMENTS = "Documents";
	public static final String TOP_OF_INFORMATION_STORE = "Top of Information Store";

	private static final Pattern USER = Pattern.compile("^/users/([^/]+)(/.*)?$");
	private static final Pattern DRIVE = Pattern.compile("^/drives/([^/]+)(/.*)?$");
	private static final Pattern ITEM = Pattern.compile("^items/([^/]+)(?:/(.*))?$");
	private static final Pattern SEARCH = Pattern.compile("^(?:root/)?(?:microsoft\\.graph\\.)?search\\(q='(.*)'\\)$");
	private static final Pattern FILTER = Pattern
			.compile("^\\s*(mail|userPrincipalName)\\s+eq\\s+'((?:[^']|'')*)'\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern SP_FOLDER = Pattern.compile(
			"^/personal/([^/]+)/_api/web/GetFolderByServerRelative(?:Url|Path)\\((?:decodedurl=)?'((?:[^']|'')*)'\\)(?:/(\\w+))?/?$",
			Pattern.CASE_INSENSITIVE);
	private static final int MAX_LOGGED_REQUESTS = 10000;
	private static final Pattern CONTENT_RANGE = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");

	/** A user with his drives and mailbox. */
	public static class GraphUser {
		public final String id;
		public final String mail;
		final Map<String, Drive> drives = new LinkedHashMap<String, Drive>();
		final Map<String, MailFolder> mailFolders = new LinkedHashMap<String, MailFolder>();
		MailFolder mailRoot;

		GraphUser(String id, String mail) {
			this.id = id;
			this.mail = mail;
		}

		String site() {
			return mail.replaceAll("[@.]", "_");
		}
	}

	/** A document library. */
	public static class Drive {
		public final String id;
		public final String name;
		final GraphUser owner;
		Item root;

		Drive(String id, String name, GraphUser owner) {
			this.id = id;
			this.name = name;
			this.owner = owner;
		}
	}

	/** A file (content) or a folder (children, by lower-case name). */
	public static class Item {
		public final String id;
		public final String name;
		final Item parent;
		final Drive drive;
		final Map<String, Item> children;
		byte[] content;
		final Instant created = Instant.now();
		Instant modified = created;

		Item(String id, String name, Item parent, Drive drive, boolean folder) {
			this.id = id;
			this.name = name;
			this.parent = parent;
			this.drive = drive;
			this.children = folder ? new LinkedHashMap<String, Item>() : null;
		}

		public boolean isFolder() {
			return children != null;
		}

		/** the path below the drive root, "" for the root */
		String path() {
			return parent == null ? "" : (parent.parent == null ? "" : parent.path() + "/") + name;
		}
	}

	/** A mail folder. */
	public static class MailFolder {
		public final String id;
		public final String displayName;
		final String parentFolderId;
		final List<MailFolder> children = new ArrayList<MailFolder>();

		MailFolder(String id, String displayName, String parentFolderId) {
			this.id = id;
			this.displayName = displayName;
			this.parentFolderId = parentFolderId;
		}
	}

	private static class UploadSession {
		final Drive drive;
		final String path;
		final boolean failOnConflict;
		final long total;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		UploadSession(Drive drive, String path, boolean failOnConflict, long total) {
			this.drive = drive;
			this.path = path;
			this.failOnConflict = failOnConflict;
			this.total = total;
		}
	}

	private static class Answer {
		final int status;
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final Map<String, GraphUser> users = new LinkedHashMap<String, GraphUser>();
	private final Map<String, Drive> drives = new LinkedHashMap<String, Drive>();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private final Map<String, UploadSession> sessions = new LinkedHashMap<String, UploadSession>();
	private final List<String> requests = new ArrayList<String>();
	private long lastId;
	private HttpServer server;

	/** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "graph-stub");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the gateway's graphBaseUrl setting. */
	public String getGraphBaseUrl() {
		return "http://127.0.0.1:" + getPort() + VERSION;
	}

	/** The value for the tokens' sharePointUrl (and the MS app setting clientResourceURL). */
	public String getSharePointUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** "METHOD path?query" of the requests so far (the last 10000). */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	/** Adds a user with the drives Documents and PB and an empty mailbox; returns his id. */
	public synchronized String addUser(String mail) {
		GraphUser user = new GraphUser(newId("user"), mail);
		users.put(user.id, user);
		addDrive(user, DOCUMENTS);
		addDrive(user, PB);
		user.mailRoot = new MailFolder(newId("mailfolder"), TOP_OF_INFORMATION_STORE, newId("mailbox"));
		return user.id;
	}

	/** The id of the user's drive with this name, null if there is none. */
	public synchronized String getDriveId(String mail, String driveName) {
		Drive drive = drive(mail, driveName);
		return drive == null ? null : drive.id;
	}

	/** Creates the folder (and its missing parents) in the user's drive; returns its id. */
	public synchronized String addFolder(String mail, String driveName, String path) {
		return folders(drive(mail, driveName), segments(path)).id;
	}

	/** Creates or replaces the file (creating missing folders); returns its id. */
	public synchronized String addFile(String mail, String driveName, String path, byte[] content) {
		return putFile(drive(mail, driveName), path, content).id;
	}

	/** The content of the file, null if there is no such file. */
	public synchronized byte[] getContent(String mail, String driveName, String path) {
		Item item = resolve(drive(mail, driveName), path);
		return item == null || item.isFolder() ? null : item.content.clone();
	}

	/** The paths of the items with this name in the user's drive. */
	public synchronized List<String> find(String mail, String driveName, String name) {
		Drive drive = drive(mail, driveName);
		List<String> paths = new ArrayList<String>();
		for (Item item : items.values()) {
			if (item.drive == drive && item.parent != null && item.name.equals(name)) {
				paths.add(item.path());
			}
		}
		return paths;
	}

	/** Whether the file or folder exists. */
	public synchronized boolean exists(String mail, String driveName, String path) {
		return resolve(drive(mail, driveName), path) != null;
	}

	/** Adds a mail folder under the folder parentId (null: the top of the mailbox); returns its id. */
	public synchronized String addMailFolder(String mail, String parentId, String displayName) {
		GraphUser user = findUser(mail);
		MailFolder parent = parentId == null ? user.mailRoot : user.mailFolders.get(parentId);
		MailFolder folder = new MailFolder(newId("mailfolder"), displayName, parent.id);
		parent.children.add(folder);
		user.mailFolders.put(folder.id, folder);
		return folder.id;
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			Answer answer;
			synchronized (this) {
				String rawQuery = exchange.getRequestURI().getRawQuery();
				if (requests.size() == MAX_LOGGED_REQUESTS) {
					requests.remove(0);
				}
				requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
				answer = route(method, path, query, exchange.getRequestHeaders().getFirst("Content-Range"), body);
			}
			if (answer.contentType != null) {
				exchange.getResponseHeaders().set("Content-Type", answer.contentType);
			}
			if (answer.body == null || answer.body.length == 0) {
				exchange.sendResponseHeaders(answer.status, -1);
			} else {
				exchange.sendResponseHeaders(answer.status, answer.body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer.body);
			}
		} catch (RuntimeException e) {
			// Any RuntimeException during routing becomes a 500 whose body is the exception's text
			// as plain bytes. Graph answers server errors with its JSON error object instead.
			byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, text.length);
			exchange.getResponseBody().write(text);
		} finally {
			exchange.close();
		}
	}

	private Answer route(String method, String path, Map<String, String> query, String contentRange, byte[] body) {
		if (path.startsWith("/upload/")) {
			return uploadSlice(method, path.substring("/upload/".length()), contentRange, body);
		}
		if (path.contains("/_api/")) {
			return sharePoint(method, path, query);
		}
		if (!path.startsWith(VERSION + "/")) {
			return error(400, "BadRequest", "Invalid version or resource: " + path);
		}
		return graph(method, path.substring(VERSION.length()), query, body);
	}

	private Answer graph(String method, String path, Map<String, String> query, byte[] body) {
		if (path.equals("/users")) {
			return listUsers(query);
		}
		Matcher m = USER.matcher(path);
		if (m.matches()) {
			GraphUser user = findUser(m.group(1));
			if (user == null) {
				return error(404, "Request_ResourceNotFound", "Resource '" + m.group(1) + "' does not exist");
			}
			String rest = m.group(2) == null ? "" : m.group(2);
			if (rest.isEmpty()) {
				return json(200, userJson(user));
			}
			if (rest.equals("/drives")) {
				JsonArray value = new JsonArray();
				for (Drive drive : user.drives.values()) {
					value.add(driveJson(drive));
				}
				return json(200, collection(value));
			}
			if (rest.equals("/drive")) {
				return json(200, driveJson(user.drives.get(DOCUMENTS.toLowerCase(Locale.ROOT))));
			}
			if (rest.startsWith("/drive/")) {
				return driveRequest(method, user.drives.get(DOCUMENTS.toLowerCase(Locale.ROOT)), rest.substring(6), body);
			}
			if (rest.startsWith("/mailFolders")) {
				return mail(method, user, rest.substring("/mailFolders".length()));
			}
			m = DRIVE.matcher(rest);
			if (!m.matches()) {
				return unsupported(path);
			}
			path = rest;
		}
		m = DRIVE.matcher(path);
		if (m.matches()) {
			Drive drive = drives.get(m.group(1));
			if (drive == null) {
				return error(404, "itemNotFound", "Drive not found: " + m.group(1));
			}
			if (m.group(2) == null || m.group(2).equals("/")) {
				return json(200, driveJson(drive));
			}
			return driveRequest(method, drive, m.group(2), body);
		}
		return unsupported(path);
	}

	private Answer listUsers(Map<String, String> query) {
		List<GraphUser> found = new ArrayList<GraphUser>(users.values());
		String filter = query.get("$filter");
		if (filter != null) {
			Matcher m = FILTER.matcher(filter);
			if (!m.matches()) {
				return error(400, "BadRequest", "Unsupported filter: " + filter);
			}
			String value = m.group(2).replace("''", "'");
			found.clear();
			for (GraphUser user : users.values()) {
				if (user.mail.equalsIgnoreCase(value)) {
					found.add(user);
				}
			}
		}
		int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : found.size();
		JsonArray value = new JsonArray();
		for (GraphUser user : found.subList(0, Math.min(top, found.size()))) {
			value.add(userJson(user));
		}
		return json(200, collection(value));
	}

	/** rest: "/root...", "/items/...", "/search(...)" */
	private Answer driveRequest(String method, Drive drive, String rest, byte[] body) {
		String r = rest.startsWith("/") ? rest.substring(1) : rest;
		Matcher m = SEARCH.matcher(r);
		if (m.matches()) {
			return search(drive, m.group(1).replace("''", "'"));
		}
		if (r.equals("root") || r.startsWith("root/")) {
			return itemRequest(method, drive.root, action(r.substring(4)), body);
		}
		if (r.startsWith("root:")) {
			String s = r.substring(5);
			int colon = s.indexOf(':');
			String itemPath = colon < 0 ? s : s.substring(0, colon);
			String action = colon < 0 ? "" : action(s.substring(colon + 1));
			if (action.equals("content") && method.equals("PUT")) {
				Item existing = resolve(drive, itemPath);
				if (existing != null && existing.isFolder()) {
					return error(409, "nameAlreadyExists", "A folder has this name");
				}
				return json(existing == null ? 201 : 200, itemJson(putFile(drive, itemPath, body)));
			}
			if (action.equals("createUploadSession") && method.equals("POST")) {
				return createUploadSession(drive, itemPath, body);
			}
			Item item = resolve(drive, itemPath);
			if (item == null) {
				return error(404, "itemNotFound", "The resource could not be found.");
			}
			return itemRequest(method, item, action, body);
		}
		m = ITEM.matcher(r);
		if (m.matches()) {
			Item item = items.get(m.group(1));
			if (item == null || item.drive != drive) {
				return error(404, "itemNotFound", "The resource could not be found.");
			}
			return itemRequest(method, item, action(m.group(2) == null ? "" : m.group(2)), body);
		}
		return unsupported(rest);
	}

	private Answer itemRequest(String method, Item item, String action, byte[] body) {
		if (action.isEmpty() && method.equals("GET")) {
			return json(200, itemJson(item));
		}
		if (action.isEmpty() && method.equals("DELETE")) {
			if (item.parent == null) {
				return error(403, "accessDenied", "The root cannot be deleted");
			}
			delete(item);
			return new Answer(204, null, null);
		}
		if (action.equals("children") && item.isFolder() && method.equals("GET")) {
			JsonArray value = new JsonArray();
			for (Item child : item.children.values()) {
				value.add(itemJson(child));
			}
			return json(200, collection(value));
		}
		if (action.equals("children") && item.isFolder() && method.equals("POST")) {
			JsonObject request = parse(body);
			String name = request.get("name").getAsString();
			// The body's @microsoft.graph.conflictBehavior is ignored here, so a taken name always
			// gives 409. Graph honours that property when creating a folder, for example renaming
			// or replacing.
			if (item.children.containsKey(name.toLowerCase(Locale.ROOT))) {
				return error(409, "nameAlreadyExists", "An item with the same name already exists.");
			}
			return json(201, itemJson(add(item, name, request.has("folder"))));
		}
		// The bytes come back directly with 200. Graph answers a GET of /content with a 302
		// redirect to a download URL that the client must follow.
		if (action.equals("content") && !item.isFolder() && method.equals("GET")) {
			return new Answer(200, "application/octet-stream", item.content.clone());
		}
		if (action.equals("content") && !item.isFolder() && method.equals("PUT")) {
			item.content = body;
			item.modified = Instant.now();
			return json(200, itemJson(item));
		}
		return error(400, "invalidRequest", method + " " + action + " is not supported on " + item.name);
	}

	private Answer search(Drive drive, String q) {
		JsonArray value = new JsonArray();
		// Only item names are matched, as a case-insensitive substring. Graph's drive search also
		// matches metadata and file content.
		for (Item item : items.values()) {
			if (item.drive == drive && item.parent != null
					&& item.name.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
				value.add(itemJson(item));
			}
		}
		return json(200, collection(value));
	}

	private Answer createUploadSession(Drive drive, String path, byte[] body) {
		JsonObject request = body.length == 0 ? new JsonObject() : parse(body);
		JsonObject item = request.has("item") ? request.getAsJsonObject("item") : new JsonObject();
		boolean fail = item.has("@microsoft.graph.conflictBehavior")
				&& "fail".equals(item.get("@microsoft.graph.conflictBehavior").getAsString());
		Item existing = resolve(drive, path);
		if (existing != null && (fail || existing.isFolder())) {
			return error(409, "nameAlreadyExists", "An item with the same name already exists.");
		}
		String id = newId("session");
		sessions.put(id, new UploadSession(drive, path, fail, -1));
		JsonObject session = new JsonObject();
		session.addProperty("uploadUrl", getSharePointUrl() + "/upload/" + id);
		session.addProperty("expirationDateTime", expiry());
		session.add("nextExpectedRanges", ranges(0));
		return json(200, session);
	}

	private Answer uploadSlice(String method, String sessionId, String contentRange, byte[] body) {
		UploadSession session = sessions.get(sessionId);
		if (session == null) {
			return error(404, "itemNotFound", "The upload session was not found.");
		}
		if (method.equals("DELETE")) {
			sessions.remove(sessionId);
			return new Answer(204, null, null);
		}
		Matcher m = contentRange == null ? null : CONTENT_RANGE.matcher(contentRange.trim());
		if (!method.equals("PUT") || m == null || !m.matches()) {
			return error(400, "invalidRequest", "A PUT with Content-Range is expected");
		}
		long from = Long.parseLong(m.group(1));
		long to = Long.parseLong(m.group(2));
		long total = Long.parseLong(m.group(3));
		// Slices must arrive in order and end before the stated total. The stub sets no rule on
		// slice size, unlike Graph, which requires every slice but the last to be a multiple of
		// 320 KiB.
		if (from != session.data.size() || to - from + 1 != body.length || to >= total) {
			return error(416, "invalidRange", "Expected the range starting at " + session.data.size());
		}
		session.data.write(body, 0, body.length);
		if (session.data.size() < total) {
			JsonObject next = new JsonObject();
			next.addProperty("expirationDateTime", expiry());
			next.add("nextExpectedRanges", ranges(session.data.size()));
			return json(202, next);
		}
		sessions.remove(sessionId);
		Item existing = resolve(session.drive, session.path);
		if (existing != null && (session.failOnConflict || existing.isFolder())) {
			return error(409, "nameAlreadyExists", "An item with the same name already exists.");
		}
		return json(existing == null ? 201 : 200, itemJson(putFile(session.drive, session.path, session.data.toByteArray())));
	}

	private Answer mail(String method, GraphUser user, String rest) {
		// Only GET is served, so creating a mail folder by POST to mailFolders or childFolders
		// gets 400 here. Graph supports creating folders that way.
		if (!method.equals("GET")) {
			return unsupported("/mailFolders" + rest);
		}
		String[] parts = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
		if (parts.length == 0) {
			return json(200, collection(mailFolders(user.mailRoot.children)));
		}
		if (parts.length == 1 && action(parts[0]).equals("delta")) {
			return json(200, delta(user, new ArrayList<MailFolder>(user.mailFolders.values())));
		}
		MailFolder folder = parts[0].equals(user.mailRoot.id) ? user.mailRoot : user.mailFolders.get(parts[0]);
		if (folder == null) {
			return error(404, "ErrorItemNotFound", "The specified object was not found in the store.");
		}
		if (parts.length == 1) {
			return json(200, mailFolderJson(folder));
		}
		if (parts.length == 2 && parts[1].equals("childFolders")) {
			return json(200, collection(mailFolders(folder.children)));
		}
		if (parts.length == 3 && parts[1].equals("childFolders") && action(parts[2]).equals("delta")) {
			return json(200, delta(user, folder.children));
		}
		return unsupported("/mailFolders" + rest);
	}

	private Answer sharePoint(String method, String path, Map<String, String> query) {
		Matcher m = SP_FOLDER.matcher(path);
		if (!method.equals("GET") || !m.matches()) {
			return spError(400, "Microsoft.SharePoint.Client.InvalidClientQueryException", "Unsupported: " + path);
		}
		GraphUser user = null;
		for (GraphUser candidate : users.values()) {
			if (candidate.site().equalsIgnoreCase(m.group(1))) {
				user = candidate;
			}
		}
		List<String> segments = segments(m.group(2).replace("''", "'"));
		if (segments.size() >= 2 && segments.get(0).equalsIgnoreCase("personal")) {
			segments = segments.subList(2, segments.size());
		}
		if (segments.size() >= 2 && segments.get(0).equalsIgnoreCase(DOCUMENTS) && user != null
				&& user.drives.containsKey(segments.get(1).toLowerCase(Locale.ROOT))) {
			segments = segments.subList(1, segments.size());
		}
		Drive drive = user == null || segments.isEmpty() ? null
				: user.drives.get(segments.get(0).toLowerCase(Locale.ROOT));
		Item folder = drive == null ? null : resolve(drive, String.join("/", segments.subList(1, segments.size())));
		if (folder == null || !folder.isFolder()) {
			return spError(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
		}
		String property = m.group(3) == null ? "" : m.group(3).toLowerCase(Locale.ROOT);
		JsonObject d;
		if (property.isEmpty()) {
			String expand = query.get("$expand");
			d = spFolderJson(folder, expand != null && expand.toLowerCase(Locale.ROOT).contains("folders"));
		} else if (property.equals("itemcount")) {
			d = new JsonObject();
			d.addProperty("ItemCount", folder.children.size());
		} else if (property.equals("folders") || property.equals("files")) {
			JsonArray results = new JsonArray();
			for (Item child : folder.children.values()) {
				if (child.isFolder() == property.equals("folders")) {
					results.add(child.isFolder() ? spFolderJson(child, false) : spFileJson(child));
				}
			}
			d = new JsonObject();
			d.add("results", results);
		} else {
			return spError(400, "Microsoft.SharePoint.Client.InvalidClientQueryException", "Unsupported: " + path);
		}
		JsonObject answer = new JsonObject();
		answer.add("d", d);
		return new Answer(200, "application/json;odata=verbose;charset=utf-8",
				answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- state

	private void addDrive(GraphUser user, String name) {
		Drive drive = new Drive(newId("drive"), name, user);
		drive.root = new Item(newId("item"), "root", null, drive, true);
		user.drives.put(name.toLowerCase(Locale.ROOT), drive);
		drives.put(drive.id, drive);
		items.put(drive.root.id, drive.root);
	}

	private GraphUser findUser(String idOrMail) {
		for (GraphUser user : users.values()) {
			if (user.id.equals(idOrMail) || user.mail.equalsIgnoreCase(idOrMail)) {
				return user;
			}
		}
		return null;
	}

	private Drive drive(String mail, String driveName) {
		GraphUser user = findUser(mail);
		return user == null ? null : user.drives.get(driveName.toLowerCase(Locale.ROOT));
	}

	private Item resolve(Drive drive, String path) {
		if (drive == null) {
			return null;
		}
		Item item = drive.root;
		for (String name : segments(path)) {
			item = item.isFolder() ? item.children.get(name.toLowerCase(Locale.ROOT)) : null;
			if (item == null) {
				return null;
			}
		}
		return item;
	}

	private Item folders(Drive drive, List<String> names) {
		Item folder = drive.root;
		for (String name : names) {
			Item child = folder.children.get(name.toLowerCase(Locale.ROOT));
			if (child == null) {
				child = add(folder, name, true);
			} else if (!child.isFolder()) {
				throw new IllegalStateException(name + " is a file");
			}
			folder = child;
		}
		return folder;
	}

	private Item putFile(Drive drive, String path, byte[] content) {
		List<String> names = segments(path);
		Item folder = folders(drive, names.subList(0, names.size() - 1));
		String name = names.get(names.size() - 1);
		Item file = folder.children.get(name.toLowerCase(Locale.ROOT));
		if (file == null) {
			file = add(folder, name, false);
		}
		file.content = content;
		file.modified = Instant.now();
		return file;
	}

	private Item add(Item folder, String name, boolean isFolder) {
		Item item = new Item(newId("item"), name, folder, folder.drive, isFolder);
		if (!isFolder) {
			item.content = new byte[0];
		}
		folder.children.put(name.toLowerCase(Locale.ROOT), item);
		folder.modified = Instant.now();
		items.put(item.id, item);
		return item;
	}

	private void delete(Item item) {
		if (item.isFolder()) {
			for (Item child : new ArrayList<Item>(item.children.values())) {
				delete(child);
			}
		}
		item.parent.children.remove(item.name.toLowerCase(Locale.ROOT));
		items.remove(item.id);
	}

	private String newId(String kind) {
		return kind.toUpperCase(Locale.ROOT) + "-" + (++lastId);
	}

	// ---- JSON

	private JsonObject userJson(GraphUser user) {
		JsonObject json = new JsonObject();
		json.addProperty("id", user.id);
		json.addProperty("mail", user.mail);
		json.addProperty("userPrincipalName", user.mail);
		// displayName is the part of the mail before @, and givenName is the whole mail. In Graph
		// these are separate profile attributes, not derived from the mail.
		json.addProperty("displayName", user.mail.substring(0, user.mail.indexOf('@') < 0 ? user.mail.length()
				: user.mail.indexOf('@')));
		json.addProperty("givenName", user.mail);
		return json;
	}

	private JsonObject driveJson(Drive drive) {
		JsonObject json = new JsonObject();
		json.addProperty("id", drive.id);
		json.addProperty("name", drive.name);
		json.addProperty("driveType", "business");
		json.addProperty("webUrl", getSharePointUrl() + "/personal/" + drive.owner.site() + "/" + drive.name);
		return json;
	}

	private JsonObject itemJson(Item item) {
		JsonObject json = new JsonObject();
		json.addProperty("id", item.id);
		json.addProperty("name", item.name);
		json.addProperty("size", size(item));
		json.addProperty("createdDateTime", item.created.toString());
		json.addProperty("lastModifiedDateTime", item.modified.toString());
		json.addProperty("webUrl", getSharePointUrl() + "/personal/" + item.drive.owner.site() + "/" + item.drive.name
				+ (item.parent == null ? "" : "/" + item.path()));
		if (item.parent == null) {
			json.add("root", new JsonObject());
			JsonObject reference = new JsonObject();
			reference.addProperty("driveId", item.drive.id);
			reference.addProperty("driveType", "business");
			json.add("parentReference", reference);
		} else {
			JsonObject reference = new JsonObject();
			reference.addProperty("driveId", item.drive.id);
			reference.addProperty("driveType", "business");
			reference.addProperty("id", item.parent.id);
			reference.addProperty("path", "/drives/" + item.drive.id + "/root:"
					+ (item.parent.parent == null ? "" : "/" + item.parent.path()));
			json.add("parentReference", reference);
		}
		if (item.isFolder()) {
			JsonObject folder = new JsonObject();
			folder.addProperty("childCount", item.children.size());
			json.add("folder", folder);
		} else {
			JsonObject file = new JsonObject();
			// Every file gets this mimeType whatever its name or content, and items carry no eTag
			// or cTag. Graph derives the type and sends both tags.
			file.addProperty("mimeType", "application/octet-stream");
			json.add("file", file);
		}
		return json;
	}

	private static long size(Item item) {
		if (!item.isFolder()) {
			return item.content.length;
		}
		long size = 0;
		for (Item child : item.children.values()) {
			size += size(child);
		}
		return size;
	}

	private JsonArray mailFolders(List<MailFolder> folders) {
		JsonArray value = new JsonArray();
		for (MailFolder folder : folders) {
			value.add(mailFolderJson(folder));
		}
		return value;
	}

	private JsonObject mailFolderJson(MailFolder folder) {
		JsonObject json = new JsonObject();
		json.addProperty("id", folder.id);
		json.addProperty("displayName", folder.displayName);
		json.addProperty("parentFolderId", folder.parentFolderId);
		json.addProperty("childFolderCount", folder.children.size());
		// The counts are always 0 and isHidden is always false, since this stub keeps folders but
		// no messages.
		json.addProperty("unreadItemCount", 0);
		json.addProperty("totalItemCount", 0);
		json.addProperty("isHidden", false);
		return json;
	}

	private JsonObject delta(GraphUser user, List<MailFolder> folders) {
		JsonObject json = collection(mailFolders(folders));
		// A fresh token is issued on each call, but any $deltatoken sent back is ignored.
		// Following the deltaLink therefore returns the full folder list again, while Graph
		// returns only the changes since that token.
		json.addProperty("@odata.deltaLink",
				getGraphBaseUrl() + "/users/" + user.id + "/mailFolders/delta?$deltatoken=" + newId("delta"));
		return json;
	}

	private String spFolderUri(Item folder) {
		return getSharePointUrl() + "/personal/" + folder.drive.owner.site()
				+ "/_api/Web/GetFolderByServerRelativeUrl('" + spServerRelativeUrl(folder) + "')";
	}

	private String spServerRelativeUrl(Item item) {
		return "/personal/" + item.drive.owner.site() + "/" + item.drive.name
				+ (item.parent == null ? "" : "/" + item.path());
	}

	private JsonObject spFolderJson(Item folder, boolean expandFolders) {
		String uri = spFolderUri(folder);
		JsonObject json = new JsonObject();
		json.add("__metadata", metadata(uri, "SP.Folder"));
		json.addProperty("Exists", true);
		json.addProperty("ItemCount", folder.children.size());
		json.addProperty("Name", folder.parent == null ? folder.drive.name : folder.name);
		json.addProperty("ServerRelativeUrl", spServerRelativeUrl(folder));
		// Files stays deferred even when $expand names Files, because only Folders is expanded.
		// SharePoint would expand Files on request.
		json.add("Files", deferred(uri + "/Files"));
		if (expandFolders) {
			JsonArray results = new JsonArray();
			for (Item child : folder.children.values()) {
				if (child.isFolder()) {
					results.add(spFolderJson(child, false));
				}
			}
			JsonObject folders = new JsonObject();
			folders.add("results", results);
			json.add("Folders", folders);
		} else {
			json.add("Folders", deferred(uri + "/Folders"));
		}
		return json;
	}

	private JsonObject spFileJson(Item file) {
		String uri = spFolderUri(file.parent) + "/Files('" + file.name + "')";
		JsonObject json = new JsonObject();
		json.add("__metadata", metadata(uri, "SP.File"));
		json.addProperty("Name", file.name);
		json.addProperty("Length", String.valueOf(file.content.length));
		json.addProperty("ServerRelativeUrl", spServerRelativeUrl(file));
		return json;
	}

	private static JsonObject metadata(String uri, String type) {
		JsonObject json = new JsonObject();
		json.addProperty("id", uri);
		json.addProperty("uri", uri);
		json.addProperty("type", type);
		return json;
	}

	private static JsonObject deferred(String uri) {
		JsonObject inner = new JsonObject();
		inner.addProperty("uri", uri);
		JsonObject json = new JsonObject();
		json.add("__deferred", inner);
		return json;
	}

	private static JsonObject collection(JsonArray value) {
		JsonObject json = new JsonObject();
		json.add("value", value);
		return json;
	}

	private static JsonArray ranges(long next) {
		JsonArray ranges = new JsonArray();
		ranges.add(next + "-");
		return ranges;
	}

	private static String expiry() {
		return Instant.now().plus(1, ChronoUnit.HOURS).toString();
	}

	private static Answer json(int status, JsonObject json) {
		return new Answer(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Answer error(int status, String code, String message) {
		// The error carries only code and message. Graph's error object also includes an
		// innerError with details such as request-id and date.
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		JsonObject json = new JsonObject();
		json.add("error", inner);
		return json(status, json);
	}

	private static Answer unsupported(String path) {
		return error(400, "BadRequest", "Resource not found for the segment in '" + path + "'.");
	}

	private static Answer spError(int status, String code, String message) {
		JsonObject text = new JsonObject();
		text.addProperty("lang", "en-US");
		text.addProperty("value", message);
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.add("message", text);
		JsonObject json = new JsonObject();
		json.add("error", inner);
		return new Answer(status, "application/json;odata=verbose;charset=utf-8",
				json.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers

	/** "delta", "delta()", "microsoft.graph.delta" → "delta"; a leading "/" is dropped */
	private static String action(String segment) {
		String action = segment.startsWith("/") ? segment.substring(1) : segment;
		if (action.startsWith("microsoft.graph.")) {
			action = action.substring("microsoft.graph.".length());
		}
		return action.endsWith("()") ? action.substring(0, action.length() - 2) : action;
	}

	private static List<String> segments(String path) {
		List<String> names = new ArrayList<String>();
		for (String name : path.split("/")) {
			if (!name.isEmpty()) {
				names.add(name);
			}
		}
		return names;
	}

	private static JsonObject parse(byte[] body) {
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		if (rawQuery == null || rawQuery.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, String> query = new LinkedHashMap<String, String>();
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8");
			query.put(name, value);
		}
		return query;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
