package nu.pelbenia.io;

/**
 * What QueuedSender sends: a type code and its contents.
 */
public interface Message {
    public int getType();

    /**
     * Passed to writeObject, so it must be serializable or null.
     */
    public Object getContents();
}
