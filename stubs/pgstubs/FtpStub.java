// Stand-in for the "sync FTP" server, not part of the gateway: with syncFtpEnabled the gateway copies every chunk it
// pushes to the cloud to <syncUploadPath>/<chunk> on ftpHost (always port 21) as ftpUser/ftpPwd. Apache FtpServer on
// 127.0.0.1:21 with one user whose FTP root (home) is a local folder.
package pgstubs;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpStub implements AutoCloseable {

	/** the gateway's FTP client always connects to port 21 */
	public static final int PORT = 21;
	/** ftpUser / ftpPwd of the component (stubs/seed.json) */
	public static final String USER = "pgftp";
	public static final String PASSWORD = "pgftp";

	private final FtpServer server;
	private final File home;

	private FtpStub(FtpServer server, File home) {
		this.server = server;
		this.home = home;
	}

	/**
	 * Starts the server with the user's home at the given folder. The gateway stores into an existing folder only,
	 * so the FTP paths it writes to (its syncUploadPath) are created in the home first.
	 */
	public static FtpStub start(File home, String... folders) throws FtpException {
		home.mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(PORT);
		serverFactory.addListener("default", listenerFactory.createListener());

		PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
		userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = userManagerFactory.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		userManager.save(user);
		serverFactory.setUserManager(userManager);

		FtpServer server = serverFactory.createServer();
		server.start();
		FtpStub stub = new FtpStub(server, home);
		for (String folder : folders) {
			stub.folder(folder);
		}
		return stub;
	}

	/** the local file behind an FTP path of the user */
	public File file(String ftpPath) {
		return new File(home, ftpPath);
	}

	/** creates the folder behind an FTP path of the user */
	public File folder(String ftpPath) {
		File folder = file(ftpPath);
		folder.mkdirs();
		return folder;
	}

	public File home() {
		return home;
	}

	@Override
	public void close() {
		server.stop();
	}
}
