package com.oblelix.filestore;

import com.oblelix.filestore.config.ConfigParser;
import com.oblelix.filestore.config.NameNodeInfo;
import com.oblelix.filestore.config.XmlConfigParser;
import com.oblelix.filestore.impl.FileStoreImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 文件存储
 */
public abstract class FileStore {
	/**
	 * Built once from the parsed configuration and shared by every caller.
	 */
	private static volatile FileStore fs = null;
	private static HashMap<String, NameNodeInfo> nameNodeMap = null;
	
	/**
	 * 获取FileStore实例
	 * @return
	 * @throws FileStoreException
	 */
	public static FileStore getInstance() throws FileStoreException {
		// Configuration is parsed only on the first successful call. If parsing or construction
		// throws, fs stays null and the next call tries again.
		if (fs == null) {
			synchronized (FileStore.class) {
				if (fs == null) {
					ConfigParser xmlconf = new XmlConfigParser();
					nameNodeMap = xmlconf.getParseResult();
					fs = new FileStoreImpl(nameNodeMap);
				}
			}
		}
		return fs;
	}

	/**
	 * 写文件.系统随机选择合适的存储节点,写入文件名fileName
	 *
	 * @param fileName
	 * @param content
	 * @return
	 * @throws FileStoreException
	 */
	public String write(String fileName, byte[] content)
			throws FileStoreException {
		// A null content array throws NullPointerException here. A null name node or data node id
		// means one is chosen at random.
		return write(null, null, fileName, new ByteArrayInputStream(content));
	}

	/**
	 * 写文件.选择写入nameNodeId文件存储节点,写入文件名fileName
	 *
	 * @param nameNodeId
	 * @param fileName
	 * @param content
	 * @return
	 * @throws FileStoreException
	 */
	public String write(String nameNodeId, String fileName, byte[] content)
			throws FileStoreException {
		// The data node is picked at random inside the given name node.
		return write(nameNodeId, null, fileName, new ByteArrayInputStream(
				content));
	}

	/**
	 * 写文件,随机选择文件名称
	 * 
	 * @param nameNodeId
	 * @param dataNodeId
	 * @param fileName
	 * @param content
	 * @return
	 * @throws FileStoreException
	 */
	public String write(String nameNodeId, String dataNodeId, String fileName,
			byte[] content) throws FileStoreException {
		// Wraps the bytes in a stream so all overloads end in the stream-based write.
		return write(nameNodeId, dataNodeId, fileName, new ByteArrayInputStream(
				content));
	}

	/**
	 * 写文件. 系统随机选择合适的存储节点,写入文件名fileName
	 * 
	 * @param fileName
	 * @param in
	 * @return
	 * @throws FileStoreException
	 */
	public String write(String fileName, InputStream in)
			throws FileStoreException {
		// Both node ids are null, so a writable name node and a data node are chosen at random.
		return write(null, null, fileName, in);
	}

	/**
	 * 写文件.选择写入nameNodeId文件节点,写入文件名fileName
	 * 
	 * @param nameNodeId
	 * @param fileName
	 * @param in
	 * @return
	 * @throws FileStoreException
	 */
	public String write(String nameNodeId, String fileName, InputStream in)
			throws FileStoreException {
		// Only the data node is chosen at random.
		return write(nameNodeId, null, fileName, in);
	}

	/**
	 * 写文件,随机选择文件名称存放
	 * 
	 * @param nameNodeId
	 * @param dataNodeId
	 * @param fileName
	 * @param in
	 * @return
	 * @throws FileStoreException
	 */
	public abstract String write(String nameNodeId, String dataNodeId,
			String fileName, InputStream in) throws FileStoreException;

	/**
	 * 读文件.系统根据fileName自动根据本地名称读取
	 * 
	 * @param fileName
	 * @return
	 * @throws FileStoreException
	 */
	public abstract byte[] read(String fileName) throws FileStoreException;

	/**
	 * Returns an open stream that the caller must close. It resolves nodes from the prefix of the
	 * stored name, like read.
	 */
	public abstract InputStream getInputStream(String fileName)
			throws FileStoreException;

	/**
	 * 删除文件.系统根据fileName自动根据本地名称删除文件
	 *
	 * @param fileName
	 * @return
	 * @throws FileStoreException
	 */
	public abstract boolean delete(String fileName) throws FileStoreException;

	/**
	 * 获取某文件对应的域名URL地址
	 * 
	 * @param fileName
	 * @return
	 * @throws FileStoreException
	 */
	public abstract String getDomainURL(String fileName)
			throws FileStoreException;

    /**
     * 复制已存在存储的文件
     *
     * @param fname
     * @param nameNodeId
     * @param dataNodeId
     * @return 返回新的文件URI
     * @throws FileStoreException
     */
	public abstract String copy(String fname, String nameNodeId, String dataNodeId) throws FileStoreException;
}
