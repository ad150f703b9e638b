package nu.pelbenia.mm;

/**
 * Thrown when a sound clip is asked for by a key that has not been loaded.
 */
public class ClipNotFoundException extends SoundException {

    public ClipNotFoundException(String key) {
        // The missing key becomes the message, so it shows in traces.
        super(key);
    }
}
