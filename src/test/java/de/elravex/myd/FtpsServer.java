/*
 * Runs a local FTPS server for tests. addUser gives each user a new temporary home folder and
 * write permission and saves the user in one user manager. start builds one TLS configuration from
 * the keystore on the test classpath and uses it for both the control listener and its data
 * connections. It then hands the same user manager to the server and starts it. stop does nothing
 * when start was never called.
 */
package de.elravex.myd;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * An FTPS server on 127.0.0.1 port 21, explicit TLS with the self-signed key in ftps.jks, data
 * connections always over TLS. Each user has a home folder of its own.
 */
public class FtpsServer {
	private final FtpServerFactory factory = new FtpServerFactory();
	/**
	 * The same instance is handed to the server in start, so users saved here before start are the
	 * ones the server knows.
	 */
	private final UserManager users = new PropertiesUserManagerFactory().createUserManager();
	private FtpServer server;

	public File addUser(String name, String password) throws Exception {
		// Each call makes a new directory with the name as prefix, so two users never share a
		// home; it is returned so the test can place or inspect files there.
		File home = Files.createTempDirectory("ftps-" + name).toFile();
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		// The single authority lets the user store files in the home folder.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		return home;
	}

	public void start() throws Exception {
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		// The keystore is read from the root of the test classpath; getResource returns null when
		// the file is absent, and toURI then throws.
		ssl.setKeystoreFile(new File(FtpsServer.class.getResource("/ftps.jks").toURI()));
		ssl.setKeystorePassword("myd-test");
		SslConfiguration tls = ssl.createSslConfiguration();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		listener.setSslConfiguration(tls);
		// Explicit mode: the client connects in plain text and upgrades the control connection
		// itself.
		listener.setImplicitSsl(false);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setSslConfiguration(tls);
		// Data connections, unlike the control connection, start in TLS straight away.
		data.setImplicitSsl(true);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	public void stop() {
		if (server != null) server.stop();
	}
}
