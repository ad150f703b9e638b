/*
 * Reads object streams that start with the FIA header written by FiaOutputStream, and fails with
 * StreamCorruptedException when the magic or either version differs.
 */
package nu.pelbenia.fia;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamConstants;
import java.io.StreamCorruptedException;

public class FiaInputStream extends ObjectInputStream implements ObjectStreamConstants {

  /**
   * ObjectInputStream's constructor calls readStreamHeader, so a bad header makes this constructor
   * throw before any object is read.
   */
  public FiaInputStream(InputStream in) throws IOException, StreamCorruptedException {
    super(in);
    }

  // Header: FIA magic, FIA stream version, then the serialization stream version
  protected void readStreamHeader() throws IOException, StreamCorruptedException {
    // Each magic entry arrives as one byte, as FiaOutputStream writes it, and is compared as a
    // char.
    for(int i = 0; i < Message.magic.length; i++) {
      if( (char)read() != Message.magic[i] )
        throw new StreamCorruptedException("Invalid FIA magic header");
      }
    short sver = readShort();
    if(sver != Message.STREAM_VERSION) {
      throw new StreamCorruptedException("FIA stream version mismatch, expected "+Message.STREAM_VERSION+", got "+sver);
      }
    sver = readShort();
    if(sver != ObjectStreamConstants.STREAM_VERSION) {
      throw new StreamCorruptedException("Stream Version Mismatch, expected "+ObjectStreamConstants.STREAM_VERSION+", got "+sver);
      }
    }
  }
