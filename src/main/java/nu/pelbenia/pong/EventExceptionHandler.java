/*
 * Routes uncaught throwables, and errors passed to handle, to PongPanel.handleException with a
 * fixed title.
 */
package nu.pelbenia.pong;

public class EventExceptionHandler implements Thread.UncaughtExceptionHandler
{
	public void handle(Throwable t)
	{
		PongPanel.handleException("Internal Pong Error", "An error occured in the event dispatch thread.", t, false);
	}

	public void uncaughtException(Thread thread, Throwable t)
	{
		handle(t);
	}
}
