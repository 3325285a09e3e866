/*
 * Stores files on an FTP server set by the HostIp, FileRoot, User and Password parameters. Each
 * file operation opens a fresh connection, logs in, and closes the connection afterwards, and the
 * constructor does one test login. Remote paths come from getFtpPath after
 * SmbDataNode.checkSegments is applied to the path and the name. getInputStream hands its live
 * connection to the returned stream, which releases it on close. Permissions come from letters in
 * the role string.
 */
package com.oblelix.filestore.impl;

import com.oblelix.filestore.DataNode;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.config.DataNodeInfo;
import com.oblelix.filestore.utils.IdUtil2;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * FTP服务器存储, 每次操作使用一个新的连接
 */
public class FtpDataNode implements DataNode {
	private static Logger logger = LogManager.getLogger(FtpDataNode.class);

	private DataNodeInfo info = null;
	private String hash = null;

	private String hostIp = null;
	private String fileRoot = null;
	private String user = null;
	private String password = null;

	public FtpDataNode(DataNodeInfo info) throws FileStoreException {
		this.info = info;
		hash = IdUtil2.encodeDataNode(info.getId());

		// getFtpPath appends the path straight after fileRoot, as SmbDataNode does.
		hostIp = this.info.getParam("HostIp");
		fileRoot = this.info.getParam("FileRoot");
		user = this.info.getParam("User");
		password = this.info.getParam("Password");
		if (fileRoot == null || hostIp == null || user == null || password == null)
			throw new FileStoreException("not found 'FileRoot' 'HostIp' 'User' 'Password' param! ");
		// A trailing slash is dropped because paths passed in start with "/"; otherwise "/srv/"
		// plus "/ab" would give "/srv//ab".
		if (fileRoot.endsWith("/")) {
			fileRoot = fileRoot.substring(0, fileRoot.length() - 1);
		}
		// Logging on here makes bad credentials or an unreachable host fail at configuration time.
		try {
			close(connect());
		} catch (Exception e) {
			throw new FileStoreException("can't logon to :" + hostIp, e);
		}
	}

	private FTPClient connect() throws IOException {
		FTPClient client = new FTPClient();
		client.connect(hostIp);
		// User and password are trimmed at each login; a refused login disconnects before
		// throwing, so no socket is left open.
		if (!client.login(user.trim(), password.trim())) {
			close(client);
			throw new IOException("ftp login refused: " + user);
		}
		// Binary mode keeps the bytes unchanged, and passive mode makes the client open the data
		// connections.
		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.enterLocalPassiveMode();
		return client;
	}

	private static void close(FTPClient client) {
		try {
			if (client.isConnected()) {
				client.logout();
				client.disconnect();
			}
		} catch (IOException e) {
			logger.debug("close ftp connection error!", e);
		}
	}

	private String getFtpPath(String path, String fileName) {
		SmbDataNode.checkSegments(path);
		SmbDataNode.checkSegments(fileName);
		// For example, fileRoot "/srv", path "/ab" and name "f" give "/srv/ab/f".
		return fileRoot + path + "/" + fileName;
	}

	public String getId() {
		return info.getId();
	}

	public String getHash() {
		return hash;
	}

	public boolean delete(String path, String fileName)
			throws FileStoreException {
		FTPClient client = null;
		try {
			String file = getFtpPath(path, fileName);
			client = connect();
			boolean ok = client.deleteFile(file);
			logger.info("delete file " + (ok ? "success" : "failed") + "! file=" + file);
			return ok;
		} catch (Exception e) {
			throw new FileStoreException("delete file error! " + fileName, e);
		} finally {
			if (client != null) close(client);
		}
	}

	public InputStream getInputStream(String path, String fileName)
			throws FileStoreException {
		FTPClient client = null;
		try {
			String file = getFtpPath(path, fileName);
			client = connect();
			InputStream in = client.retrieveFileStream(file);
			// A null stream means the data connection could not be opened, for example for a
			// missing file; the connection is closed and null is returned, as LocalDataNode does.
			if (in == null) {
				close(client);
				return null;
			}
			final FTPClient conn = client;
			logger.info("get file inputstream success! file=" + file);
			return new FilterInputStream(in) {
				public void close() throws IOException {
					// completePendingCommand reads the server's end-of-transfer reply; it must
					// come after the data stream is closed and before the connection is logged
					// out.
					super.close();
					conn.completePendingCommand();
					FtpDataNode.close(conn);
				}
			};
		} catch (Exception e) {
			if (client != null) close(client);
			throw new FileStoreException("get file inputstream error! " + fileName, e);
		}
	}

	public byte[] read(String path, String fileName) throws FileStoreException {
		FTPClient client = null;
		try {
			String file = getFtpPath(path, fileName);
			client = connect();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole file is buffered in memory; when retrieveFile returns false, for example
			// for a missing file, null is returned instead of an exception.
			if (!client.retrieveFile(file, baos)) {
				logger.debug("read file error:找不到指定" + fileName + "文件");
				return null;
			}
			logger.info("read file byte[] success! file=" + file + " size=" + baos.size());
			return baos.toByteArray();
		} catch (Exception e) {
			throw new FileStoreException("read file error! " + fileName, e);
		} finally {
			if (client != null) close(client);
		}
	}

	public boolean write(String path, String fileName, InputStream in)
			throws FileStoreException {
		FTPClient client = null;
		try {
			String file = getFtpPath(path, fileName);
			client = connect();
			// The parent directories must exist before the file is stored; existing ones refuse
			// makeDirectory, which is ignored.
			String dir = fileRoot + path;
			// Creates each ancestor in turn, starting after index 0 to skip the leading slash; for
			// dir "/srv/ab" this tries "/srv", and the next call makes "/srv/ab".
			for (int i = dir.indexOf('/', 1); i > 0; i = dir.indexOf('/', i + 1))
				client.makeDirectory(dir.substring(0, i));
			client.makeDirectory(dir);
			// The input stream is not closed here, and the server's reply string is added to the
			// error to help diagnose the failure.
			if (!client.storeFile(file, in))
				throw new FileStoreException("write file failed! " + file + " " + client.getReplyString());
			logger.info("write file success! file=" + file);
			return true;
		} catch (FileStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new FileStoreException("write file error! " + fileName, e);
		} finally {
			if (client != null) close(client);
		}
	}

	public boolean canWrite() {
		// Roles are upper-cased by DataNodeInfo, so any role containing W, such as "RW", allows
		// writing; canRead and canDelete test for R and D the same way.
		if (info.getRole().indexOf("W") >= 0) return true;
		return false;
	}

	public boolean canRead() {
		if (info.getRole().indexOf("R") >= 0) return true;
		return false;
	}

	public boolean canDelete() {
		if (info.getRole().indexOf("D") >= 0) return true;
		return false;
	}
}
