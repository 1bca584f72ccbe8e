/*
 * Runtime state of one task type: its own bounded task queue, a thread limit, run and delete
 * flags, and counters for executed and rejected tasks and for total execution and queueing time.
 * newTaskTypeFor builds one from a plain TaskType, and convert turns it back into one. offer
 * accepts a task only while the type can run and is not deleted. getTask and canSubmit compare the
 * active-thread count, which only incrementActiveThreadCount and decrementActiveThreadCount
 * change, with maxThreadNum. The averages divide the time totals by the executed count.
 */
package kd.bos.unifiedthreadpool.tasktype;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.unifiedthreadpool.queue.VariableLinkedBlockingQueue;

/**
 * 线程池里面的每种类型
 *
 * @cloudModule pthreadpools
 **/
public class FullTaskType extends TaskType
{
    /**
     * Static, so one flag per thread is shared by every instance. An unset flag reads as false in
     * isFromQueue, and removeQueueTag removes the entry rather than storing false.
     */
    private static ThreadLocal<Boolean> fromQueue = new ThreadLocal<>();

    public boolean isFromQueue()
    {
        Boolean b = fromQueue.get();
        return b != null ? b.booleanValue() : false;
    }

    public void setQueueTag()
    {
        fromQueue.set(true);
    }

    public void removeQueueTag()
    {
        fromQueue.remove();
    }
    /**
     * 任务类型是否已经被删除
     */
    private volatile AtomicBoolean delFlag = new AtomicBoolean(false);
    /**
     * 活跃线程数
     */
    private volatile AtomicInteger activeThreadCount = new AtomicInteger(0);
    /**
     * 任务队列
     */
    private VariableLinkedBlockingQueue<Runnable> taskQueue = new VariableLinkedBlockingQueue<>(1000);
    /**
     * 执行总数
     */
    private volatile AtomicLong executedTotalCount = new AtomicLong(0);
    /**
     * 拒绝数量
     */
    private volatile AtomicLong rejectedTotalCount = new AtomicLong(0);
    /**
     * 执行总毫秒时间
     */
    private volatile AtomicLong executedTotalMilliTime = new AtomicLong(0);
    /**
     * 入队总毫秒时间
     */
    private volatile AtomicLong inQueueTotalMilliTime = new AtomicLong(0);
    /**
     * 最大线程数
     */
    private int maxThreadNum = 2;
    /**
     * 最大的线程占比
     */
    private float maxThreadRate;
    /**
     * 本类型是否能运行
     */
    private boolean canRun = true;

    /**
     * Separate from the inherited priority field. getPriority and setPriority here read and write
     * only this field.
     */
    private Priority priority;

    /**
     * Private, so instances come only from build or newTaskTypeFor.
     */
    private FullTaskType()
    {
    }

    public boolean isDeleted()
    {
        return delFlag.get();
    }

    public void delete()
    {
        delFlag.set(true);
    }

    public int size()
    {
        return taskQueue.size();
    }

    @Override
    public int getTaskQueueMaxSize()
    {
        return this.taskQueueMaxSize;
    }

    @Override
    public FullTaskType setTaskQueueMaxSize(int taskQueueMaxSize)
    {
        // The size goes both into the inherited field, which getTaskQueueMaxSize and convert read,
        // and into the live queue below; the queue's capacity starts at 1000.
        this.taskQueueMaxSize = taskQueueMaxSize;
        //更改队列最大存储量
        this.taskQueue.setCapacity(taskQueueMaxSize);
        return this;
    }


    /**
     * Reads the same inherited field as getThreadLimitedModel; setLimitType writes it.
     */
    public ThreadLimitedModel getLimitType()
    {
        return this.threadLimitedModel;
    }

    public FullTaskType setLimitType(ThreadLimitedModel limitType)
    {
        this.threadLimitedModel = limitType;
        return this;
    }

    public float getMaxThreadRate()
    {
        return this.maxThreadRate;
    }

    public FullTaskType setMaxThreadRate(float maxThreadRate)
    {
        this.maxThreadRate = maxThreadRate;
        return this;
    }

    public int getMaxThreadNum()
    {
        return this.maxThreadNum;
    }

    public FullTaskType setMaxThreadNum(int maxThreadNum)
    {
        this.maxThreadNum = maxThreadNum;
        return this;
    }


    @Override
    public Priority getPriority()
    {
        return this.priority;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public FullTaskType setName(String name)
    {
        this.name = name;
        return this;
    }

    @Override
    public boolean isCanRun()
    {
        return this.canRun;
    }

    @Override
    public FullTaskType setCanRun(boolean canRun)
    {
        this.canRun = canRun;
        return this;
    }

    @Override
    public boolean isImmutable()
    {
        return this.immutable;
    }

    @Override
    public FullTaskType setImmutable(boolean immutable)
    {
        this.immutable = immutable;
        return this;
    }

    @Override
    public FullTaskType setPriority(Priority priority)
    {
        this.priority = priority;
        return this;
    }

    public static FullTaskType build()
    {
        return new FullTaskType();
    }

    /**
     * Copies name, priority, queue size, limit mode and immutable. canRun is not copied, so the
     * new type keeps its own default of true even when the source's canRun is false.
     */
    public static FullTaskType newTaskTypeFor(TaskType taskType)
    {
        FullTaskType fullTaskType = FullTaskType.build().setName(taskType.getName())
                .setPriority(taskType.getPriority())
                .setTaskQueueMaxSize(taskType.getTaskQueueMaxSize())
                .setLimitType(taskType.getThreadLimitedModel())
                .setImmutable(taskType.isImmutable());

        // In NUMBER mode the value is cast to Integer, so any other type throws
        // ClassCastException. Any other mode parses the value's string form as a float, so 0.5 and
        // "0.5" both give 0.5f, and maxThreadNum stays at 2.
        boolean isNum = ThreadLimitedModel.NUMBER == taskType.getThreadLimitedModel();
        if (isNum)
        {
            fullTaskType.setMaxThreadNum((Integer) taskType.getThreadLimitedValue());
        }
        else
        {
            fullTaskType.setMaxThreadRate(Float.parseFloat(String.valueOf(taskType.getThreadLimitedValue())));
        }
        return fullTaskType;
    }

    /**
     * Builds a plain TaskType from this type's values, with the thread limit in force (the rate or
     * the count), and copies over canRun and immutable.
     */
    public static TaskType convert(FullTaskType fullTaskType)
    {
        // The cast to Object keeps the ternary from promoting the int to float, so RATE passes a
        // boxed Float and NUMBER passes a boxed Integer; for example, 3 stays Integer 3 and does
        // not become 3.0f.
        TaskType taskType =
                new TaskType(fullTaskType.getName(), fullTaskType.getPriority(),
                        fullTaskType.getThreadLimitedModel(), ThreadLimitedModel.RATE == fullTaskType.getLimitType()
                        ? (Object) fullTaskType.getMaxThreadRate() : fullTaskType.getMaxThreadNum(),
                        fullTaskType.getTaskQueueMaxSize()
                );
        // The constructor takes neither flag, so both are set afterwards.
        taskType.setCanRun(fullTaskType.isCanRun());
        taskType.setImmutable(fullTaskType.isImmutable());
        return taskType;
    }

    public boolean offer(Runnable runnable)
    {
        // A paused or deleted type refuses the task and returns false, the same result as a full
        // queue.
        if (isCanRun() && !isDeleted())
        {
            return taskQueue.offer(runnable);
        }
        return false;
    }

    public boolean remove(Runnable runnable)
    {
        return taskQueue.remove(runnable);
    }

    public int drainTo(Collection<Runnable> c)
    {
        return taskQueue.drainTo(c);
    }

    public void incrementExecutedTotalCount()
    {
        executedTotalCount.incrementAndGet();
    }

    public void incrementRejectedTotalCount()
    {
        rejectedTotalCount.incrementAndGet();
    }

    /**
     * Each increment needs a matching decrement, or getTask and canSubmit keep comparing a count
     * that is too high or too low with maxThreadNum.
     */
    public void decrementActiveThreadCount()
    {
        activeThreadCount.decrementAndGet();
    }

    public void incrementActiveThreadCount()
    {
        activeThreadCount.incrementAndGet();
    }


    public void addExecutedTotalMilliTime(long milliTime)
    {
        executedTotalMilliTime.addAndGet(milliTime);
    }

    public void addInQueueTotalMilliTime(long milliTime)
    {
        inQueueTotalMilliTime.addAndGet(milliTime);
    }

    public Runnable getTask()
    {
        // Null means either that the limit is reached or that the queue is empty; with
        // maxThreadNum 2 and two active threads it returns null even while tasks wait.
        if (activeThreadCount.get() < maxThreadNum)
        {
            return taskQueue.poll();
        }
        return null;
    }

    /**
     * The same limit test as getTask, without taking a task from the queue.
     */
    public boolean canSubmit()
    {
        return activeThreadCount.get() < maxThreadNum;
    }

    /**
     * Takes the head of the queue whatever the active-thread count.
     */
    public Runnable pollTask()
    {
        return taskQueue.poll();
    }

    public long getRejectedTotalCount()
    {
        return rejectedTotalCount.get();
    }

    public long getExecutedTotalCount()
    {
        return executedTotalCount.get();
    }

    public int getActiveThreadCount()
    {
        return activeThreadCount.get();
    }

    public int getQueueSize()
    {
        return taskQueue.size();
    }

    public long getExecuteAvgMilliTime()
    {
        // Truncating integer mean: 1000 ms over 3 executed tasks gives 333. It returns 0 before
        // any task has run, which avoids dividing by zero.
        return getExecutedTotalCount() == 0 ? 0 : executedTotalMilliTime.get() / getExecutedTotalCount();
    }

    public long getInQueueAvgMilliTime()
    {
        // Divides by the executed count, not by a count of queued tasks, and uses the same zero
        // guard.
        return getExecutedTotalCount() == 0 ? 0 : inQueueTotalMilliTime.get() / getExecutedTotalCount();
    }

}
