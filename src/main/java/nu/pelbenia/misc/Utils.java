package nu.pelbenia.misc;

/**
 * A collection of misc utilities for Strings and such
 *
 */
public class Utils
{
    /**
     * Left-pads data with padChr to strLen characters, or truncates it to strLen; e.g. pad(5, '0',
     * "42") gives "00042".
     */
    public static String pad(int strLen, char padChr, String data)
    {
        StringBuffer buff = new StringBuffer(data);     // get buffer

        if (buff.length() > strLen)      // substring
            return data.substring(0, strLen);

        while ((buff.length() < strLen))
            buff.insert(0, padChr); // pad

        return buff.toString();
    }
}
