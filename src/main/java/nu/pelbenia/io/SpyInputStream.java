/*
 * Counts every byte read and copies it to the spies, in the order the spies were added, flushing
 * each spy after every chunk. The single-byte read goes through the array read, so one method
 * handles both paths. When autoStatus is set, reaching end of stream prints the running total
 * through Debug.
 */
package nu.pelbenia.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import nu.pelbenia.mm.Debug;

/**
 * Counts the bytes read through it and copies them to every spy stream.
 */
public class SpyInputStream extends FilterInputStream {
    List spies = new LinkedList();
    long count = 0;
    boolean autoStatus = false;

    public SpyInputStream(InputStream in) {
        super(in);
    }

    public void addSpy(OutputStream spy) {
        spies.add(spy);
    }

    /**
     * When set, the byte count is reported when the stream ends.
     */
    public void setAutoStatus(boolean autoStatus) {
        this.autoStatus = autoStatus;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask makes a byte of 0xFF come back as 255 instead of the end-of-stream value -1.
        return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // At end of stream nothing is copied or counted, and the total is printed again on every
        // further read that returns -1.
        if (n == -1) {
            if (autoStatus)
                Debug.print("read " + count + " bytes in all");
            return n;
        }
        // Only the n bytes actually read are copied, starting at off.
        for (int i = 0; i < spies.size(); i++) {
            OutputStream spy = (OutputStream) spies.get(i);
            spy.write(b, off, n);
            spy.flush();
        }
        count += n;
        return n;
    }
}
