/*
 * Checked exception for file store failures, optionally wrapping the underlying cause.
 */
package com.oblelix.filestore;

/**
 * 文件写入异常
 * 
 * 
 */
@SuppressWarnings("serial")
public class FileStoreException extends Exception {
	
	public FileStoreException(String msg) {
		super(msg);
	}

	public FileStoreException(String msg, Throwable e) {
		super(msg, e);
	}
}
