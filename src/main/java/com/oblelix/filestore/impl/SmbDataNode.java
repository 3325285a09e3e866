/*
 * Stores and fetches files on an SMB share through jcifs. The constructor reads the HostIp,
 * FileRoot, User and Password parameters and logs on once, so bad credentials or an unreachable
 * host fail at construction as a FileStoreException. Each operation turns a path and file name
 * into an smb URL under the host and root and rejects any '..' segment. Write first makes sure the
 * target directory exists. Read, write and delete permissions come from letters in the configured
 * role string.
 */
package com.oblelix.filestore.impl;

import com.oblelix.filestore.DataNode;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.config.DataNodeInfo;
import com.oblelix.filestore.utils.IdUtil2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbSession;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SmbDataNode implements DataNode {
	private static Logger logger = LogManager.getLogger(SmbDataNode.class);
	
	private DataNodeInfo info = null;
	private String hash = null;
	
	private String hostIp = null;
	private String fileRoot = null;
	private NtlmPasswordAuthentication auth=null;
	/**
	 * URL of the last directory this instance created or found; it starts empty, so the first
	 * write always checks the share.
	 */
	private String tdir="";
	
	public SmbDataNode(DataNodeInfo info) throws FileStoreException {
    this.info = info;
    hash = IdUtil2.encodeDataNode(info.getId());
    
    hostIp = this.info.getParam("HostIp");
    fileRoot = this.info.getParam("FileRoot");
    if( fileRoot==null || hostIp==null ) throw new FileStoreException("not found 'FileRoot' 'HostIp' param! ");
    // Only one trailing slash is removed, because each call's path is appended directly after the
    // root.
    if (fileRoot.endsWith("/")){
    	fileRoot = fileRoot.substring(0, fileRoot.length()-1);
    }
    try{
    	// User and Password are trimmed without a null check, so a missing one raises a
    	// NullPointerException that surfaces as the logon FileStoreException below.
    	auth = new NtlmPasswordAuthentication
		(null,this.info.getParam("User").trim(),this.info.getParam("Password").trim());    	
    	UniAddress dc = UniAddress.getByName(hostIp);
    	SmbSession.logon(dc,auth);
    } catch(Exception e) {
    	throw new FileStoreException("can't logon to :"+hostIp,e);
    }
  }
	
	/**
	 * Splits on both slash and backslash and throws IllegalArgumentException if any segment is
	 * exactly '..', while names like '..a' pass. Every caller runs it inside a try block, so the
	 * rejection reaches them wrapped in a FileStoreException.
	 */
	static void checkSegments(String value) {
		if (value == null) return;
		for (String seg : value.split("[/\\\\]")) {
			if ("..".equals(seg)) throw new IllegalArgumentException("invalid path: " + value);
		}
	}
	
	private String getSmbUrl(String path,String fileName){
		checkSegments(path);
		checkSegments(fileName);
		StringBuilder sbd = new StringBuilder();
		sbd.append("smb");
		sbd.append("://");
		sbd.append(hostIp);
		sbd.append(fileRoot);
		sbd.append(path);
		sbd.append("/");
		sbd.append(fileName);
    	return sbd.toString();
    }
	
	private void checkDir(String path,String fileName) throws Exception {
		// The empty file name leaves a trailing slash, which is the form jcifs uses for a
		// directory URL.
		String tmp = getSmbUrl(path,"");
		// skip the remote check when the directory was already prepared last time
		if ( tdir.equals(tmp)) return;
        // The lock is on the class, so directory creation is serialized across all SMB nodes,
        // while the cached tdir belongs to one instance.
        synchronized (SmbDataNode.class) {
        	SmbFile dir = new SmbFile(tmp,auth);
            if ( !dir.exists() ) dir.mkdirs();
            tdir = tmp;
        }
	}
	
	public String getId() {
		return info.getId();
	}

	public boolean delete(String path, String fileName)
			throws FileStoreException {
		try {
			SmbFile file = new SmbFile(getSmbUrl(path, fileName), auth);
    		file.delete();
			// Success is judged by the file no longer existing afterwards, not by the delete call
			// alone.
			if ( file.exists()) {
				logger.info("delete file failed! file=" + file.getURL());
				return false;
			}
			logger.info("delete file success! file=" + file.getURL());
	    	return true;
		} catch (Exception e ) {
			throw new FileStoreException("delete file error! "+fileName, e);
		}
	}

	public String getHash() {
		return hash;
	}

	public InputStream getInputStream(String path,String fileName) throws FileStoreException {
		SmbFile file;
		try {
			file = new SmbFile(getSmbUrl(path, fileName), auth);
		
	  		// A missing file yields null instead of an exception; otherwise the caller owns the
	  		// returned stream and must close it.
	  		if ( !file.exists() ) return null;
	  		logger.info("get file inputstream success! file=" + file.getURL());
	  		return new SmbFileInputStream(file);
		}catch (Exception e ){
	  			throw new FileStoreException("get file inputstream error! "+fileName, e);
	  	}
	}

	public byte[] read(String path,String fileName) throws FileStoreException {
		SmbFileInputStream sfis=null;
		try {
			SmbFile file = new SmbFile(getSmbUrl(path, fileName), auth);
			if ( !file.exists() ){
				logger.debug("read file error:找不到指定"+fileName+"文件");
				return null;
			}
			sfis = new SmbFileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[32768];
			int len = 0;
			// Copies in 32 KB chunks until read returns -1, holding the whole file in memory.
			while ( (len = sfis.read(tmp)) >=0 ) 
				baos.write(tmp, 0, len);
			sfis.close();
			// Clearing the reference after the explicit close keeps the finally block from closing
			// the stream a second time.
			sfis = null;
			logger.info("read file byte[] success! file=" + file.getURL()+" size="+ baos.size());
			return baos.toByteArray();
		} catch(Exception e) {
			throw new FileStoreException("write file error! "+fileName, e);
		} finally {
			try {
				if ( sfis !=null ) sfis.close();
	  		} catch ( Exception e1) {
	  			throw new FileStoreException("close file error! "+fileName, e1);
	  		}
		}
	}

	public boolean write(String path,String fileName, InputStream in) throws FileStoreException {
		SmbFileOutputStream sfos = null;
		try {
			checkDir(path,fileName);
			SmbFile file = new SmbFile(getSmbUrl(path, fileName), auth);
			sfos = new SmbFileOutputStream(file);
			byte[] tmp = new byte[32768];
			int len = 0;
			while ( (len = in.read(tmp)) >=0 ) sfos.write(tmp, 0, len);
			sfos.close();
			sfos = null;
			logger.info("write file success! file=" + file.getURL());
			return true;
		} catch(Exception e) {
			throw new FileStoreException("get file inputstream error! "+fileName, e);
		} finally {
			try {
				if ( sfos !=null ) sfos.close();
			} catch ( Exception e1) {
				throw new FileStoreException("close file error! "+fileName, e1);
			}
		}
	}
	
	public boolean canWrite() {
	  // Each permission is a letter test on the role string, so a role of RW allows read and write
	  // but not delete.
	  if ( info.getRole().indexOf("W")>=0 ) return true;
	  return false;  
	}

	public boolean canRead() {
	  if ( info.getRole().indexOf("R")>=0 ) return true;
	  return false;
	}
	
	  public boolean canDelete() {
		  if ( info.getRole().indexOf("D")>=0 ) return true;
		  return false;
	  }

}
