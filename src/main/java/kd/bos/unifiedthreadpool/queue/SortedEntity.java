/*
 * Groups the task-type names that share one Priority, with a task counter and a round-robin cursor
 * over those names. currentIndex hands out list positions in turn and wraps back to 0.
 * removeTypeMapping resets the cursor after a removal, and addTypeMapping ignores a name already
 * present.
 */
package kd.bos.unifiedthreadpool.queue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.unifiedthreadpool.tasktype.Priority;

/**
 * 排序实体
 **/
public class SortedEntity
{
    /**
     * 级别
     */
    private Priority priority;
    /**
     * 任务数
     */
    private volatile AtomicInteger taskCount;
    /**
     * 下标
     */
    private volatile AtomicInteger index;
    /**
     * 任务类型集合
     */
    private List<String> typeMapping;

    public SortedEntity(Priority priority)
    {
        this.priority = priority;
        this.taskCount = new AtomicInteger(0);
        this.index = new AtomicInteger(0);
        this.typeMapping = new ArrayList<>(16);
    }

    public Priority getPriority()
    {
        return priority;
    }

    public int currentIndex()
    {
        // Returns the value before the update, so with three names successive calls give 0, 1, 2,
        // 0, 1 and so on.
        return index.getAndUpdate(current -> current == typeMapping.size() - 1 ? 0 : current + 1);
    }

    public boolean removeTypeMapping(String taskType)
    {
        Iterator<String> iterator = typeMapping.iterator();

        boolean ret = false;
        while (iterator.hasNext())
        {
            String type = iterator.next();
            if (type.equals(taskType))
            {
                iterator.remove();
                ret = true;
                // The list just shrank, so the cursor goes back to 0 rather than staying at a
                // position that may now be past the end.
                index.set(0);
                break;
            }
        }
        return ret;
    }

    public void addTypeMapping(String taskType)
    {
        // Keeps each name at most once, so a repeated add does not give that type extra turns in
        // currentIndex.
        if (!typeMapping.contains(taskType))
        {
            typeMapping.add(taskType);
        }
    }

    public void incTaskCount()
    {
        taskCount.getAndIncrement();
    }

    public void decTaskCount()
    {
        taskCount.getAndDecrement();
    }

    public int getTaskCount()
    {
        return taskCount.get();
    }

    /**
     * Returns the live list, not a copy; adding or removing through it changes the range that
     * currentIndex cycles over.
     */
    public List<String> getTypeMapping()
    {
        return typeMapping;
    }

}
