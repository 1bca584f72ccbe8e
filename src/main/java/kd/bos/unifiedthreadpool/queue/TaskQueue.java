/*
 * Holds the pool's waiting tasks grouped by task type and chooses the next one to run. Each
 * FullTaskType keeps its own tasks. Types are also listed by name in one SortedEntity per
 * priority, and each entity counts the waiting tasks of its types, so poll can skip an empty
 * priority without asking each type. Every public method is synchronized, and each path that adds
 * or takes a task adjusts its entity's count. removeTaskType and setPriority move or drop that
 * count together with the type.
 */
package kd.bos.unifiedthreadpool.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.unifiedthreadpool.tasktype.FullTaskType;
import kd.bos.unifiedthreadpool.tasktype.Priority;

/**
 * 线程池的任务队列：每种任务类型一个队列，取任务时优先级从高到低，同一优先级的类型轮流取
 **/
public class TaskQueue
{
    /**
     * 任务类型，按名称
     */
    private final Map<String, FullTaskType> taskTypes = new HashMap<>(16);
    /**
     * 每个优先级一个排序实体，最高的在前
     */
    private final TreeMap<Priority, SortedEntity> sortedEntities = new TreeMap<>(Comparator.reverseOrder());

    public TaskQueue(List<FullTaskType> fullTaskTypeList)
    {
        // Within one priority, the types are listed in the order given here.
        fullTaskTypeList.forEach(this::addTaskType);
    }

    public synchronized void addTaskType(FullTaskType fullTaskType)
    {
        // A name already present is replaced in the map but gets a second mapping in its entity,
        // so callers must not add a name twice.
        taskTypes.put(fullTaskType.getName(), fullTaskType);
        addMapping(fullTaskType);
    }

    /**
     * Takes the type out of dispatch and hands back the tasks that were waiting in it.
     */
    public synchronized List<Runnable> removeTaskType(FullTaskType fullTaskType)
    {
        taskTypes.remove(fullTaskType.getName());
        // removeMapping reads the type's size to lower the entity's count, so it must run before
        // drainTo empties the type. Otherwise the count would stay above the real number of
        // waiting tasks and poll would keep scanning that priority.
        removeMapping(fullTaskType);
        List<Runnable> waiting = new ArrayList<>(fullTaskType.size());
        fullTaskType.drainTo(waiting);
        return waiting;
    }

    /**
     * Moves the type, with its waiting tasks, to the sorted entity of the new priority.
     */
    public synchronized void setPriority(FullTaskType fullTaskType, Priority priority)
    {
        // The entity is found by the old priority, so the priority may only change between removal
        // and re-adding. For example, a type with 3 waiting tasks moved from TWO to TEN lowers
        // TWO's count by 3 and raises TEN's by 3.
        removeMapping(fullTaskType);
        fullTaskType.setPriority(priority);
        addMapping(fullTaskType);
    }

    public synchronized FullTaskType getTaskType(String name)
    {
        return taskTypes.get(name);
    }

    /**
     * Every task type, highest priority first.
     */
    public synchronized Collection<FullTaskType> getAllTaskType()
    {
        // The TreeMap's reverse order gives the highest priority first, e.g. SEVEN, FIVE, THREE,
        // ONE. A new list is returned, so the executor can remove types while looping over it.
        List<FullTaskType> types = new ArrayList<>(taskTypes.size());
        for (SortedEntity entity : sortedEntities.values())
        {
            entity.getTypeMapping().forEach(name -> types.add(taskTypes.get(name)));
        }
        return types;
    }

    public synchronized boolean offer(FullTaskType fullTaskType, Runnable task)
    {
        if (fullTaskType.offer(task))
        {
            // The count rises only when the type accepted the task. On false nothing changes, and
            // the executor then tries an overflow thread or rejects.
            sortedEntities.get(fullTaskType.getPriority()).incTaskCount();
            return true;
        }
        return false;
    }

    /**
     * The next task: highest priority first, the types of one priority in turn, skipping a type at
     * its thread limit. Null when no task can run now.
     */
    public synchronized Runnable poll()
    {
        for (SortedEntity entity : sortedEntities.values())
        {
            if (entity.getTaskCount() == 0)
            {
                continue;
            }
            // Each type of the priority is tried at most once per call, with currentIndex choosing
            // the name each time. Two TWO types holding two tasks each yield a, b, a, b over four
            // polls. If every type gives null, the loop falls through to lower priorities.
            for (int i = 0; i < entity.getTypeMapping().size(); i++)
            {
                String name = entity.getTypeMapping().get(entity.currentIndex());
                Runnable task = taskTypes.get(name).getTask();
                if (task != null)
                {
                    entity.decTaskCount();
                    return task;
                }
            }
        }
        // The calling worker then waits on the executor's condition until it is signalled.
        return null;
    }

    /**
     * Drops the oldest waiting task of the type.
     */
    public synchronized void pollTask(FullTaskType fullTaskType)
    {
        if (fullTaskType.pollTask() != null)
        {
            // The count is lowered only when a task was actually removed; an empty type leaves it
            // alone.
            sortedEntities.get(fullTaskType.getPriority()).decTaskCount();
        }
    }

    /**
     * All waiting tasks.
     */
    public synchronized int size()
    {
        // This sums entity counts rather than type sizes, and the two agree only while every add
        // and take goes through this class.
        int size = 0;
        for (SortedEntity entity : sortedEntities.values())
        {
            size += entity.getTaskCount();
        }
        return size;
    }

    private void addMapping(FullTaskType fullTaskType)
    {
        // The first type of a priority creates its entity. Tasks the type already holds are
        // counted one per pass, which matters when setPriority re-adds a type with waiting tasks.
        SortedEntity entity = sortedEntities.computeIfAbsent(fullTaskType.getPriority(), SortedEntity::new);
        entity.addTypeMapping(fullTaskType.getName());
        for (int i = fullTaskType.size(); i > 0; i--)
        {
            entity.incTaskCount();
        }
    }

    private void removeMapping(FullTaskType fullTaskType)
    {
        // An entity left with no types stays in the map, and poll skips it while its count is 0.
        SortedEntity entity = sortedEntities.get(fullTaskType.getPriority());
        entity.removeTypeMapping(fullTaskType.getName());
        for (int i = fullTaskType.size(); i > 0; i--)
        {
            entity.decTaskCount();
        }
    }
}
