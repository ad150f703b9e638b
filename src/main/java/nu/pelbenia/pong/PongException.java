package nu.pelbenia.pong;

/**
 * Thrown for level data that cannot be read.
 */
public class PongException extends Exception {
    /**
     * Carries only a message; callers fold any underlying error's text into it.
     */
    public PongException(String message) {
        super(message);
    }
}
