// Stand-in for the central portal server ("paracloud"), not part of the gateway: it answers the gateway's portal calls on this machine.
package pgstubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

import com.google.gson.Gson;

/**
 * Serves, under {@code /paracloud/cloud/{cloudName}/}, the portal routes the gateway calls:
 * <ul>
 * <li>{@code GET pcitoken}: the cloud's PCI authorization token as JSON (PciAuthorizationTokenElement properties).</li>
 * <li>{@code POST load/encryptionKey/}: the cloud's encryption key in the answer header {@code saltKey}.</li>
 * <li>{@code POST sync/portal/blukrypt/upload}: registers a sync file revision (multipart form); answer headers
 * {@code syncRevisionId} = {@code <revisionId>-<consolidatedImageId>} (or {@code DEDUPED_FILE}) and
 * {@code isFileUnderMiniCloud}.</li>
 * <li>{@code POST userStorage/limitReached/{userName}/}: answer header {@code isUserStorageLimitReached}.</li>
 * <li>{@code POST mail}: records the mail request.</li>
 * </ul>
 * A plain socket server, one request per connection: the gateway matches answer header names case-sensitively
 * ({@code "saltKey".equals(header.getName())}), and the JDK HttpServer would send them as {@code Saltkey}.
 */
public class PortalStub {

	private static final String PREFIX = "/paracloud/cloud/";
	private static final String DEDUPED_FILE = "DEDUPED_FILE";
	private static final String LIMIT_REACHED = "userStorage/limitReached/";

	/** What a route answers: a status, headers (names sent exactly as written) and an optional JSON body. */
	private static class Answer {
		int status = 200;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		String json;
	}

	/** A mail request as received. */
	public static class Mail {
		public final String cloudName;
		public final String body;
		public final Map<String, List<String>> headers;

		Mail(String cloudName, String body, Map<String, List<String>> headers) {
			this.cloudName = cloudName;
			this.body = body;
			this.headers = headers;
		}

		/** First value of a request header, name case-insensitive. */
		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}
	}

	/** One registered sync revision: the ids the portal gave and the form fields the gateway sent. */
	public static class SyncRevision {
		public final String cloudName;
		public final String revisionId;
		public final String consolidatedImageId;
		public final boolean underMiniCloud;
		public final Map<String, String> fields;

		SyncRevision(String cloudName, String revisionId, String consolidatedImageId, boolean underMiniCloud,
				Map<String, String> fields) {
			this.cloudName = cloudName;
			this.revisionId = revisionId;
			this.consolidatedImageId = consolidatedImageId;
			this.underMiniCloud = underMiniCloud;
			this.fields = fields;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new Gson();
	private final Map<String, Map<String, Object>> pciTokens = new HashMap<String, Map<String, Object>>();
	private final Map<String, String> encryptionKeys = new HashMap<String, String>();
	private final Map<String, long[]> userStorage = new HashMap<String, long[]>();
	private final Map<String, String> consolidatedImageIds = new HashMap<String, String>();
	private final Map<String, SyncRevision> latestRevisions = new HashMap<String, SyncRevision>();
	private final List<SyncRevision> syncRevisions = new ArrayList<SyncRevision>();
	private final Set<String> miniCloudFolders = new HashSet<String>();
	private final List<Mail> mails = new ArrayList<Mail>();
	private ServerSocket serverSocket;

	/** Starts on 127.0.0.1:port (0 = any free port) and returns the port. */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "portal-stub-request");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "portal-stub");
		acceptor.setDaemon(true);
		acceptor.start();
		return getPort();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The value for the gateway's paracloudUrl setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/** The cloud's token (created on first use); tests may change its properties before the gateway asks. */
	public synchronized Map<String, Object> pciToken(String cloudName) {
		Map<String, Object> token = pciTokens.get(cloudName);
		if (token == null) {
			token = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
			token.put("accessToken", randomHex(24));
			token.put("refreshToken", randomHex(24));
			token.put("cloudName", cloudName);
			pciTokens.put(cloudName, token);
		}
		return token;
	}

	/** The cloud's encryption key (generated on first use). */
	public synchronized String encryptionKey(String cloudName) {
		String key = encryptionKeys.get(cloudName);
		if (key == null) {
			key = randomHex(16);
			encryptionKeys.put(cloudName, key);
		}
		return key;
	}

	/** Tests: gives the cloud this key, e.g. the gateway's own EncryptionKey.saltKey. */
	public synchronized void setEncryptionKey(String cloudName, String key) {
		encryptionKeys.put(cloudName, key);
	}

	/** Tests: the user's storage quota and usage in bytes. Without it a user has no limit. */
	public synchronized void setUserStorage(String cloudName, String userName, long quota, long usage) {
		userStorage.put(cloudName + "/" + userName, new long[] { quota, usage });
	}

	/** The user's usage in bytes: what a test set plus the sizes of the sync revisions registered since. */
	public synchronized long userStorageUsage(String cloudName, String userName) {
		return storage(cloudName, userName)[1];
	}

	/** Tests: files whose file-path (as the gateway sends it) equals this are under a mini cloud. */
	public synchronized void addMiniCloudFolder(String cloudName, String filePath) {
		miniCloudFolders.add(cloudName + "/" + filePath);
	}

	/** Every registered sync revision, oldest first. */
	public synchronized List<SyncRevision> syncRevisions() {
		return new ArrayList<SyncRevision>(syncRevisions);
	}

	/** Every mail request, oldest first. */
	public synchronized List<Mail> mails() {
		return new ArrayList<Mail>(mails);
	}

	/** Answers one request per connection. */
	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				String name = line.substring(0, colon).trim();
				if (!headers.containsKey(name)) {
					headers.put(name, new ArrayList<String>());
				}
				headers.get(name).add(line.substring(colon + 1).trim());
			}
			byte[] body = readBody(in, headers);
			Answer answer = new Answer();
			try {
				route(requestLine[0], new URI(requestLine[1]).getPath(), headers, body, answer);
			} catch (URISyntaxException e) {
				answer.status = 400;
			}
			byte[] content = new byte[0];
			if (answer.json != null) {
				content = answer.json.getBytes(StandardCharsets.UTF_8);
				answer.headers.put("Content-Type", "application/json");
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(answer.status)
					.append(answer.status == 200 ? " OK" : " Error").append("\r\n");
			for (Map.Entry<String, String> header : answer.headers.entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			head.append("Content-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.flush();
		} catch (IOException | RuntimeException e) {
			// a broken request: drop the connection
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Handles a request to path: fills in the answer. */
	private void route(String method, String path, Map<String, List<String>> headers, byte[] body, Answer answer) {
		if (!path.startsWith(PREFIX)) {
			answer.status = 404;
			return;
		}
		String rest = path.substring(PREFIX.length());
		int slash = rest.indexOf('/');
		String cloudName = slash < 0 ? rest : rest.substring(0, slash);
		String route = slash < 0 ? "" : rest.substring(slash + 1);
		if (route.endsWith("/")) {
			route = route.substring(0, route.length() - 1);
		}
		String expected;
		if (route.equals("pcitoken")) {
			expected = "GET";
		} else if (route.equals("load/encryptionKey") || route.equals("sync/portal/blukrypt/upload") || route.equals("mail")
				|| (route.startsWith(LIMIT_REACHED) && route.length() > LIMIT_REACHED.length()
						&& route.indexOf('/', LIMIT_REACHED.length()) < 0)) {
			expected = "POST";
		} else {
			answer.status = 404;
			return;
		}
		if (!expected.equals(method)) {
			answer.status = 405;
			answer.headers.put("Allow", expected);
			return;
		}
		if (route.equals("pcitoken")) {
			Map<String, Object> token = pciToken(cloudName);
			synchronized (token) {
				answer.json = gson.toJson(new LinkedHashMap<String, Object>(token));
			}
		} else if (route.equals("load/encryptionKey")) {
			answer.headers.put("saltKey", encryptionKey(cloudName));
		} else if (route.equals("sync/portal/blukrypt/upload")) {
			SyncRevision revision = registerSyncFile(cloudName, parseForm(first(headers, "Content-Type"), body));
			answer.headers.put("syncRevisionId",
					revision == null ? DEDUPED_FILE : revision.revisionId + "-" + revision.consolidatedImageId);
			answer.headers.put("isFileUnderMiniCloud", String.valueOf(revision != null && revision.underMiniCloud));
		} else if (route.equals("mail")) {
			synchronized (this) {
				mails.add(new Mail(cloudName, new String(body, StandardCharsets.UTF_8), headers));
			}
		} else {
			long[] storage;
			synchronized (this) {
				storage = storage(cloudName, route.substring(LIMIT_REACHED.length())).clone();
			}
			answer.headers.put("isUserStorageLimitReached", String.valueOf(storage[1] >= storage[0]));
		}
	}

	/** Returns the new revision, or null when the file's latest revision already has this MD5 (deduplicated). */
	private synchronized SyncRevision registerSyncFile(String cloudName, Map<String, String> fields) {
		String userName = fields.get("userName");
		String filePath = fields.get("file-path");
		String fileKey = cloudName + "/" + userName + "/" + filePath + "/" + fields.get("file-name");
		SyncRevision latest = latestRevisions.get(fileKey);
		if (latest != null && fields.get("fileMD5") != null && fields.get("fileMD5").equals(latest.fields.get("fileMD5"))) {
			return null;
		}
		String consolidatedImageId = consolidatedImageIds.get(fileKey);
		if (consolidatedImageId == null) {
			consolidatedImageId = new ObjectId().toHexString();
			consolidatedImageIds.put(fileKey, consolidatedImageId);
		}
		SyncRevision revision = new SyncRevision(cloudName, new ObjectId().toHexString(), consolidatedImageId,
				miniCloudFolders.contains(cloudName + "/" + filePath), fields);
		latestRevisions.put(fileKey, revision);
		syncRevisions.add(revision);
		try {
			storage(cloudName, userName)[1] += Long.parseLong(fields.get("file-size"));
		} catch (NumberFormatException e) {
			// no usable size: usage unchanged
		}
		return revision;
	}

	private long[] storage(String cloudName, String userName) {
		long[] storage = userStorage.get(cloudName + "/" + userName);
		if (storage == null) {
			storage = new long[] { Long.MAX_VALUE, 0 };
			userStorage.put(cloudName + "/" + userName, storage);
		}
		return storage;
	}

	/** The text fields of a multipart/form-data body (the first value of each name). */
	private static Map<String, String> parseForm(String contentType, byte[] body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return fields;
		}
		String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (end < 0 || name < 0 || name > end) {
				continue;
			}
			String value = part.substring(end + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			if (!fields.containsKey(key)) {
				fields.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private String randomHex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String first(Map<String, List<String>> headers, String name) {
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** A line of the request head, without its CRLF. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new EOFException();
			}
			line.write(b);
		}
		String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	/** The request body: Content-Length bytes, or the chunks of a chunked body. */
	private static byte[] readBody(InputStream in, Map<String, List<String>> headers) throws IOException {
		DataInputStream data = new DataInputStream(in);
		if ("chunked".equalsIgnoreCase(first(headers, "Transfer-Encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
					size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
				byte[] chunk = new byte[size];
				data.readFully(chunk);
				body.write(chunk);
				readLine(in);
			}
			while (!readLine(in).isEmpty()) {
				// trailers
			}
			return body.toByteArray();
		}
		String length = first(headers, "Content-Length");
		byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
		data.readFully(body);
		return body;
	}
}
