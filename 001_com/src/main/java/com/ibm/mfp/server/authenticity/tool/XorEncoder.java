package com.ibm.mfp.server.authenticity.tool;

import org.apache.commons.codec.binary.Base64;

public class XorEncoder
{
  static int keySize = 3;

  // Joins id and secret with a colon, masks every byte past the first keySize bytes
  // with one of those leading bytes, and returns the result as Base64.
  public static String encode(String id, String secret) {
    boolean haltFlag = ZipHashCalculator.haltFlag;

    String unencodedString = id + ":" + secret;
    byte[] plain = unencodedString.getBytes();

    for (int i = keySize; i < plain.length; i++)
    {
      if (haltFlag) {
        break;
      }

      plain[i] = (byte)(plain[i] ^ plain[(i % keySize)]);
    }
    return Base64.encodeBase64String(plain);
  }
}
