/*
 * Sound failure that Sound throws when no clip is stored under a key.
 */
package nu.pelbenia.mm;

public class ClipNotFoundException extends SoundException {
    public ClipNotFoundException(String clipKey) {
        super(clipKey);
    }
}
