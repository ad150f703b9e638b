package nu.pelbenia.mm;

import java.awt.Image;
import java.io.IOException;

/**
 * Loads an image by name; key identifies it to the caller.
 */
public interface ImageLoader {
    /**
     * In FileImageLoader, name picks the file and key only labels messages.
     */
    public Image loadImage(String name, String key) throws IOException;
}
