/*
 * Holds one data node's settings: a validated id, protocol and role, plus free-form string
 * parameters that the node implementations read.
 */
package com.oblelix.filestore.config;

import java.util.HashMap;

public class DataNodeInfo {
	private String id;
	private String protocol;
	private String role;
	private HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Rejects null or blank values; id and protocol are stored trimmed and lower-cased and role
	 * upper-cased, so a role of "rw" becomes "RW".
	 */
	public DataNodeInfo(String id, String protocol, String role)
			throws Exception {
		if (id == null || id.trim().length() == 0)
			throw new Exception("Data node id invalid : '" + id + "'");
		if (protocol == null || protocol.trim().length() == 0)
			throw new Exception("Data node protocal invalid : '" + protocol
					+ "'");
		if (role == null || role.trim().length() == 0)
			throw new Exception("Data node role invalid : '" + role + "'");

		this.id = id.trim().toLowerCase();
		this.protocol = protocol.trim().toLowerCase();
		this.role = role.trim().toUpperCase();
	}

	public String getId() {
		return id;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getRole() {
		return role;
	}

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public String getParam(String key) {
		return params.get(key);
	}
}
