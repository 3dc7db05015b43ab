/*
 * Runs a daemon thread that writes queued messages to object output streams. Each queue entry
 * pairs a stream with a message and is written as the message type, an int, followed by its
 * contents object. Callers add entries under the queue's own monitor. The thread waits on a
 * separate lock, waking when flush notifies it or after 200 ms, and then drains the whole queue in
 * one pass.
 */
package nu.pelbenia.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class QueuedSender extends Thread
{
    // TODO: add interface to communicate with queue - possibly terminate run
    private Object lock = new Object();
    private List queue;
    private ObjectOutputStream stream;
    private boolean run = true;
    /**
     * Wait timeout in milliseconds: without a flush, new entries are still picked up within this
     * time.
     */
    private long WAIT = 200;
    private int scount = 0;

    public QueuedSender()
    {
        this(null, new LinkedList());
    }

    public QueuedSender(ObjectOutputStream stream)
    {
        this(stream, new LinkedList());
    }

    /**
     * The queue is locked on its own monitor, so other code sharing this list must synchronize on
     * it too.
     */
    public QueuedSender(ObjectOutputStream stream, List queue)
    {
        this.stream = stream;
        this.queue = queue;
        setDaemon(true);
        setName("QSender");
    }

    @Override
    public void run()
    {
        try
        {
            while (run)
            {
                // The size check runs outside the queue lock; the timed wait makes up for a missed
                // notify.
                while (run && (queue.size() == 0))
                {
                    synchronized (lock)
                    {
                        // returns early if someone notifies
                        lock.wait(WAIT);
                    }
                }

                QueueItem item = null;
                scount++;

                // The whole batch is written while the queue monitor is held, so enqueue calls
                // block until the drain ends.
                synchronized (queue)
                {
                    while (queue.size() > 0)
                    {
                        item = (QueueItem) queue.remove(0);

                        try
                        {
                            // A reader must read the int type before the contents object, in this
                            // order.
                            item.stream.writeInt(item.message.getType());
                            item.stream.writeObject(item.message.getContents());
                        }
                        catch (IOException ioe)
                        {
                            // The failing item is already removed; the thrown exception ends the
                            // thread, and the finally block clears run.
                            throw new RuntimeException(ioe.toString());
                        }
                    }
                }

                item = null;
            }
        }
        catch (InterruptedException ie)
        {
            run = false;
        }
        finally
        {
            run = false; // in case of throwable
        }
    }

    /**
     * A thread in the wait loop leaves it and still drains whatever is queued once before the
     * outer loop ends.
     */
    public void halt()
    {
        run = false;
        flush();
    }

    /**
     * A non-Message element fails its cast before anything is added, so none of the batch is
     * queued.
     */
    public void enqueueAll(ObjectOutputStream stream, Object[] messages)
    {
        QueueItem[] items = new QueueItem[messages.length];

        for (int i = 0; i < messages.length; i++)
            items[i] = new QueueItem(stream, (Message) messages[i]);

        synchronized (queue)
        {
            queue.addAll(Arrays.asList(items));
        }
    }

    public void enqueueAll(Object[] streams, Message message)
    {
        QueueItem[] items = new QueueItem[streams.length];

        for (int i = 0; i < streams.length; i++)
            items[i] = new QueueItem((ObjectOutputStream) streams[i], message);

        synchronized (queue)
        {
            queue.addAll(Arrays.asList(items));
        }
    }

    public void enqueue(ObjectOutputStream stream, Message message)
    {
        synchronized (queue)
        {
            queue.add(new QueueItem(stream, message));
        }
    }

    /**
     * Throws when built with the no-argument constructor, which stores no stream.
     */
    public void enqueue(Message message)
    {
        if (stream == null)
            throw new IllegalStateException("Need an ObjectOutputStream to send to.");

        enqueue(stream, message);
    }

    /**
     * Notify the sending thread that there is new data in the queue
     * for sending.
     *
     */
    public void flush()
    {
        synchronized (lock)
        {
            lock.notify();
        }
    }

    /**
     * Inner class used to store the queued messages.
     *
     *
     */
    private static class QueueItem
    {
        ObjectOutputStream stream;
        Message message;

        public QueueItem(ObjectOutputStream stream, Message message)
        {
            this.stream = stream;
            this.message = message;
        }
    }
}
