package com.oblelix.filestore.impl;

import static com.oblelix.filestore.FileStoreTest.*;
import static org.junit.Assert.*;

import com.oblelix.filestore.FileStore;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.config.DataNodeInfo;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Apache FtpServer embedded on 127.0.0.1:21 with a user whose home is a temporary folder.
 */
public class FtpDataNodeTest {
	/**
	 * Created before startServer and removed after the class; it serves as the FTP user's home
	 * directory.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static FtpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// A fixed port; the data node params carry a host address but no port.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("filestore");
		user.setPassword("filestore");
		user.setHomeDirectory(home.getRoot().getPath());
		// WritePermission lets the user upload and delete, which roundTrip needs.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		// The user is added through save below rather than read from a properties file.
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static DataNodeInfo ftp(String password) throws Exception {
		// FileRoot /files/ is resolved inside the user's home, so stored files appear under
		// home/files, the root checked in the tests.
		return dataNode("ftp1", "ftp", "RWD", "HostIp", "127.0.0.1", "FileRoot", "/files/",
				"User", "filestore", "Password", password);
	}

	@Test
	public void ftpNodeRoundTrip() throws Exception {
		FileStore fs = store(nameNode(ftp("filestore")));
		File root = new File(home.getRoot(), "files");
		String firstCopy = roundTrip(fs, "ftp1", root, "first");
		// A second cycle on the same node, with non-ASCII text.
		String secondCopy = roundTrip(fs, "ftp1", root, "第二 second");
		assertEquals("first", new String(fs.read(firstCopy)));
		assertTrue(fs.delete(secondCopy));
		assertNull(fs.read(secondCopy));
	}

	@Test(expected = FileStoreException.class)
	public void wrongPasswordFailsConfiguration() throws Exception {
		store(nameNode(ftp("wrong")));
	}
}
