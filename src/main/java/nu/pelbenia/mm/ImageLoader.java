package nu.pelbenia.mm;

import java.awt.Image;
import java.io.IOException;

/**
 * Used to load images from files.
 *
 */
public interface ImageLoader
{
    /**
     * The key passed here is the one getImage later looks up.
     */
    Image loadImage(String name, String key) throws IOException;
    Image getImage(String key);
}
