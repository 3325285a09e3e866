/*
 * Builds one data node per configured entry, picking the local, FTP or SMB implementation by
 * protocol. Each node is then indexed by what its role allows: readable nodes by hash for lookups,
 * deletable nodes by hash for deletes, and writable nodes by configured id. Writable ids also go
 * into a list used to pick a random write target. The name node's own hash is a 4-hex-character
 * fold of its id. All maps are filled in the constructor and only read afterwards.
 */
package com.oblelix.filestore.impl;

import com.oblelix.filestore.DataNode;
import com.oblelix.filestore.FileStoreException;
import com.oblelix.filestore.NameNode;
import com.oblelix.filestore.config.DataNodeInfo;
import com.oblelix.filestore.config.NameNodeInfo;
import com.oblelix.filestore.utils.IdUtil2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class NameNodeImpl implements NameNode {
  /**
   * Shared by all instances and seeded from the clock; it is only used to pick an index into
   * validNodes.
   */
  private static Random rand = new Random(System.currentTimeMillis());
  private HashMap<String, DataNode> idMap = new HashMap<String, DataNode>();
  private HashMap<String, DataNode> hashMap = new HashMap<String, DataNode>();
  private HashMap<String, DataNode> deleteMap = new HashMap<String, DataNode>();

  private LinkedList<String> validNodes = new LinkedList<String>();
  private String hash = null;
  private NameNodeInfo info = null;

  public NameNodeImpl(NameNodeInfo info) throws FileStoreException {
    this.info = info;

    hash = IdUtil2.encodeNameNode(info.getId());

    for (DataNodeInfo obj : this.info.getDataNodeMap().values()) {
      DataNode dnode = null;
      if (DataNode.PROTOCOL_LOCAL.equals(obj.getProtocol()) ) {
        dnode = new LocalDataNode(obj);
      } else if ( DataNode.PROTOCOL_FTP.equals(obj.getProtocol())) {
        dnode = new FtpDataNode(obj);
      } else if (DataNode.PROTOCOL_SMB.equals(obj.getProtocol())) {
        dnode = new SmbDataNode(obj);
      } else {
        throw new FileStoreException("invalid protocol: "+obj.getProtocol());
      }
      // The duplicate check only sees nodes already registered as readable or deletable, so a hash
      // clashes here only with an earlier node that had one of those roles.
      if ( hashMap.containsKey(dnode.getHash()) ) {
        throw new FileStoreException("duplicated hash : "+dnode.getHash());
      }
      if ( deleteMap.containsKey(dnode.getHash()) ) {
        throw new FileStoreException("duplicated hash : "+dnode.getHash());
      }
      if ( dnode.canRead() ) {
        hashMap.put(dnode.getHash(), dnode);  
      } 
      if ( dnode.canDelete()) {
        deleteMap.put(dnode.getHash(), dnode);
      }
      // Writable nodes are keyed by their configured id, not by hash, and validNodes holds the
      // same ids in map iteration order.
      if ( dnode.canWrite() ) {
        idMap.put(obj.getId(), dnode);
        validNodes.addLast(obj.getId());
      }
    }
  }

  public DataNode getDataNodeByHash(String hash) {
    return hashMap.get(hash);
  }
  
  public DataNode getDataNodeByDeleteHash(String hash) {
    return deleteMap.get(hash);
  }

  public DataNode getDataNodeById(String id) {
    return idMap.get(id);
  }

  public String getHash() {
    return hash;
  }

  public DataNode getRandomDataNode() {
    // With no writable nodes, nextInt(0) throws IllegalArgumentException, so callers check
    // canWrite first; three writable nodes give an index of 0, 1 or 2.
    String key = validNodes.get(rand.nextInt(validNodes.size()) );
    return idMap.get(key);
  }

  public boolean canWrite() {
    if ( validNodes.size()>0 ) return true;
    return false;
  }

  public String getDomain() {
    return info.getDomain();
  }
}
