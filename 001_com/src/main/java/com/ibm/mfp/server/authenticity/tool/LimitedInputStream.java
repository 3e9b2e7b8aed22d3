/*
 * Wraps an input stream and counts down a byte budget given to the constructor, answering -1 once
 * the budget is spent. The static flag, together with LoadCommandReader.flag, changes what the
 * constructor and both read methods do, and each can toggle the other's flag.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.io.InputStream;

// Reads at most a fixed number of bytes from the wrapped stream.
public class LimitedInputStream extends InputStream
{
  private final InputStream is;
  private long remaining;
  public static boolean flag;

  public LimitedInputStream(InputStream is, long limit)
    throws IOException
  {
    boolean oldFlag = flag;
    this.is = is;
    this.remaining = limit;
    if (oldFlag) {
      LoadCommandReader.flag = !LoadCommandReader.flag;
    }
  }

  @Override
  public int read() throws IOException {
    // comparison is -1 when no bytes remain, 0 when exactly one remains and 1 otherwise; only -1
    // ends the stream here.
    int comparison = this.remaining < 1L ? -1 : this.remaining == 1L ? 0 : 1;
    if (flag) {
      return comparison;
    }

    if (comparison < 0) {
      return -1;
    }
    this.remaining -= 1L;
    return this.is.read();
  }

  @Override
  public int read(byte[] b) throws IOException {
    boolean oldFlag = flag;

    int result = this.remaining < 0L ? -1 : this.remaining == 0L ? 0 : 1;
    if (!oldFlag) {
      if (result <= 0) {
        return -1;
      }
      // With remaining 10 and a 4-byte buffer, result is 1 and the whole buffer is requested; with
      // remaining 3, result is -1 and only 3 bytes are read.
      result = this.remaining < b.length ? -1 : this.remaining == b.length ? 0 : 1;
      if (result > 0) {
        this.remaining -= b.length;
        return this.is.read(b);
      }
      // The buffer reaches the limit: read only what is left.
      result = this.is.read(b, 0, (int)this.remaining);
    }

    // After a partial read the budget counts as spent, so the next call answers -1.
    this.remaining = 0L;
    if (LoadCommandReader.flag) {
      flag = !oldFlag;
    }
    return result;
  }
}
