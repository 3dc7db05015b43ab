package nu.pelbenia.mm;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads an image from a file or from a stream.
 *
 */
public class FileImageLoader implements ImageLoader, ImageObserver
{
    Map pendingImages = new HashMap(); // maps Images to their keys, removed when the images have loaded
    Map images = new HashMap(); // maps keys to Images
    Map imageSizes = new HashMap(); // maps keys to image sizes (rects)
    Object lock = new Object(); // used when waiting for an image to load
    Toolkit toolkit;

    public FileImageLoader(Toolkit toolkit)
    {
        this.toolkit = toolkit;
    }

    /**
     * Reads the whole stream into memory, then blocks until the toolkit has decoded the image.
     * Returns null if decoding fails. The stream is not closed here.
     */
    public Image loadImage(InputStream inStream, String key) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(1536);
        byte[] data = new byte[512];
        int n = 0;

        while (-1 != (n = inStream.read(data)))
            bout.write(data, 0, n);

        // imageUpdate needs the same lock, so its callbacks wait until this thread is inside
        // lock.wait().
        synchronized (lock)
        {
            Image image = toolkit.createImage(bout.toByteArray());

            // prepareImage returns true once the image is fully loaded, so an image that is
            // already complete skips the wait.
            while (!toolkit.prepareImage(image, -1, -1, this))
            {
                // The entry is removed only on a complete load, so one still present after the
                // loop marks a failed load.
                pendingImages.put(image, key);

                if ((toolkit.checkImage(image, -1, -1, null) & ERROR) == ERROR)
                    break; // corrupt, will not be notified again

                // will be notified
                try
                {
                    lock.wait();
                }
                catch (InterruptedException ie)
                {
                    // Interruption aborts the load with an unchecked ImageLoaderException.
                    throw new ImageLoaderException("Internal error during image loading.");
                }
            }

            if (pendingImages.get(image) == null) // all clear
            {
                images.put(key, image);
                Debug.trace("Image " + key + " loaded from stream " + inStream);
                return image;
            }
            else
            {
                Debug.trace("Image " + key + " NOT loaded from stream" + inStream);
                return null;
            }
        }
    }
    /**
     * Loads an image and returns it.
     * If the filename specified cannot be found,
     * an ImageLoaderException is thrown.
     *
     * @param name the filename of the sprite
     * @param key the key associated with this image
     * @return the loaded image
     */
    public Image loadImage(String name, String key) throws IOException
    {
        // Check if the loader should pick it from the JAR
        InputStream inStream = getClass().getClassLoader().getResourceAsStream("images/" + name);

        if (inStream == null) // ok, try plain fs
        {
            // Tries images/name under the working directory first, then name as given.
            File f = new File("images", name);

            if (!f.exists())
                f = new File(name);

            if (!f.exists()) // too bad, no image for you
                throw new ImageLoaderException("Unable to load image \"" + key +
                        "\", since the file " + name + " is nowhere to be seen.");

            inStream = new FileInputStream(f);
        }

        return loadImage(inStream, key);
    }

    /**
     * Gets an image from this imageloader, when all images have been
     * loaded.
     * @param key the key associated with the image
     * @return the image, or null if the image was not present
     *
     * @see #loadImage(String, String)
     */
    public Image getImage(String key)
    {
        synchronized (lock)      // TODO: semantics
        {
            return (Image) images.get(key);
        }
    }

    /* -------  ImageObserver implementation -------- */
    public boolean imageUpdate(Image image, int info, int x, int y, int w, int h)
    {
        synchronized (lock)
        {
            // Returning false tells the toolkit that no more updates are wanted.
            if ((info & ImageObserver.ALLBITS) == ImageObserver.ALLBITS)
            {
                String key = (String) pendingImages.get(image);
                imageSizes.put(key, new Rectangle(x, y, w, h));
                pendingImages.remove(image);
                lock.notifyAll();
                return false;
            }
            else if ((info & (ABORT | ERROR)) != 0)
            {
                lock.notifyAll();
                return false;
            }
            else
            {
                return true;
            }
        }
    }
}
