package com.oblelix.filestore.impl;

import com.oblelix.filestore.DataNode;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.config.DataNodeInfo;

import java.io.InputStream;

/**
 * Holds no state; the configuration passed in is not kept.
 */
public class FtpDataNode implements DataNode {
	public FtpDataNode(DataNodeInfo info) {
	}

	public String getId() {
		return null;
	}

	public boolean delete(String path, String fileName)
			throws FileStoreException {
		return false;
	}

	public String getHash() {
		return null;
	}

	public InputStream getInputStream(String path, String fileName)
			throws FileStoreException {
		return null;
	}

	public byte[] read(String path, String fileName) throws FileStoreException {
		return null;
	}

	public boolean write(String path, String fileName, InputStream in)
			throws FileStoreException {
		return false;
	}

	/**
	 * Reports read, write and delete as supported regardless of the configured role.
	 */
	public boolean canWrite() {
		return true;
	}

	public boolean canRead() {
		return true;
	}
	
	public boolean canDelete() {
		return true;
	}

}
