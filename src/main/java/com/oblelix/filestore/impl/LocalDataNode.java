/*
 * Stores files under a local directory given by the FileRoot parameter. Each operation builds root
 * + path + "/" + name and passes it through resolveFile, which rejects any path that normalizes to
 * a place outside the root before the file is touched. write creates missing directories and
 * copies the stream in 32 KB chunks, while read buffers the whole file in memory. read and
 * getInputStream return null for a missing file.
 */
package com.oblelix.filestore.impl;

import com.oblelix.filestore.DataNode;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.config.DataNodeInfo;
import com.oblelix.filestore.utils.IdUtil2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 本地文件系统存储
 * 
 *
 */
public class LocalDataNode implements DataNode {
	private static Logger logger = LogManager.getLogger(LocalDataNode.class);
	private DataNodeInfo info = null;
	private String hash = null;
	private String fileRoot = null;

	/**
	 * Expects path to begin with "/": root "/data", path "/ab" and name "f" give "/data/ab/f".
	 */
	private String getFilePath(String path, String fileName) {
		StringBuilder sbd = new StringBuilder();
		sbd.append(fileRoot);
		sbd.append(path);
		sbd.append("/");
		sbd.append(fileName);
		return sbd.toString();
	}

	private File resolveFile(String path, String fileName) throws FileStoreException {
		String filePath = getFilePath(path, fileName);
		try {
			// Both sides are made absolute and normalized, so ".." segments are resolved before
			// the prefix test; "/data/../etc/f" normalizes to "/etc/f" and is rejected.
			Path base = Paths.get(fileRoot + "/").toAbsolutePath().normalize();
			Path target = Paths.get(filePath).toAbsolutePath().normalize();
			// Path.startsWith compares whole name elements, so a sibling such as "/data2" does not
			// count as inside "/data".
			if (target.startsWith(base))
				return new File(filePath);
		} catch (InvalidPathException e) {
			throw new FileStoreException("invalid file path! file=" + filePath, e);
		}
		throw new FileStoreException("invalid file path! file=" + filePath);
	}

	private void checkDir(String path, String fileName) {
		File dir = new File(getFilePath(path, ""));
		if (!dir.exists())
			dir.mkdirs();
	}

	public String getId() {
		return info.getId();
	}

	public LocalDataNode(DataNodeInfo info) throws FileStoreException {
		this.info = info;
		hash = IdUtil2.encodeDataNode(info.getId());
		fileRoot = this.info.getParam("FileRoot");
		if (fileRoot == null)
			throw new FileStoreException("not found 'FileRoot' param!");
		// Stripped so that appending a path that starts with "/" does not double the separator.
		if (fileRoot.endsWith("/"))
			fileRoot = fileRoot.substring(0, fileRoot.length() - 1);
	}

	public boolean delete(String path, String fileName)
			throws FileStoreException {
		File fi = resolveFile(path, fileName);
		// File.delete returns false both for a missing file and for a refused delete; both cases
		// are logged and reported as false.
		if(fi.delete()){
			logger.info("delete file success! file="
					+ fi.getAbsolutePath());
			return true;
		}
		logger.info("delete file failed! file="
				+ fi.getAbsolutePath());
		return false;
	}

	public String getHash() {
		return hash;
	}

	public InputStream getInputStream(String path, String fileName)
			throws FileStoreException {
		try{
			File fi = resolveFile(path, fileName);
			if (!fi.exists())
				return null;
			logger.info("get file inputstream success! file="
					+ fi.getAbsolutePath());
			// The stream is opened and not closed here; the caller owns it and must close it.
			return new BufferedInputStream(new FileInputStream(fi));
		}  catch (Exception e) {
            throw new FileStoreException(" get file inputstream error !", e);
        } 
	}

	public byte[] read(String path, String fileName) throws FileStoreException {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try{		
			File fi = resolveFile(path, fileName);
			if (!fi.exists()){
				logger.debug("read file error:找不到指定"+fileName+"文件");
				return null;
			}
			bis = new BufferedInputStream(new FileInputStream(fi));
			baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[32768]; // 32K
			int len = 0;
			// read returns -1 only at end of file, so an empty file yields an empty array.
			while ((len = bis.read(tmp)) >= 0) {
				baos.write(tmp, 0, len);
			}
			bis.close();
			bis = null;
			logger.info("read file byte[] success! file="
					+ fi.getAbsolutePath() + " size=" + baos.size());
			return baos.toByteArray();
		}  catch (Exception e) {
            throw new FileStoreException("read file error! ", e);
        } finally{
			try{
				if (bis != null)
					bis.close();
			}catch(Exception e){
				throw new FileStoreException("close file error!", e);
			}
		}
	}

	public boolean write(String path, String fileName, InputStream in)
			throws FileStoreException {
		BufferedOutputStream bos = null;
		try {
			// The path is resolved before checkDir, so a rejected path creates no directories.
			File fi = resolveFile(path, fileName);
			checkDir(path, fileName);
			
			// FileOutputStream truncates an existing file, so writing the same name again replaces
			// its content.
			bos = new BufferedOutputStream(new FileOutputStream(fi));
			byte[] tmp = new byte[32768]; // 32K
			int len = 0;
			// The input stream is read to its end but not closed; closing it stays with the
			// caller.
			while ((len = in.read(tmp)) >= 0) {
				bos.write(tmp, 0, len);
			}
			bos.close();
			bos = null;
			logger.info("write file success! file="
					+ fi.getAbsolutePath());
		} catch (Exception e) {
			throw new FileStoreException("write file error!", e);
		} finally  {
			try{
				if (bos != null)
					bos.close();
			}catch(Exception e){
				throw new FileStoreException("close file error! ", e);
			}
		}
		return true;
	}

	public boolean canWrite() {
		// Role was upper-cased by DataNodeInfo, so a configured "rw" still grants W here.
		if (info.getRole().indexOf("W") >= 0)
			return true;
		return false;
	}

	public boolean canRead() {
		if (info.getRole().indexOf("R") >= 0)
			return true;
		return false;
	}

	public boolean canDelete() {
		if (info.getRole().indexOf("D") >= 0)
			return true;
		return false;
	}
}
