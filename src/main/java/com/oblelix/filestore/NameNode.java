package com.oblelix.filestore;

/**
 * NameNode存储节点,支持同一域名, 多个DataNode
 * 
 *
 */
public interface NameNode {

	/**
	 * 返回节点标识
	 * 
	 * @return
	 */
	public String getHash();

	/**
	 * 返回域名地址,hostname/filestore
	 * 
	 * @return
	 */
	public String getDomain();

	/**
	 * 随机返回编号
	 * 
	 * @return
	 */
	public DataNode getRandomDataNode();

	/**
	 * 根据编号返回
	 * 
	 * @param id
	 * @return
	 */
	public DataNode getDataNodeById(String id);

	/**
	 * 根据hash值返回
	 * 
	 * @param hash
	 * @return
	 */
	public DataNode getDataNodeByHash(String hash);

	/**
	 * 根据hash值返回，与getDataNodeByHash不同的是，本方法尽量返回可删除的存储
	 * @param hash
	 * @return
	 */
	public DataNode getDataNodeByDeleteHash(String hash);

	/**
	 * 是否支持写入
	 * 
	 * @return
	 */
	public boolean canWrite();
}
