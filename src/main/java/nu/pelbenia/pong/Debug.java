/*
 * Prints messages tagged with the current thread's name, padded to 20, when the static level
 * reaches the message's threshold; level starts at NONE, so nothing prints until it is raised.
 */
package nu.pelbenia.pong;

import nu.pelbenia.misc.Utils;

public class Debug
{
	public final static int TRACE = 4;
	public final static int DEBUG = 3;
	public final static int NORMAL = 2;
	public final static int NONE = 0;
	
	static int level = NONE;
	
	public static void print(String msg)
	{
		System.out.println("["+Utils.pad(20, ' ', Thread.currentThread().getName())+"] "+msg);
	}
	
	public static void normal(String msg)
	{
		if (level < NORMAL)
			return;
		print(msg);
	}
	public static void debug(String msg)
	{
		if (level < DEBUG)
			return;
		print(msg);
	}
	public static void trace(String msg)
	{
		if (level < TRACE)
			return;
		print(msg);
	}
}
