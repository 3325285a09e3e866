/*
 * Builds and parses 32-hex-character file ids. Each id holds a 4-character name node hash, a
 * 4-character data node hash, the current date as 8 digits and 16 random characters, followed by
 * the file's extension if it has one. The first three parts are XORed with the leading random
 * bytes, and retrieve applies the same XOR to recover them. The node hashes come from folding an
 * id into two bytes.
 */
package com.oblelix.filestore.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class IdUtil2 {
  /**
   * Lengths are counted in hex characters, two per byte, so the 32-character id is 16 bytes.
   */
  private static int NNAME_LEN = 4;
  private static int DNAME_LEN = 4;
  private static int DATE_LEN = 8;
  private static int RAND_LEN = 16;
  public final static int ID_LEN = NNAME_LEN+DNAME_LEN+DATE_LEN+RAND_LEN;

  private static int BYTE_HIGH_MASK = 240;
  private static int BYTE_LOW_MASK = 15;
  private static char[] hexs =
    {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

  private static Random rand;
  static {
    // Falls back to a clock-seeded Random if the SHA1PRNG algorithm is not available.
    try {
      rand = SecureRandom.getInstance("SHA1PRNG");
    } catch ( Exception e) {
      rand = new Random();
      rand.setSeed(System.currentTimeMillis());
    }
  }

  private static String toHexs(byte...bs) {
    StringBuilder sbd = new StringBuilder();
    for ( byte b : bs ) {
      // Masking with 240 and then shifting gives the high nibble even for negative bytes; 0x3c
      // becomes '3' then 'c'.
      sbd.append(hexs[(b&BYTE_HIGH_MASK)>>4]);
      sbd.append(hexs[b&BYTE_LOW_MASK]);
    }
    return sbd.toString();
  }

  private static byte[] toBytes(String hexs) {
    // Parses two characters per byte; an odd trailing character is ignored, and non-hex text
    // throws NumberFormatException.
    byte[] ret = new byte[hexs.length()/2];
    for ( int i=0;i<ret.length;i++) {
      ret[i] = (byte)Integer.parseInt(hexs.substring(i*2, i*2+2), 16);
    }
    return ret;
  }

  // folds the id bytes by XOR into len/2 bytes
  private static String encode(String id, int len) {
    // Byte i of the id is XORed into slot i mod len/2: with len 4, "abc" gives 0x61^0x63=0x02 and
    // 0x62, so "0262". The bytes come from the platform default charset.
    byte[] tmp = new byte[len/2];
    byte[] ids = id.getBytes();
    for ( int i=0; i<ids.length; i++ ) {
      tmp[i%tmp.length] = (byte)(tmp[i%tmp.length]^ids[i]);
    }
    return toHexs(tmp);
  }

  public static String encodeNameNode(String nameNodeId) {
    return encode(nameNodeId, NNAME_LEN);
  }

  public static String encodeDataNode(String dataNodeId) {
    return encode(dataNodeId, DNAME_LEN);
  }

  public static String genFileId(String nid, String did, String fname) {
    byte[] nids = toBytes(nid);
    byte[] dids = toBytes(did);
    // The yyyyMMdd digits are all valid hex, so the eight digits parse into four bytes.
    byte[] fold =
      toBytes(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    byte[] rbt = new byte[RAND_LEN/2];
    rand.nextBytes(rbt);

    // Both node hashes must be four hex characters; both are masked with random bytes 0 and 1, and
    // the date with bytes 0 to 3. For example, 0x5e XOR 0x0f is stored as 0x51.
    for ( int i=0; i<nids.length; i++ ) { nids[i]^=rbt[i]; }
    for ( int i=0; i<dids.length; i++ ) { dids[i]^=rbt[i]; }
    for ( int i=0; i<fold.length; i++ ) { fold[i]^=rbt[i]; }

    byte[] ret = new byte[ID_LEN/2];
    System.arraycopy(nids, 0, ret, 0, nids.length);
    System.arraycopy(dids, 0, ret, NNAME_LEN/2, dids.length);
    System.arraycopy(fold, 0, ret, (NNAME_LEN+DNAME_LEN)/2, fold.length);
    System.arraycopy(rbt, 0, ret,
      (NNAME_LEN+DNAME_LEN+DATE_LEN)/2, rbt.length);
    // Only the text from the last dot onward is kept, so abc.gif adds .gif and a name without a
    // dot adds nothing.
    int dot = fname.lastIndexOf('.');
    return toHexs(ret)+(dot >= 0 ? fname.substring(dot) : "");
  }

  public static String[] retrieve(String fileId) {
    // Only the first 32 characters are read, so an extension is ignored. XORing again with the
    // same random bytes undoes the mask, turning 0x51 back into 0x5e.
    byte[] nids = toBytes(fileId.substring(0,NNAME_LEN));
    byte[] dids = toBytes(fileId.substring(NNAME_LEN,NNAME_LEN+DNAME_LEN));

    byte[] fold = toBytes(fileId.substring(
        NNAME_LEN+DNAME_LEN,
        NNAME_LEN+DNAME_LEN+DATE_LEN));

    byte[] rbt = toBytes(fileId.substring(
        NNAME_LEN+DNAME_LEN+DATE_LEN,
        NNAME_LEN+DNAME_LEN+DATE_LEN+RAND_LEN));

    for ( int i=0; i<nids.length; i++ ) { nids[i]^=rbt[i]; }
    for ( int i=0; i<dids.length; i++ ) { dids[i]^=rbt[i]; }
    for ( int i=0; i<fold.length; i++ ) { fold[i]^=rbt[i]; }

    String[] ret = new String[3];
    ret[0] = toHexs(nids);
    ret[1] = toHexs(dids);
    ret[2] = toHexs(fold);
    return ret;
  }

  /**
   * Prints two node hashes, then generates and decodes two file ids and prints the elapsed
   * milliseconds.
   */
  public static void main(String[] args) {
    System.out.println(IdUtil2.encodeNameNode("nd01"));
    System.out.println(IdUtil2.encodeDataNode("dn01"));
    System.out.println("------------------------------------");

    long st = System.currentTimeMillis();
    for ( int i=0;i<2;i++) {
      String fid = IdUtil2.genFileId("5e55","545f","abc.gif");
      String[] ids = IdUtil2.retrieve(fid);
      System.out.println(fid + " === "+ids[0]+";"+ids[1]+";"+ids[2]);
    }
    System.out.println("------------------------------------");
    System.out.println(System.currentTimeMillis()-st);
  }
}
