package nu.pelbenia.mm;

/**
 * Thrown to signal a sound problem event.
 */
public class SoundException extends RuntimeException {

    /**
     * Unchecked, so sound failures need not be declared by callers.
     */
    public SoundException(String s) {
        super(s);
    }
}
