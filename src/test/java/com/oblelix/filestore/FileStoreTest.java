/*
 * Drives the file store end to end and supplies static helpers that the FTP and SMB tests import.
 * dataNode, nameNode and store build configurations in memory, and roundTrip runs one write, read,
 * copy and delete cycle on a chosen data node. parse feeds XML to XmlConfigParser through a
 * throwaway class loader. The tests cover the shipped configuration, parsing, rejected
 * configurations and requests, role routing, path escape and id format and uniqueness.
 */
package com.oblelix.filestore;

import static org.junit.Assert.*;

import com.oblelix.filestore.config.DataNodeInfo;
import com.oblelix.filestore.config.NameNodeInfo;
import com.oblelix.filestore.config.XmlConfigParser;
import com.oblelix.filestore.impl.FileStoreImpl;
import com.oblelix.filestore.impl.LocalDataNode;
import com.oblelix.filestore.utils.IdUtil2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes, reads (bytes and stream), checks the stored file under root, the domain URL, copies
	 * and deletes on one data node of name node nn01 (domain localhost/filestore). Returns the
	 * copy's id, left stored.
	 */
	public static String roundTrip(FileStore fs, String dataNodeId, File root, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		String id = fs.write("nn01", dataNodeId, "a.txt", data);
		// Ids are 32 lowercase hex digits followed by the extension of the given name.
		assertTrue(id.matches("[0-9a-f]{32}\\.txt"));
		assertArrayEquals(data, fs.read(id));
		try (InputStream in = fs.getInputStream(id)) {
			assertArrayEquals(data, in.readAllBytes());
		}
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The stored file is expected at root/yyyyMMdd/id, using today's date.
		assertArrayEquals(data, Files.readAllBytes(new File(root, day + "/" + id).toPath()));
		assertEquals("localhost/filestore/" + dataNodeId + "/" + day + "/" + id, fs.getDomainURL(id));
		String copy = fs.copy(id, "nn01", dataNodeId);
		assertNotEquals(id, copy);
		assertArrayEquals(data, fs.read(copy));
		assertTrue(fs.delete(id));
		// After delete, read and getInputStream are expected to return null rather than throw.
		assertNull(fs.read(id));
		assertNull(fs.getInputStream(id));
		return copy;
	}

	public static NameNodeInfo nameNode(DataNodeInfo... dataNodes) throws Exception {
		NameNodeInfo nn = new NameNodeInfo("nn01", "localhost/filestore", true);
		for (DataNodeInfo dn : dataNodes)
			nn.addDataNode(dn);
		return nn;
	}

	public static DataNodeInfo dataNode(String id, String protocol, String role, String... params)
			throws Exception {
		DataNodeInfo dn = new DataNodeInfo(id, protocol, role);
		// Params come as name/value pairs in order; an odd count indexes past the end of the
		// array.
		for (int i = 0; i < params.length; i += 2)
			dn.addParam(params[i], params[i + 1]);
		return dn;
	}

	/**
	 * A later name node with the same id replaces an earlier one; tests expect the FileStoreImpl
	 * constructor to throw FileStoreException for invalid configurations.
	 */
	public static FileStore store(NameNodeInfo... nameNodes) throws FileStoreException {
		HashMap<String, NameNodeInfo> map = new HashMap<String, NameNodeInfo>();
		for (NameNodeInfo nn : nameNodes)
			map.put(nn.getId(), nn);
		return new FileStoreImpl(map);
	}

	private DataNodeInfo local(String id, String role) throws Exception {
		// Each local node gets its own temporary folder, and the root path ends with a slash.
		return dataNode(id, "local", role, "FileRoot", tmp.newFolder(id).getPath() + "/");
	}

	private HashMap<String, NameNodeInfo> parse(String xml) throws Exception {
		File dir = tmp.newFolder();
		// With null xml no file is written, so the parser finds no resource.
		if (xml != null)
			Files.write(new File(dir, "filestore.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// Parent loader null, so a filestore.xml elsewhere on the test classpath cannot be found;
		// the old loader is restored in finally so other tests still see the shipped
		// configuration.
		t.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
		try {
			return new XmlConfigParser().getParseResult();
		} finally {
			t.setContextClassLoader(old);
		}
	}

	private static String config(String nameNodes) {
		return "<filestore>" + nameNodes + "</filestore>";
	}

	private static String nn(String id, String dataNodes) {
		return "<namenode id='" + id + "' domain='localhost/filestore'>" + dataNodes + "</namenode>";
	}

	private static String dn(String id, String protocol) {
		return "<datanode id='" + id + "' protocol='" + protocol + "' role='rwd'>"
				+ "<param name='FileRoot' value='target/dn'/></datanode>";
	}

	@Test
	public void localNodeThroughShippedConfiguration() throws Exception {
		// getInstance is expected to hand back one shared instance built from the shipped
		// filestore.xml, whose dn01 stores under the relative folder filestore/dn01.
		FileStore fs = FileStore.getInstance();
		assertSame(fs, FileStore.getInstance());
		String copy = roundTrip(fs, "dn01", new File("filestore/dn01"), "本地 local");
		// Without name or data node ids, the store chooses where to write.
		String id = fs.write("b.txt", new ByteArrayInputStream(new byte[] { 1, 2 }));
		assertArrayEquals(new byte[] { 1, 2 }, fs.read(id));
		assertTrue(fs.delete(id));
		assertTrue(fs.delete(copy));
	}

	@Test
	public void parserKeepsParamsAndLeavesOutDisabledNameNodes() throws Exception {
		// Mixed-case ids, protocol and lowercase role on nn01; nn02 is disabled and must be left
		// out.
		HashMap<String, NameNodeInfo> map = parse(config(nn("NN01", dn("DN01", "Local"))
				+ "<namenode id='nn02' domain='x' enable='false'>" + dn("dn02", "local") + "</namenode>"));
		assertEquals(1, map.size());
		// Lookup by lowercase keys, and the assertions below expect protocol lowercased and role
		// uppercased.
		DataNodeInfo dn = map.get("nn01").getDataNodeMap().get("dn01");
		assertEquals("local", dn.getProtocol());
		assertEquals("RWD", dn.getRole());
		assertEquals("target/dn", dn.getParam("FileRoot"));
	}

	@Test
	public void badConfigurationFails() throws Exception {
		// Cases: no file, unclosed root, blank name-node id, data-node ids differing only in case,
		// protocol nfs, name nodes abcd and cbad together, and a data node without FileRoot.
		String[] bad = { null, "<filestore>", config(nn(" ", dn("dn01", "local"))),
				config(nn("nn01", dn("dn01", "local") + dn("DN01", "local"))),
				config(nn("nn01", dn("dn01", "nfs"))),
				config(nn("abcd", dn("dn01", "local")) + nn("cbad", dn("dn01", "local"))),
				config(nn("nn01", "<datanode id='dn01' protocol='local' role='RWD'/>")) };
		for (String xml : bad) {
			try {
				// The exception may come from parsing or from building the store; either counts.
				store(parse(xml).values().toArray(new NameNodeInfo[0]));
				fail("accepted: " + xml);
			} catch (FileStoreException e) {
				// expected
			}
		}
	}

	@Test
	public void badRequestsFail() throws Exception {
		FileStore fs = store(nameNode(local("dn01", "RWD")));
		// A 16-digit id with no extension, an id with unknown name- and data-node codes, and a
		// known name node with an unknown data-node code.
		String[] ids = { "0123456789abcdef", IdUtil2.genFileId("ffff", "ffff", "a.txt"),
				IdUtil2.genFileId(IdUtil2.encodeNameNode("nn01"), "ffff", "a.txt") };
		for (String id : ids) {
			try {
				fs.read(id);
				fail("read " + id);
			} catch (FileStoreException e) {
				// expected
			}
		}
		// Empty file name, unknown name node, unknown data node.
		String[][] writes = { { "nn01", "dn01", "" }, { "nn09", "dn01", "a.txt" },
				{ "nn01", "dn09", "a.txt" } };
		for (String[] w : writes) {
			try {
				fs.write(w[0], w[1], w[2], new byte[1]);
				fail("wrote " + String.join(",", w));
			} catch (FileStoreException e) {
				// expected
			}
		}
	}

	@Test
	public void rolesRouteWritesAndDeletes() throws Exception {
		FileStore fs = store(nameNode(local("ro", "R"), local("wo", "W"), local("rw", "RW")));
		// Repeated because the store picks the node; none of the 20 writes may land on the
		// read-only node.
		for (int i = 0; i < 20; i++) {
			String id = fs.write("nn01", "a.txt", new byte[1]);
			assertNotEquals(IdUtil2.encodeDataNode("ro"), IdUtil2.retrieve(id)[1]);
		}
		try {
			fs.write("nn01", "ro", "a.txt", new byte[1]);
			fail("wrote to a read-only node");
		} catch (FileStoreException e) {
			// expected
		}
		String id = fs.write("nn01", "rw", "a.txt", new byte[1]);
		// rw lacks role D, so delete must throw and leave the file readable.
		try {
			fs.delete(id);
			fail("deleted without role D");
		} catch (FileStoreException e) {
			assertNotNull(fs.read(id));
		}
	}

	@Test
	public void localDataNodeRefusesPathsOutsideFileRoot() throws Exception {
		File root = tmp.newFolder("root");
		// FileRoot given here without a trailing slash.
		DataNode node = new LocalDataNode(dataNode("dn01", "local", "RWD", "FileRoot", root.getPath()));
		try {
			// The path climbs out of root into the temporary folder; the assert checks nothing was
			// created there.
			node.write("/../escape", "a.txt", new ByteArrayInputStream(new byte[1]));
			fail("wrote outside FileRoot");
		} catch (FileStoreException e) {
			assertFalse(new File(tmp.getRoot(), "escape").exists());
		}
	}

	@Test
	public void idRoundTrip() throws Exception {
		String nn = IdUtil2.encodeNameNode("nn01"), dn = IdUtil2.encodeDataNode("dn01");
		// The extension is taken after the last dot, giving gif.
		String id = IdUtil2.genFileId(nn, dn, "photo.a.gif");
		assertTrue(id.matches("[0-9a-f]{32}\\.gif"));
		// retrieve is expected to give back the name-node code, data-node code and today's date.
		assertArrayEquals(new String[] { nn, dn, new SimpleDateFormat("yyyyMMdd").format(new Date()) },
				IdUtil2.retrieve(id));
		assertNotEquals(id, IdUtil2.genFileId(nn, dn, "photo.a.gif"));
		// Two stores started within the same millisecond must still hand out different ids.
		URL[] classes = { IdUtil2.class.getProtectionDomain().getCodeSource().getLocation() };
		String[] ids = new String[2];
		long start;
		do {
			start = System.currentTimeMillis();
			for (int i = 0; i < 2; i++) {
				ids[i] = (String) new URLClassLoader(classes, null).loadClass(IdUtil2.class.getName())
						.getMethod("genFileId", String.class, String.class, String.class).invoke(null, nn, dn, "a.gif");
			}
		} while (start != System.currentTimeMillis());
		assertNotEquals(ids[0], ids[1]);
	}
}
