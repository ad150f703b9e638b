/*
 * OutputStream whose write methods all do nothing, so every byte written to it is silently
 * discarded.
 */
package nu.pelbenia.fia;

import java.io.IOException;
import java.io.OutputStream;

public class DummyOutputStream extends OutputStream {

  public DummyOutputStream() {
    super();
    }

  public void write(int b) throws IOException {
    }

  public void write(byte b[]) throws IOException {
    }

  public void write(byte b[], int off, int len) throws IOException {
    }
  }
