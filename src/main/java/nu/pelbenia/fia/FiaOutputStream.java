/*
 * Writes object streams prefixed with the FIA magic and two version numbers, the header
 * FiaInputStream checks; ObjectOutputStream's constructor writes it through writeStreamHeader.
 */
package nu.pelbenia.fia;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;

public class FiaOutputStream extends ObjectOutputStream implements ObjectStreamConstants {

  public FiaOutputStream(OutputStream o) throws IOException {
    super(o);
    }

  // Header: FIA magic, FIA stream version, then the serialization stream version
  protected void writeStreamHeader() throws IOException {
	  for(int i=0; i < Message.magic.length; i++)
	    write(Message.magic[i]);
	  writeShort(Message.STREAM_VERSION);
	  writeShort(ObjectStreamConstants.STREAM_VERSION);
    }
  }
