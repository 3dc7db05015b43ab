package nu.pelbenia.mm;

/**
 * Thrown when something goes wrong while loading an image.
 * The image is assumed to be unloadable and not recoverable from
 * this exception.
 *
 */
public class ImageLoaderException extends RuntimeException
{
    /**
     * Unchecked, so it can escape methods that only declare IOException.
     */
    public ImageLoaderException(String s)
    {
        super(s);
    }
}
