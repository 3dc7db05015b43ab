/*
 * Console logging gated by a static verbosity level: each line is prefixed with the current
 * thread's name, padded or cut to 20 characters.
 */
package nu.pelbenia.mm;

import nu.pelbenia.misc.Utils;

public class Debug
{
    public static final int TRACE = 4;
    public static final int DEBUG = 3;
    public static final int NORMAL = 2;
    public static final int NONE = 0;


    /**
     * A call prints when level reaches its threshold; for example, DEBUG (3) prints normal and
     * debug but not trace.
     */
    static int level = NONE;

    public static void print(String s)
    {
        System.out.println("[" + Utils.pad(20, ' ', Thread.currentThread().getName()) + "] " + s);
    }

    public static void normal(String s)
    {
        if (level < NORMAL)
            return;

        print(s);
    }

    public static void debug(String s)
    {
        if (level < DEBUG)
            return;

        print(s);
    }

    public static void trace(String s)
    {
        if (level < TRACE)
            return;

        print(s);
    }
}
