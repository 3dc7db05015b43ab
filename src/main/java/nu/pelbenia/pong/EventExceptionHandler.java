package nu.pelbenia.pong;

public class EventExceptionHandler
{
	public void handle(Throwable t)
	{
		PongPanel.handleException("Internal Pong Error", "An error occured in the event dispatch thread.", t, false);
	}
}
