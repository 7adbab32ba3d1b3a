// Stand-in for Amazon S3 (or any S3-compatible object store), not part of the gateway: the gateway reaches it through
// jclouds' "s3" provider at the endPointUrl of an "s3" cloud credential. org.gaul s3proxy over jclouds' in-memory
// "transient" blob store, on 127.0.0.1.
package pgstubs;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public final class S3Stub implements AutoCloseable {

	/** the access key and secret key of the cloud credential (stubs/seed.json) */
	public static final String IDENTITY = "pgs3identity";
	public static final String CREDENTIAL = "pgs3credential";
	/** the port the launcher uses (stubs/seed.json points the s3 credential at it) */
	public static final int PORT = 8092;

	private final BlobStoreContext context;
	private final S3Proxy s3Proxy;

	private S3Stub(BlobStoreContext context, S3Proxy s3Proxy) {
		this.context = context;
		this.s3Proxy = s3Proxy;
	}

	/** Starts an empty store on 127.0.0.1:port (0: a free port). */
	public static S3Stub start(int port) throws Exception {
		// The transient blob store holds objects in memory only, so they are lost on close, unlike
		// S3, which keeps them.
		BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials(IDENTITY, CREDENTIAL)
				.build(BlobStoreContext.class);
		S3Proxy s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore())
				.endpoint(URI.create("http://127.0.0.1:" + port))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL).build();
		s3Proxy.start();
		long deadline = System.currentTimeMillis() + 30000L;
		while (!"STARTED".equals(s3Proxy.getState())) {
			if (System.currentTimeMillis() > deadline) {
				context.close();
				throw new IllegalStateException("s3proxy did not start: " + s3Proxy.getState());
			}
			Thread.sleep(10L);
		}
		return new S3Stub(context, s3Proxy);
	}

	public int port() {
		return s3Proxy.getPort();
	}

	/** the endPointUrl of the cloud credential */
	public String endpoint() {
		return "http://127.0.0.1:" + port();
	}

	/** the store behind the proxy, to look at what the gateway put there */
	public BlobStore blobStore() {
		return context.getBlobStore();
	}

	@Override
	public void close() throws Exception {
		try {
			s3Proxy.stop();
		} finally {
			context.close();
		}
	}
}
