package com.pg;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import pgstubs.PortalStub;
import pgstubs.StubsLauncher;

/**
 * One in-memory MongoDB and one portal stand-in for the whole test run; the
 * database is seeded from stubs/seed.json with the portal's address, and the
 * gateway's contexts reach it through the mongoUri system property.
 */
public final class GatewayTestSupport {

	public static final MongoServer MONGO = new MongoServer(new MemoryBackend());
	public static final String MONGO_URI;
	public static final MongoClient CLIENT;
	public static final PortalStub PORTAL = new PortalStub();

	static {
		// bind picks a free port. The URI below carries that port.
		InetSocketAddress address = MONGO.bind();
		// The same database name the seed is written to.
		MONGO_URI = "mongodb://127.0.0.1:" + address.getPort() + "/privacygateway";
		System.setProperty("mongoUri", MONGO_URI);
		// the scheduled jobs run only when a test calls them
		System.setProperty("jobsInitialDelay", String.valueOf(Integer.MAX_VALUE));
		CLIENT = new MongoClient(new ServerAddress(address));
		try {
			// a fresh mount point: what earlier runs left on disk counts as already uploaded
			FileUtils.deleteDirectory(new File(StubsLauncher.mountPoint()));
			PORTAL.start(0);
			StubsLauncher.seed(CLIENT.getDatabase("privacygateway"), PORTAL.getUrl());
			// no Graph stand-in answers at the seed's graphBaseUrl here: the tests that use Graph start their own
			// and turn it on for the cloud
			CLIENT.getDatabase("privacygateway").getCollection("cloud").updateOne(new Document(),
					new Document("$set", new Document("graphApiEnabled", 0)));
		} catch (Exception e) {
			// A failed start fails the loading of this class. Any later use of it then fails with
			// NoClassDefFoundError.
			throw new IllegalStateException(e);
		}
	}

	private GatewayTestSupport() {
	}

	public static void init() {
		// loading the class starts and seeds the server
	}
}
