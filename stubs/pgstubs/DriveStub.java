// Stand-in for the Google Drive v3 API, not part of the gateway: it keeps the files and folders the gateway's Drive client sends it, on this machine.
package pgstubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the Drive v3 routes the gateway's Drive client (google-api-services-drive) sends, on
 * {@code http://127.0.0.1:<port>/} (the value for the gateway's googleDriveRootUrl setting):
 * <ul>
 * <li>{@code POST /upload/drive/v3/files?uploadType=multipart}: multipart/related body, JSON metadata
 * ({@code name}, {@code mimeType}, {@code parents}) then the content; creates a file.</li>
 * <li>{@code POST /drive/v3/files}: JSON metadata only; creates a folder (or an empty file).</li>
 * <li>{@code GET /drive/v3/files?q=...&pageSize=&pageToken=}: lists; {@code q} is an {@code and} of
 * {@code '<id>' in parents}, {@code name = '<v>'}, {@code mimeType = '<v>'}, {@code mimeType != '<v>'},
 * {@code trashed = false|true}; other forms answer 400.</li>
 * <li>{@code GET /drive/v3/files/{id}?alt=media} and {@code GET /download/drive/v3/files/{id}?alt=media} (the
 * path the client sends for media): the content.</li>
 * <li>{@code DELETE /drive/v3/files/{id}}: deletes it (a folder with everything in it), 204.</li>
 * </ul>
 * Unknown ids answer Drive's 404 JSON error; a request without a bearer token answers 401. Gzip-encoded
 * request bodies (the client's default) are accepted. The folder id {@code root} names My Drive's root.
 */
public class DriveStub {

	public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private static final String ROOT_ALIAS = "root";
	private static final String FILES = "/drive/v3/files";
	private static final String UPLOAD_FILES = "/upload/drive/v3/files";
	private static final String DOWNLOAD_FILES = "/download/drive/v3/files";
	private static final int DEFAULT_PAGE_SIZE = 100;
	private static final int MAX_PAGE_SIZE = 1000;
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	/** A file or folder. */
	public static class Item {
		public final String id;
		public final String name;
		public final String mimeType;
		public final List<String> parents;
		public final byte[] content;

		Item(String id, String name, String mimeType, List<String> parents, byte[] content) {
			this.id = id;
			this.name = name;
			this.mimeType = mimeType;
			this.parents = Collections.unmodifiableList(new ArrayList<String>(parents));
			this.content = content;
		}

		public boolean isFolder() {
			return FOLDER_MIME_TYPE.equals(mimeType);
		}
	}

	/** A request that Drive would refuse: answered as Drive's JSON error. */
	private static class DriveError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final String reason;

		DriveError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private final String rootId;
	private HttpServer server;

	public DriveStub() {
		rootId = newId();
		items.put(rootId, new Item(rootId, "My Drive", FOLDER_MIME_TYPE, Collections.<String>emptyList(), null));
	}

	/** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
	public int start(int port) throws IOException {
		// without TCP_NODELAY each keep-alive request of the Drive client waits ~40 ms for a delayed ACK
		// (read once, when the JDK's HttpServer is first used in this JVM)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the gateway's googleDriveRootUrl setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The id of My Drive's root folder (also reachable as {@code root}). */
	public String getRootId() {
		return rootId;
	}

	/** The file or folder with this id, null if there is none. */
	public synchronized Item get(String id) {
		return items.get(resolve(id));
	}

	/** The folder path and name of an item from My Drive's root, e.g. {@code 1/2/chunk}; null if unknown. */
	public synchronized String pathOf(String id) {
		Item item = items.get(resolve(id));
		if (item == null) {
			return null;
		}
		StringBuilder path = new StringBuilder(item.name);
		while (!item.parents.isEmpty() && !rootId.equals(item.parents.get(0))) {
			item = items.get(item.parents.get(0));
			path.insert(0, item.name + "/");
		}
		return path.toString();
	}

	/** Creates a folder (as a user would in Drive) and returns its id. */
	public synchronized String createFolder(String parentId, String name) {
		Item parent = items.get(resolve(parentId));
		if (parent == null || !parent.isFolder()) {
			throw new IllegalArgumentException("no folder " + parentId);
		}
		return add(name, FOLDER_MIME_TYPE, Collections.singletonList(parent.id), null).id;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readBody(exchange);
			String path = exchange.getRequestURI().getRawPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Any non-empty bearer value is accepted; real Drive also validates the token and
			// answers 401 for an invalid one.
			if (authorization == null || !authorization.startsWith("Bearer ")
					|| authorization.substring(7).trim().isEmpty()) {
				throw new DriveError(401, "required", "Login Required.");
			}
			if (UPLOAD_FILES.equals(path) && "POST".equals(method)) {
				// Real Drive also accepts uploadType=media and resumable, which this stub refuses
				// with 400.
				if (!"multipart".equals(query.get("uploadType"))) {
					throw new DriveError(400, "invalid", "Unsupported uploadType: " + query.get("uploadType"));
				}
				sendJson(exchange, 200, toJson(uploadMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body)));
			} else if (FILES.equals(path) && "POST".equals(method)) {
				JsonObject metadata = parseJson(body);
				sendJson(exchange, 200, toJson(create(metadata, null, null)));
			} else if (FILES.equals(path) && "GET".equals(method)) {
				sendJson(exchange, 200, list(query));
			} else if (path.startsWith(DOWNLOAD_FILES + "/") && path.indexOf('/', DOWNLOAD_FILES.length() + 1) < 0
					&& "GET".equals(method) && "media".equals(query.get("alt"))) {
				sendContent(exchange, decode(path.substring(DOWNLOAD_FILES.length() + 1)));
			} else if (path.startsWith(FILES + "/") && path.indexOf('/', FILES.length() + 1) < 0) {
				String id = decode(path.substring(FILES.length() + 1));
				if ("GET".equals(method) && "media".equals(query.get("alt"))) {
					sendContent(exchange, id);
				} else if ("DELETE".equals(method)) {
					delete(id);
					exchange.sendResponseHeaders(204, -1);
				} else {
					throw new DriveError(405, "methodNotAllowed", "Method not allowed: " + method);
				}
			} else {
				throw new DriveError(404, "notFound", "Not Found: " + method + " " + path);
			}
		} catch (DriveError e) {
			sendError(exchange, e);
		} catch (RuntimeException e) {
			sendError(exchange, new DriveError(400, "badRequest", String.valueOf(e.getMessage())));
		} finally {
			exchange.close();
		}
	}

	private void sendContent(HttpExchange exchange, String id) throws DriveError, IOException {
		Item item;
		synchronized (this) {
			item = existing(id);
		}
		if (item.isFolder()) {
			throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
		}
		exchange.getResponseHeaders().set("Content-Type", item.mimeType);
		exchange.sendResponseHeaders(200, item.content.length == 0 ? -1 : item.content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(item.content);
		}
	}

	private synchronized Item uploadMultipart(String contentType, byte[] body) throws DriveError {
		String boundary = parameter(contentType, "boundary");
		if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/related")
				|| boundary == null) {
			throw new DriveError(400, "badContent", "Expected multipart/related with a boundary, got " + contentType);
		}
		List<Part> parts = splitMultipart(body, boundary);
		if (parts.size() != 2) {
			throw new DriveError(400, "badContent", "Expected metadata and media parts, got " + parts.size());
		}
		String encoding = parts.get(1).headers.get("content-transfer-encoding");
		if (encoding != null && !"binary".equalsIgnoreCase(encoding)) {
			throw new DriveError(400, "badContent", "Unsupported Content-Transfer-Encoding " + encoding);
		}
		JsonObject metadata = parseJson(parts.get(0).body);
		String mediaType = parts.get(1).headers.get("content-type");
		return create(metadata, parts.get(1).body, mediaType == null ? "application/octet-stream" : mediaType);
	}

	private synchronized Item create(JsonObject metadata, byte[] content, String mediaType) throws DriveError {
		String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
		String mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : mediaType;
		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}
		if (FOLDER_MIME_TYPE.equals(mimeType) && content != null) {
			throw new DriveError(400, "badContent", "A folder has no content.");
		}
		List<String> parents = new ArrayList<String>();
		if (metadata.has("parents")) {
			for (JsonElement parent : metadata.getAsJsonArray("parents")) {
				parents.add(parent.getAsString());
			}
		}
		if (parents.isEmpty()) {
			parents.add(rootId);
		}
		if (parents.size() > 1) {
			throw new DriveError(403, "cannotAddParent", "A file can have only one parent.");
		}
		Item parent = existing(parents.get(0));
		if (!parent.isFolder()) {
			throw new DriveError(400, "invalid", "The parent " + parent.id + " is not a folder.");
		}
		return add(name, mimeType, Collections.singletonList(parent.id),
				FOLDER_MIME_TYPE.equals(mimeType) ? null : (content == null ? new byte[0] : content));
	}

	private Item add(String name, String mimeType, List<String> parents, byte[] content) {
		Item item = new Item(newId(), name, mimeType, parents, content);
		items.put(item.id, item);
		return item;
	}

	private synchronized JsonObject list(Map<String, String> query) throws DriveError {
		List<Condition> conditions = parseQ(query.get("q"));
		int pageSize = DEFAULT_PAGE_SIZE;
		if (query.containsKey("pageSize")) {
			pageSize = parseInt(query.get("pageSize"), "pageSize");
			if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
				throw new DriveError(400, "invalid", "Invalid Value: pageSize " + pageSize);
			}
		}
		// The page token here is a plain decimal offset into the current match list. Real Drive's
		// tokens are opaque strings, and one from real Drive would fail parseInt and get a 400.
		int offset = query.containsKey("pageToken") ? parseInt(query.get("pageToken"), "pageToken") : 0;
		List<Item> matches = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (!item.id.equals(rootId) && matchesAll(item, conditions)) {
				matches.add(item);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", "drive#fileList");
		answer.addProperty("incompleteSearch", false);
		JsonArray files = new JsonArray();
		for (int i = offset; i < matches.size() && i < offset + pageSize; i++) {
			files.add(toJson(matches.get(i)));
		}
		if (offset + pageSize < matches.size()) {
			answer.addProperty("nextPageToken", String.valueOf(offset + pageSize));
		}
		answer.add("files", files);
		return answer;
	}

	private synchronized void delete(String id) throws DriveError {
		Item item = existing(id);
		if (item.id.equals(rootId)) {
			throw new DriveError(403, "insufficientFilePermissions", "The root folder cannot be deleted.");
		}
		List<String> gone = new ArrayList<String>();
		gone.add(item.id);
		for (int i = 0; i < gone.size(); i++) {
			for (Item child : items.values()) {
				if (child.parents.contains(gone.get(i))) {
					gone.add(child.id);
				}
			}
		}
		for (String goneId : gone) {
			items.remove(goneId);
		}
	}

	private Item existing(String id) throws DriveError {
		Item item = items.get(resolve(id));
		if (item == null) {
			throw new DriveError(404, "notFound", "File not found: " + id + ".");
		}
		return item;
	}

	private String resolve(String id) {
		return ROOT_ALIAS.equals(id) ? rootId : id;
	}

	// --- q: conditions joined by "and"

	private static class Condition {
		final String field;
		final String operator;
		final String value;

		Condition(String field, String operator, String value) {
			this.field = field;
			this.operator = operator;
			this.value = value;
		}
	}

	private boolean matchesAll(Item item, List<Condition> conditions) {
		for (Condition condition : conditions) {
			boolean matches;
			if ("parents".equals(condition.field)) {
				matches = item.parents.contains(resolve(condition.value));
			} else if ("name".equals(condition.field)) {
				matches = item.name.equals(condition.value);
			} else if ("mimeType".equals(condition.field)) {
				matches = item.mimeType.equals(condition.value);
			} else {
				// nothing is ever in the trash here: deletes are permanent
				matches = "false".equals(condition.value);
			}
			if ("!=".equals(condition.operator)) {
				matches = !matches;
			}
			if (!matches) {
				return false;
			}
		}
		return true;
	}

	private static List<Condition> parseQ(String q) throws DriveError {
		List<Condition> conditions = new ArrayList<Condition>();
		if (q == null || q.trim().isEmpty()) {
			return conditions;
		}
		List<String> tokens = tokenize(q);
		int i = 0;
		while (true) {
			if (i + 3 > tokens.size()) {
				throw invalidQuery(q);
			}
			String first = tokens.get(i);
			String second = tokens.get(i + 1);
			String third = tokens.get(i + 2);
			// Only these three clause forms joined by "and" are understood. Real Drive's q also
			// takes or, not, parentheses, contains and other fields such as modifiedTime, all of
			// which the stub answers with 400.
			if (first.startsWith("'") && "in".equals(second) && "parents".equals(third)) {
				conditions.add(new Condition("parents", "=", first.substring(1)));
			} else if (("name".equals(first) || "mimeType".equals(first)) && ("=".equals(second) || "!=".equals(second))
					&& third.startsWith("'")) {
				conditions.add(new Condition(first, second, third.substring(1)));
			} else if ("trashed".equals(first) && ("=".equals(second) || "!=".equals(second))
					&& ("true".equals(third) || "false".equals(third))) {
				conditions.add(new Condition(first, second, third));
			} else {
				throw invalidQuery(q);
			}
			i += 3;
			if (i == tokens.size()) {
				return conditions;
			}
			if (!"and".equals(tokens.get(i))) {
				throw invalidQuery(q);
			}
			i++;
		}
	}

	/** Words, operators, and quoted strings (returned as ' + unescaped value). */
	private static List<String> tokenize(String q) throws DriveError {
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < q.length()) {
			char c = q.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder value = new StringBuilder("'");
				i++;
				while (true) {
					if (i >= q.length()) {
						throw invalidQuery(q);
					}
					char d = q.charAt(i++);
					if (d == '\\' && i < q.length()) {
						value.append(q.charAt(i++));
					} else if (d == '\'') {
						break;
					} else {
						value.append(d);
					}
				}
				tokens.add(value.toString());
			} else if (c == '=') {
				tokens.add("=");
				i++;
			} else if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
				tokens.add("!=");
				i += 2;
			} else if (Character.isLetter(c)) {
				int start = i;
				while (i < q.length() && Character.isLetter(q.charAt(i))) {
					i++;
				}
				tokens.add(q.substring(start, i));
			} else {
				throw invalidQuery(q);
			}
		}
		return tokens;
	}

	private static DriveError invalidQuery(String q) {
		return new DriveError(400, "invalid", "Invalid Value: q " + q);
	}

	// --- multipart/related

	private static class Part {
		final Map<String, String> headers;
		final byte[] body;

		Part(Map<String, String> headers, byte[] body) {
			this.headers = headers;
			this.body = body;
		}
	}

	private static List<Part> splitMultipart(byte[] body, String boundary) throws DriveError {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<Part>();
		int position = indexOf(body, delimiter, 0);
		if (position < 0) {
			throw new DriveError(400, "badContent", "No multipart boundary in the body.");
		}
		while (true) {
			int after = position + delimiter.length;
			if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') {
				return parts;
			}
			int lineEnd = indexOf(body, crlf, after);
			if (lineEnd < 0) {
				throw new DriveError(400, "badContent", "Truncated multipart body.");
			}
			int start = lineEnd + 2;
			int end = indexOf(body, nextDelimiter, start);
			if (end < 0) {
				throw new DriveError(400, "badContent", "Unterminated multipart part.");
			}
			Map<String, String> headers = new HashMap<String, String>();
			int bodyStart;
			if (end - start >= 2 && body[start] == '\r' && body[start + 1] == '\n') {
				bodyStart = start + 2;
			} else {
				int headersEnd = indexOf(body, headerEnd, start);
				if (headersEnd < 0 || headersEnd > end) {
					throw new DriveError(400, "badContent", "Multipart part without a header end.");
				}
				String headerText = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
				for (String line : headerText.split("\r\n")) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
					}
				}
				bodyStart = headersEnd + 4;
			}
			parts.add(new Part(headers, Arrays.copyOfRange(body, bodyStart, end)));
			position = end + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String parameter(String headerValue, String name) {
		if (headerValue == null) {
			return null;
		}
		for (String piece : headerValue.split(";")) {
			String trimmed = piece.trim();
			if (trimmed.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
				String value = trimmed.substring(name.length() + 1);
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	// --- plumbing

	private JsonObject toJson(Item item) {
		// The fields request parameter is ignored: parents, and size for files, are always
		// returned. Real Drive v3 returns only a default set (kind, id, name, mimeType) unless
		// fields asks for more.
		JsonObject json = new JsonObject();
		json.addProperty("kind", "drive#file");
		json.addProperty("id", item.id);
		json.addProperty("name", item.name);
		json.addProperty("mimeType", item.mimeType);
		JsonArray parents = new JsonArray();
		for (String parent : item.parents) {
			parents.add(parent);
		}
		json.add("parents", parents);
		if (!item.isFolder()) {
			json.addProperty("size", String.valueOf(item.content.length));
		}
		return json;
	}

	private JsonObject parseJson(byte[] body) throws DriveError {
		try {
			JsonObject json = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
			return json == null ? new JsonObject() : json;
		} catch (RuntimeException e) {
			throw new DriveError(400, "parseError", "Invalid JSON metadata: " + e.getMessage());
		}
	}

	private static int parseInt(String value, String name) throws DriveError {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new DriveError(400, "invalid", "Invalid Value: " + name + " " + value);
		}
	}

	private String newId() {
		StringBuilder id = new StringBuilder("1");
		for (int i = 0; i < 32; i++) {
			id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		return id.toString();
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			} else if (!pair.isEmpty()) {
				query.put(decode(pair), "");
			}
		}
		return query;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
		byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void sendError(HttpExchange exchange, DriveError error) throws IOException {
		JsonObject detail = new JsonObject();
		detail.addProperty("domain", "global");
		detail.addProperty("reason", error.reason);
		detail.addProperty("message", error.getMessage());
		JsonArray errors = new JsonArray();
		errors.add(detail);
		JsonObject body = new JsonObject();
		body.add("errors", errors);
		body.addProperty("code", error.code);
		body.addProperty("message", error.getMessage());
		JsonObject json = new JsonObject();
		json.add("error", body);
		sendJson(exchange, error.code, json);
	}
}
