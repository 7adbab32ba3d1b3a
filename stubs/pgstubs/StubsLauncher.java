/*
 * Stand-in launcher, not part of the gateway: starts the outside systems the
 * gateway talks to on this machine, for running it here.
 * - MongoDB: de.bwaldvogel mongo-java-server (in memory) on 127.0.0.1:27017,
 *   loaded with the documents of stubs/seed.json.
 * - S3: s3proxy (S3Stub) on 127.0.0.1:8092, the seed's "s3" cloud credential.
 * - sync FTP: Apache FtpServer (FtpStub) on 127.0.0.1:21, home target/pgftp.
 * - portal (PortalStub) on 127.0.0.1:8089 and Microsoft Graph (GraphStub) on 127.0.0.1:8090,
 *   holding the users of stubs/graph.json.
 */
package pgstubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class StubsLauncher {

	public static final String SEED = "stubs/seed.json";
	public static final String GRAPH = "stubs/graph.json";

	/** The mount point the seed gives the gateway: a folder under the build directory. */
	public static String mountPoint() {
		return new File("target/pgmnt").getAbsolutePath() + "/";
	}

	/** Creates the mount point and inserts every document of the seed file into the database. */
	@SuppressWarnings("unchecked")
	public static void seed(MongoDatabase database, String portalUrl) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)
				.replace("@MNT@", mountPoint()).replace("@PORTAL@", portalUrl);
		new File(mountPoint()).mkdirs();
		Document collections = Document.parse(text);
		for (String name : collections.keySet()) {
			for (Document document : (List<Document>) collections.get(name)) {
				database.getCollection(name).insertOne(document);
			}
		}
	}

	/**
	 * Gives the Graph stand-in the users of the data file, each with its mail folders (a child after its parent,
	 * as "parent/child"), the folders and the files of its drives.
	 */
	@SuppressWarnings("unchecked")
	public static void loadGraph(GraphStub graph) throws Exception {
		Document data = Document.parse(new String(Files.readAllBytes(Paths.get(GRAPH)), StandardCharsets.UTF_8));
		for (Document user : (List<Document>) data.get("users")) {
			String mail = user.getString("mail");
			graph.addUser(mail);
			Map<String, String> mailFolders = new HashMap<String, String>();
			for (String path : (List<String>) user.get("mailFolders")) {
				int slash = path.lastIndexOf('/');
				String parentId = slash < 0 ? null : mailFolders.get(path.substring(0, slash));
				mailFolders.put(path, graph.addMailFolder(mail, parentId, path.substring(slash + 1)));
			}
			Document folders = (Document) user.get("folders");
			for (String drive : folders.keySet()) {
				for (String path : (List<String>) folders.get(drive)) {
					graph.addFolder(mail, drive, path);
				}
			}
			Document files = (Document) user.get("files");
			for (String drive : files.keySet()) {
				for (String path : (List<String>) files.get(drive)) {
					graph.addFile(mail, drive, path, path.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// MemoryBackend keeps every document in memory, so the seeded data is gone when the
		// process ends, unlike a MongoDB server, which keeps it on disk.
		MongoServer mongoServer = new MongoServer(new MemoryBackend());
		mongoServer.bind("127.0.0.1", 27017);
		MongoClient client = new MongoClient("127.0.0.1", 27017);
		seed(client.getDatabase("privacygateway"), "http://127.0.0.1:8089");
		new PortalStub().start(8089);
		GraphStub graph = new GraphStub();
		graph.start(8090);
		loadGraph(graph);
		S3Stub.start(S3Stub.PORT);
		// the seed's syncUploadPath, the FTP folder the gateway stores into
		FtpStub.start(new File("target/pgftp"), mountPoint() + "ftpsync");
		System.out.println("stand-ins ready: MongoDB 127.0.0.1:27017");
		Thread.currentThread().join();
	}
}
