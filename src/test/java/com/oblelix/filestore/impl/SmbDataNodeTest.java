/*
 * Runs an SMB data node against the samba share alongside a local node. Files are copied from SMB
 * to local and back, and the bytes must match. A wrong password must make building the store fail.
 */
package com.oblelix.filestore.impl;

import static com.oblelix.filestore.FileStoreTest.*;
import static org.junit.Assert.*;

import com.oblelix.filestore.FileStore;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.config.DataNodeInfo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the samba server that .ci/samba brings up: share "filestore" at /srv/filestore-smb.
 */
public class SmbDataNodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static DataNodeInfo smb(String password) throws Exception {
		// FileRoot names the share, whose files appear on the host under /srv/filestore-smb, the
		// root roundTrip checks.
		return dataNode("smb1", "smb", "RWD", "HostIp", "127.0.0.1", "FileRoot", "/filestore/",
				"User", "filestore", "Password", password);
	}

	@Test
	public void smbNodeRoundTrip() throws Exception {
		FileStore fs = store(nameNode(smb("filestore"),
				dataNode("dn01", "local", "RWD", "FileRoot", tmp.getRoot().getPath())));
		String copy = roundTrip(fs, "smb1", new File("/srv/filestore-smb"), "共享 smb");
		// Copies across protocols in both directions, SMB to local and back to SMB.
		String local = fs.copy(copy, "nn01", "dn01");
		String back = fs.copy(local, "nn01", "smb1");
		assertArrayEquals(fs.read(copy), fs.read(back));
		assertTrue(fs.delete(copy));
		assertTrue(fs.delete(back));
		assertNull(fs.read(back));
	}

	@Test(expected = FileStoreException.class)
	public void wrongPasswordFailsConfiguration() throws Exception {
		store(nameNode(smb("wrong")));
	}
}
