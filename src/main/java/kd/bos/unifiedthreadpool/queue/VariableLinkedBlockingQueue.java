package kd.bos.unifiedthreadpool.queue;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * 容量可变的先进先出队列，线程安全
 **/
public class VariableLinkedBlockingQueue<E>
{
    private final Deque<E> items = new ArrayDeque<>();
    private int capacity;

    public VariableLinkedBlockingQueue(int capacity)
    {
        this.capacity = capacity;
    }

    /**
     * Tasks already waiting stay, even when there are more of them than the new capacity.
     */
    public synchronized void setCapacity(int capacity)
    {
        this.capacity = capacity;
    }

    /**
     * Returns false without queuing when the queue is full.
     */
    public synchronized boolean offer(E e)
    {
        return items.size() < capacity && items.offer(e);
    }

    public synchronized E poll()
    {
        return items.poll();
    }

    public synchronized boolean remove(Object o)
    {
        return items.remove(o);
    }

    public synchronized int drainTo(Collection<? super E> c)
    {
        int count = items.size();
        c.addAll(items);
        items.clear();
        return count;
    }

    public synchronized int size()
    {
        return items.size();
    }
}
