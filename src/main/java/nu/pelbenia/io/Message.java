package nu.pelbenia.io;

/**
 * A message object for convenient transport of communication objects.
 *
 */
public interface Message
{
    /**
     * Get the type of message.
     * @return the message type
     */
    int getType();

    /**
     * Get the contents of the message.
     * @return the contents
     */
    Object getContents();

    /**
     * Get the time when this message was created,
     * as returned from {@link System#currentTimeMillis()}.
     * 
     * @return the time of the message instantiation
     */
    long getTime();

}
