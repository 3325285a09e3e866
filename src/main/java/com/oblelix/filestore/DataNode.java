package com.oblelix.filestore;

import java.io.InputStream;

/**
 * DataNode存储节点. 可读,可写,协议类型(local/ftp/smb)
 */
public interface DataNode {
	/**
	 * Protocol names are lower case to match DataNodeInfo, which lowercases the configured
	 * protocol. FileStoreImpl always passes a path starting with "/". LocalDataNode returns null
	 * from read and getInputStream when the file is absent.
	 */
	public static final String PROTOCOL_SMB = "smb";
	public static final String PROTOCOL_FTP = "ftp";
	public static final String PROTOCOL_LOCAL = "local";
		
	/**
	 * 返回节点标识
	 * 
	 * @return
	 */
	public String getId();

	/**
	 * 返回hash值,唯一标识
	 * 
	 * @return
	 */
	public String getHash();

	/**
	 * 是否支持写入
	 * 
	 * @return
	 */
	public boolean canWrite();

	/**
	 * 是否支持读取
	 * 
	 * @return
	 */
	public boolean canRead();
	
	/**
	 * 是否支持删除
	 * 
	 * @return
	 */
	public boolean canDelete();

	/**
	 * 写文件
	 * 
	 * @param path
	 *            文件目录
	 * @param fileName
	 *            文件名称
	 * @param in
	 *            文件内容输入流
	 * @return
	 * @throws FileStoreException
	 */
	public boolean write(String path, String fileName, InputStream in)
			throws FileStoreException;

	/**
	 * 读文件
	 * 
	 * @param path
	 *            文件目录
	 * @param fileName
	 *            文件名称
	 * @return
	 * @throws FileStoreException
	 */
	public byte[] read(String path, String fileName) throws FileStoreException;

	/**
	 * 获取文件流,被动读
	 * 
	 * @param path
	 *            文件目录
	 * @param fileName
	 *            文件名称
	 * @return
	 * @throws FileStoreException
	 */
	public InputStream getInputStream(String path, String fileName)
			throws FileStoreException;

	/**
	 * 删除文件
	 * 
	 * @param path
	 *            文件目录
	 * @param fileName
	 *            文件名称
	 * @return
	 * @throws FileStoreException
	 */
	public boolean delete(String path, String fileName)
			throws FileStoreException;
}
