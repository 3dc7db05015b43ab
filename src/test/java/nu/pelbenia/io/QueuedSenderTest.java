/*
 * Tests a sender thread that takes messages from a list it shares with the test and writes each
 * one to its object streams as an int type followed by the contents object. The test keeps its own
 * reference to that list and polls it until it is empty. It then halts and joins the thread, and
 * reads the bytes back only after the thread has ended and the streams are flushed.
 */
package nu.pelbenia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class QueuedSenderTest
{
	/**
	 * A minimal message whose time is fixed when it is constructed; assertReads checks only the
	 * type and the contents, so the time never reaches an assertion.
	 */
	static class Text implements Message
	{
		int type;
		String text;
		long time = System.currentTimeMillis();

		Text(int type, String text)
		{
			this.type = type;
			this.text = text;
		}

		public int getType() { return type; }
		public Object getContents() { return text; }
		public long getTime() { return time; }
	}

	/**
	 * A fresh ObjectInputStream over the captured bytes first reads the stream header, then each
	 * expected type and contents pair in order. Every expected entry must be a Text or the cast
	 * fails. After the last pair, available() must report zero.
	 */
	static void assertReads(ByteArrayOutputStream bytes, Object[] expected) throws Exception
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (int i = 0; i < expected.length; i++)
		{
			Text text = (Text)expected[i];
			assertEquals(text.type, in.readInt());
			assertEquals(text.text, in.readObject());
		}
		assertEquals(0, in.available());
	}

	@Test
	public void queuedMessagesAreSentInOrderUntilHalted() throws Exception
	{
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		ObjectOutputStream firstOut = new ObjectOutputStream(first);
		ObjectOutputStream secondOut = new ObjectOutputStream(second);
		List queue = new LinkedList();
		QueuedSender sender = new QueuedSender(firstOut, queue);
		sender.start();

		// The four texts use the three enqueue forms: one message to the sender's own stream, two
		// messages to one given stream, and one message to two streams. So the first stream should
		// carry all four in order and the second only the fourth.
		Text[] texts = { new Text(1, "one"), new Text(2, "two"), new Text(3, "three"), new Text(4, "four") };
		sender.enqueue(texts[0]);
		sender.enqueueAll(firstOut, new Object[] { texts[1], texts[2] });
		sender.enqueueAll(new Object[] { firstOut, secondOut }, texts[3]);
		sender.flush();
		// Up to 100 polls of 50 ms, five seconds in all, for the sender to empty the shared queue
		// before it is halted.
		for (int i = 0; i < 100 && !queue.isEmpty(); i++)
			Thread.sleep(50);
		sender.halt();
		sender.join(2000);
		assertFalse(sender.isAlive());

		firstOut.flush();
		secondOut.flush();
		assertReads(first, texts);
		assertReads(second, new Object[] { texts[3] });
	}

	@Test(expected = IllegalStateException.class)
	public void messageWithoutAStreamIsAnError() throws IOException
	{
		// A sender built without a stream has nowhere to write, and enqueueing to it is expected
		// to throw IllegalStateException.
		new QueuedSender().enqueue(new Text(1, "one"));
	}
}
