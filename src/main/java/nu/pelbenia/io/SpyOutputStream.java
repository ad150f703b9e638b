package nu.pelbenia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import nu.pelbenia.mm.Debug;

/**
 * Counts the bytes written through it and copies them to every spy stream.
 */
public class SpyOutputStream extends FilterOutputStream {
    List spies = new LinkedList();
    long count = 0;
    long countOff = 0;
    boolean autoStatus = false;

    public SpyOutputStream(OutputStream out) {
        super(out);
    }

    public void addSpy(OutputStream spy) {
        spies.add(spy);
    }

    /**
     * When set, the byte count is reported on every flush.
     */
    public void setAutoStatus(boolean autoStatus) {
        this.autoStatus = autoStatus;
    }

    public void write(int b) throws IOException {
        // write(byte[], int, int) is overridden, so this does not loop back through
        // FilterOutputStream's one-byte-at-a-time writing.
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // The real stream goes first. If it throws, the spies get nothing and neither count grows.
        out.write(b, off, len);
        for (int i = 0; i < spies.size(); i++)
            ((OutputStream) spies.get(i)).write(b, off, len);
        count += len;
        // count is the running total; countOff counts from the last getCountOff().
        countOff += len;
    }

    public void flush() throws IOException {
        super.flush();
        for (int i = 0; i < spies.size(); i++)
            ((OutputStream) spies.get(i)).flush();
        if (autoStatus)
            Debug.print("wrote " + count + " bytes in all");
    }

    /**
     * Returns the bytes written since the last call, and counts afresh.
     */
    public long getCountOff() {
        long c = countOff;
        countOff = 0;
        return c;
    }
}
