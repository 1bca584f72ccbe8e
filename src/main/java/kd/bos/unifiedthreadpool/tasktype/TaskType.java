/*
 * Plain description of a task type: a name, a priority, a thread-limit mode with its value (a
 * count or a rate), a queue size, and immutable and canRun flags. Defaults are NUMBER mode with
 * value 2 and a queue of 1000, and canRun starts false here. Setters return this so calls can be
 * chained.
 */
package kd.bos.unifiedthreadpool.tasktype;

/**
 * 任务的基础类型
 *
 * @cloudModule pthreadpools
 **/
public class TaskType
{
    /**
     * 任务类型名称
     */
    protected String name;
    /**
     * 优先级
     */
    protected Priority priority;
    /**
     * 线程限制模式
     */
    protected ThreadLimitedModel threadLimitedModel = ThreadLimitedModel.NUMBER;
    /**
     * 线程限制值（数量或占比）
     */
    protected Object threadLimitedValue = 2;
    /**
     * 任务队列的最大值
     */
    protected int taskQueueMaxSize = 1000;
    /**
     * 任务类型是否允许修改
     */
    protected boolean immutable;
    /**
     * 任务类型是否可以执行
     */
    protected boolean canRun;

    public TaskType()
    {

    }

    public TaskType(String name, Priority priority)
    {
        this.name = name;
        this.priority = priority;
    }

    /**
     * The generic value is stored as Object. In NUMBER mode FullTaskType.newTaskTypeFor casts it
     * to Integer, and in RATE mode it parses the value's string form as a float. The closing
     * setMaxThreadLimit call writes the same two fields again.
     */
    public <T> TaskType(String name, Priority priority, ThreadLimitedModel threadLimitedModel, T threadLimitedValue, int taskQueueMaxSize)
    {
        this.name = name;
        this.priority = priority;
        this.threadLimitedModel = threadLimitedModel;
        this.threadLimitedValue = threadLimitedValue;
        this.taskQueueMaxSize = taskQueueMaxSize;
        setMaxThreadLimit(threadLimitedValue, threadLimitedModel);
    }

    public String getName()
    {
        return name;
    }

    public TaskType setName(String name)
    {
        this.name = name;
        return this;
    }

    public Priority getPriority()
    {
        return priority;
    }

    public TaskType setPriority(Priority priority)
    {
        this.priority = priority;
        return this;
    }

    public int getTaskQueueMaxSize()
    {
        return taskQueueMaxSize;
    }

    public ThreadLimitedModel getThreadLimitedModel()
    {
        return threadLimitedModel;
    }

    public Object getThreadLimitedValue()
    {
        return threadLimitedValue;
    }

    public TaskType setTaskQueueMaxSize(int taskQueueMaxSize)
    {
        this.taskQueueMaxSize = taskQueueMaxSize;
        return this;
    }

    /**
     * Sets mode and value as a pair, so a single call changes both together.
     */
    public <T> TaskType setMaxThreadLimit(T threadLimitedValue, ThreadLimitedModel threadLimitedModel)
    {
        this.threadLimitedModel = threadLimitedModel;
        this.threadLimitedValue = threadLimitedValue;
        return this;
    }

    public boolean isImmutable()
    {
        return this.immutable;
    }

    public TaskType setImmutable(boolean immutable)
    {
        this.immutable = immutable;
        return this;
    }

    public boolean isCanRun()
    {
        return this.canRun;
    }

    public TaskType setCanRun(boolean canRun)
    {
        this.canRun = canRun;
        return this;
    }
}
