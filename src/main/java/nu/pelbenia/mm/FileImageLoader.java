package nu.pelbenia.mm;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

/**
 * Loads image files shipped on the class path, so it works from a directory, a jar and an
 * applet alike.
 */
public class FileImageLoader implements ImageLoader {
    Toolkit toolkit;

    public FileImageLoader(Toolkit toolkit) {
        this.toolkit = toolkit;
    }

    public Image loadImage(String name, String key) throws IOException {
        // ClassLoader resource names take no leading '/': "bonusball.gif" means the class path
        // root.
        URL url = getClass().getClassLoader().getResource(name);
        if (url == null)
            throw new IOException("Image \"" + key + "\" (file " + name + ") not found");
        Debug.trace("loading image \"" + key + "\" from " + url);
        // Toolkit.getImage returns at once and loads later, so a damaged file shows only when
        // drawn.
        return toolkit.getImage(url);
    }
}
