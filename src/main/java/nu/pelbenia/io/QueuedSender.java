package nu.pelbenia.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * A thread that writes queued messages in order, each as writeInt(type) then
 * writeObject(contents), flushed. A stream that fails is reported and skipped, so the
 * others still get their messages.
 */
public class QueuedSender extends Thread {
    /**
     * Entries are {stream, message}. queued and written count entries so flush() can wait for a
     * mark; all three are guarded by this.
     */
    LinkedList queue = new LinkedList();
    ObjectOutputStream output;
    long queued = 0;
    long written = 0;

    public QueuedSender() {
        // Without a stream, enqueue(Message) must not be used: run() would throw
        // NullPointerException locking a null stream, which ends the thread.
        this(null);
    }

    /**
     * @param output the stream that enqueue(Message) writes to
     */
    public QueuedSender(ObjectOutputStream output) {
        this.output = output;
        setName("QueuedSender");
        // A daemon, so a sender blocked waiting never keeps the JVM running.
        setDaemon(true);
    }

    public void enqueue(Message m) {
        enqueue(output, m);
    }

    public synchronized void enqueue(ObjectOutputStream out, Message m) {
        queue.add(new Object[] { out, m });
        queued++;
        notifyAll();
    }

    /**
     * Holding the lock keeps one message's entries together in the queue, with no other entries
     * between them.
     */
    public synchronized void enqueueAll(Object[] outputs, Message m) {
        for (int i = 0; i < outputs.length; i++)
            enqueue((ObjectOutputStream) outputs[i], m);
    }

    /**
     * Returns once everything queued before the call has been written.
     */
    public synchronized void flush() throws IOException {
        // Only entries queued before this call are waited for. Later ones don't prolong the wait.
        long target = queued;
        try {
            while (written < target)
                wait();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted during flush()");
        }
    }

    public void run() {
        try {
            while (true) {
                Object[] next;
                synchronized (this) {
                    while (queue.isEmpty())
                        wait();
                    next = (Object[]) queue.removeFirst();
                }
                ObjectOutputStream out = (ObjectOutputStream) next[0];
                Message m = (Message) next[1];
                try {
                    // Other writers that lock the stream cannot slip bytes between the type and
                    // the contents.
                    synchronized (out) {
                        out.writeInt(m.getType());
                        out.writeObject(m.getContents());
                        // every message stands alone: no back-references to objects sent before
                        out.reset();
                        out.flush();
                    }
                } catch (IOException e) {
                    // A non-serializable contents object ends up here as well. The entry still
                    // counts as written, so flush() returns.
                    System.out.println(getName() + ": failed to send " + m + ": " + e);
                }
                synchronized (this) {
                    written++;
                    notifyAll();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the thread, and entries still queued are never written.
            return;
        }
    }
}
