package nu.pelbenia.pong;

public class EventExceptionHandler {
    /**
        @doc Handle an exception that has occured in the Swing event thread.
        @param t The Throwable that was encountered.
      */
    public void handle(Throwable t) {
        // Passes false where the animation thread passes true for the same handler.
        PongPanel.handleException("Internal Pong Error",
                    "An error occured in the event dispatch thread.", t, false);
    }
}
