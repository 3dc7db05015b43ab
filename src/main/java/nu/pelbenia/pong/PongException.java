/*
 * Unchecked exception carrying only a message, so callers needn't declare it.
 */
package nu.pelbenia.pong;

public class PongException extends RuntimeException {
    public PongException(String msg) {
	super(msg);
    }
}
