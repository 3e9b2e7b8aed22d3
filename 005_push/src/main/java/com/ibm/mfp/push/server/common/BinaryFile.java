/*
 * Holds a file name with its bytes, set in the constructor and only read back by the two
 * accessors.
 */
package com.ibm.mfp.push.server.common;

public final class BinaryFile {
  private byte[] fileData;
  private String fileName;
  
  public BinaryFile(String fileName, byte[] fileData) {
    this.fileData = fileData;
    this.fileName = fileName;
  }
  
  public byte[] fileData() {
    return fileData;
  }
  
  public String fileName() {
    return fileName;
  }
}
