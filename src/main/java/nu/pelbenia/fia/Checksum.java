/*
 * Holds a private copy of a byte array plus a timestamp, and compares instances by content through
 * MessageDigest.isEqual.
 */
package nu.pelbenia.fia;

import java.io.Serializable;
import java.security.MessageDigest;

class Checksum
  implements Serializable
{
  private byte[] contents;
  private long timestamp;

  public Checksum(byte[] b)
  {
    contents= new byte[b.length];
    timestamp= System.currentTimeMillis();
    System.arraycopy(b,0,contents,0,b.length);
  }

  public Checksum(byte[] b, long timestamp)
  {
    // this(b) sets the timestamp to the current time, so it must run before the given value
    // overwrites it.
    this(b);
    this.timestamp= timestamp;
  }

  public boolean equals(Object o)
  {
    if(o == null)
    {
      return false;
    }
    else
    {
      // A timestamp gap over one second only logs a trace message; equality still depends on
      // contents alone.
      if(Math.abs(((Checksum)o).timestamp - timestamp) > 1000)
      {
        Server.trace("Warning: comparing with checksum with timediff > 1000");
      }
      return equals(((Checksum)o).contents);
    }
  }

  public boolean equals(byte[] otherContents)
  {
    return equals(contents,otherContents);
  }

  public static boolean equals(byte[] bytea, byte[] byteb)
  {
    return MessageDigest.isEqual(bytea,byteb);
  }

  public String toString()
  {
    StringBuffer s= new StringBuffer();
    s.append("[Checksum: ");
    int acc=0;
    for(int i= 0; i < contents.length; i++)
    {
      // Bytes sign-extend when XORed into the int, so a negative result prints as "ffffff..". For
      // example, {1, 3} gives "[Checksum: 2]".
      acc^=contents[i];
    }
    s.append(Integer.toHexString(acc));
    s.append("]");
    return s.toString();
  }
}
