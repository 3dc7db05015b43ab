/*
 * Unchecked exception that Sound uses for failures while loading or playing clips.
 */
package nu.pelbenia.mm;

public class SoundException extends RuntimeException
{
    public SoundException(String msg)
    {
        super(msg);
    }
}
