/*
 * Holds one name node's validated id, domain and enable flag, and the data node settings
 * registered under it, keyed by data node id.
 */
package com.oblelix.filestore.config;

import java.util.HashMap;

/**
 * NameNode存储节点,支持同一域名, 多个DataNode
 * 可读,可写,协议类型(local/smb/ftp)
 * 
 *
 */
public class NameNodeInfo {
	private String id;
	private String domain;
	private boolean enable;
	private HashMap<String, DataNodeInfo> nodeMap = new HashMap<String, DataNodeInfo>();

	public NameNodeInfo(String id, String domain, boolean enable)
			throws Exception {
		if (id == null || id.trim().length() == 0)
			throw new Exception("Name node id invalid : '" + id + "'");
		if (domain == null || domain.trim().length() == 0)
			throw new Exception("Name node domain invalid : '" + domain + "'");

		this.id = id.trim().toLowerCase();
		this.domain = domain.trim().toLowerCase();
		this.enable = enable;
	}

	/**
	 * Data node ids are already lower-cased by DataNodeInfo, so ids that differ only in case count
	 * as duplicates and throw.
	 */
	public void addDataNode(DataNodeInfo dn) throws Exception {
		if (nodeMap.containsKey(dn.getId()))
			throw new Exception("Reduplicate data node hash : " + dn.getId());
		nodeMap.put(dn.getId(), dn);
	}

	public String getId() {
		return id;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * Returns the internal map itself, so changes made by the caller affect this object.
	 */
	public HashMap<String, DataNodeInfo> getDataNodeMap() {
		return nodeMap;
	}
}
