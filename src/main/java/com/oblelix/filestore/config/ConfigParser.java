/*
 * Contract for loading the configuration as a map of name node settings keyed by string.
 */
package com.oblelix.filestore.config;

import com.oblelix.filestore.FileStoreException;

import java.util.HashMap;

public interface ConfigParser {

	/**
	 * 返回配置数据
	 * 
	 * @return
	 * @throws FileStoreException
	 */
	public HashMap<String, NameNodeInfo> getParseResult()
			throws FileStoreException;
}
