/*
 * Routes file operations to storage nodes built from the parsed configuration. The constructor
 * wraps each configured name node in a NameNodeImpl and indexes it by id and by hash, and lists
 * the writable ones for random choice. write picks a name node and a data node and returns a
 * stored name that IdUtil2 builds from both hashes. read, getInputStream, delete, getDomainURL and
 * copy decode the first IdUtil2.ID_LEN characters of that name to find the same nodes again.
 */
package com.oblelix.filestore.impl;

import com.oblelix.filestore.DataNode;
import com.oblelix.filestore.FileStore;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.NameNode;
import com.oblelix.filestore.config.NameNodeInfo;
import com.oblelix.filestore.utils.IdUtil2;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 文件存储实现
 * 
 * 
 */
public class FileStoreImpl extends FileStore {
	private static Random rand;
	static {
		// 关闭dfs开关
		System.setProperty("jcifs.smb.client.dfs.disabled", "true");
		rand = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Name nodes keyed by the lower-cased configured id; used when a caller names the target node
	 * on write.
	 */
	private HashMap<String, NameNode> idMap;
	/**
	 * Name nodes keyed by NameNode.getHash(); stored file names are routed back to their node
	 * through this map.
	 */
	private HashMap<String, NameNode> hashMap;
	private LinkedList<String> validNodes;
	private static Logger logger = LogManager.getLogger(LocalDataNode.class);
	
	/**
	 * not thread-safe! only call by FileStore
	 * @param nameNodeMap
	 * @throws FileStoreException
	 */
	public FileStoreImpl(HashMap<String, NameNodeInfo> nameNodeMap)
			throws FileStoreException {
		idMap = new HashMap<String, NameNode>();
		hashMap = new HashMap<String, NameNode>();
		validNodes = new LinkedList<String>();

		NameNode nnode = null;
		for (NameNodeInfo obj : nameNodeMap.values()) {
			nnode = new NameNodeImpl(obj);
			if (hashMap.containsKey(nnode.getHash()))
				throw new FileStoreException("duplicated hash !");
			idMap.put(obj.getId(), nnode);
			hashMap.put(nnode.getHash(), nnode);
			if (nnode.canWrite()) {
				validNodes.addLast(nnode.getHash());
			}
		}
	}


	private NameNode getNameNodeById(String id) {
		return idMap.get(id);
	}

	private NameNode getNameNodeByHash(String hash) {
		return hashMap.get(hash);
	}

	private NameNode getRandomNameNode() {
		// With no writable name node the list is empty, and Random.nextInt(0) throws
		// IllegalArgumentException.
		String key = validNodes.get(rand.nextInt(validNodes.size()));
		return hashMap.get(key);
	}

	private String[] retrieveFileId(String fileName) throws FileStoreException {
		// Only the first IdUtil2.ID_LEN characters carry routing data; anything after them is
		// ignored here but stays part of the stored name.
		if(fileName.length()<IdUtil2.ID_LEN)
			throw new FileStoreException("文件长度小于32! "+fileName);
		return IdUtil2.retrieve(fileName.substring(0, IdUtil2.ID_LEN));
	}

	public String write(String nameNodeId, String dataNodeId, String fileName, InputStream in)
			throws FileStoreException {
		NameNode nnode = null;
		DataNode dnode = null;
		
		if(fileName==null||fileName.length()==0)
			throw new FileStoreException("文件名不能为空");
		
		// Ids are matched exactly against the lower-cased keys, so an id with upper-case letters
		// is not found and the write fails below.
		if(nameNodeId!=null) nnode = getNameNodeById(nameNodeId);
		else nnode = getRandomNameNode();
		
		if (nnode == null)
			throw new FileStoreException("not found name node :" + nameNodeId);
		
		if(dataNodeId!=null) dnode = nnode.getDataNodeById(dataNodeId);
		else dnode = nnode.getRandomDataNode();

		if (dnode == null)
			throw new FileStoreException("找不到data node :" + nameNodeId + "->"
					+ dataNodeId + " 或者该datanode不可写入");
				
		// This is the name handed back to the caller; retrieve splits it again, and element 2 is
		// the directory segment under the data node root.
		String fname = IdUtil2.genFileId(nnode.getHash(), dnode.getHash(), fileName);
		String[] tmp = IdUtil2.retrieve(fname);
		// The caller's stream is passed through unclosed; closing it is left to whoever opened it,
		// as copy does.
		dnode.write("/"+tmp[2], fname, in);
		return fname;
	}

	public byte[] read(String fileName) throws FileStoreException {
		String[] nodes = retrieveFileId(fileName);
		// Element 0 of the decoded name is the name node hash, and element 1 is the data node
		// hash.
		NameNode nnode = getNameNodeByHash(nodes[0]);
		if (nnode == null){
			throw new FileStoreException(fileName+"文件找不到或该DataNode不可读取");
		}
		DataNode dnode = nnode.getDataNodeByHash(nodes[1]);
		if (dnode == null){
			logger.debug("name node no exist! hash="+ nodes[0]+ "  " + fileName);
			throw new FileStoreException(fileName+"文件找不到或该DataNode不可读取");
		}
		// Data nodes return null for a missing file, and that null is passed on to the caller.
		return dnode.read("/"+nodes[2], fileName);
	}

	public InputStream getInputStream(String fileName)
			throws FileStoreException {
		String[] nodes = retrieveFileId(fileName);
		NameNode nnode = getNameNodeByHash(nodes[0]);
		if (nnode == null){
			logger.debug("name node no exist! hash="+ nodes[0]+ "  " + fileName);
			throw new FileStoreException(fileName+"文件找不到或该DataNode不可读取");
		}
		DataNode dnode = nnode.getDataNodeByHash(nodes[1]);
		if (dnode == null){
			throw new FileStoreException(fileName+"文件找不到或该DataNode不可读取");
		}
		// The caller must close the returned stream; for FTP nodes, closing it also ends the
		// transfer and the connection.
		return dnode.getInputStream("/"+nodes[2], fileName);
	}

	public boolean delete(String fileName) throws FileStoreException {
		String[] nodes = retrieveFileId(fileName);
		NameNode nnode = getNameNodeByHash(nodes[0]);
		if (nnode == null){
			logger.debug("name node no exist! hash="+ nodes[0]+ "  " + fileName);
			throw new FileStoreException(fileName+"文件找不到或该DataNode不可删除");
		}
		DataNode dnode = nnode.getDataNodeByDeleteHash(nodes[1]);
		if (dnode == null){
			throw new FileStoreException(fileName+"文件找不到或该DataNode不可删除");
		}
		return dnode.delete("/"+nodes[2], fileName);
	}
	
	@Override
	public String getDomainURL(String fileName) throws FileStoreException {
		String[] nodes = retrieveFileId(fileName);
		NameNode nnode = getNameNodeByHash(nodes[0]);
		if (nnode == null){
			logger.debug("name node no exist! hash="+ nodes[0]+ "  " + fileName);
			throw new FileStoreException("invalide name node! "+fileName);
		}
		DataNode dnode = nnode.getDataNodeByHash(nodes[1]);
		if (dnode == null) {
			logger.debug("data node not exist! hash="+ nodes[1]+ "  " + fileName);
			throw new FileStoreException("invalide data node! "+fileName);
		}
		// Builds domain/dataNodeId/segment/fileName; for example, domain "host/fs", data node
		// "d1", segment "s" and name "f" give "host/fs/d1/s/f".
		StringBuilder sbd = new StringBuilder();
		sbd.append(nnode.getDomain());
		sbd.append("/" + dnode.getId());
		sbd.append("/" + nodes[2]);
		sbd.append("/" + fileName);
		return sbd.toString();
	}

    @Override
    public String copy(String fname, String nameNodeId, String dataNodeId) throws FileStoreException {
        InputStream in = null;
        try{
            in=getInputStream(fname);
            // The old stored name becomes the new logical file name, so the copy gets a fresh
            // stored name; null ids pick random nodes, as in write.
            return write(nameNodeId, dataNodeId, fname, in);
        } catch (FileStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new FileStoreException("copy file error! "+fname+" to "+nameNodeId+"->"+dataNodeId,e);
        } finally {
            try{
                if(in!=null) in.close();
            } catch (Exception e) {
                throw new FileStoreException("copy file error! "+fname+" to "+nameNodeId+"->"+dataNodeId,e);
            }
        }
    }
}
