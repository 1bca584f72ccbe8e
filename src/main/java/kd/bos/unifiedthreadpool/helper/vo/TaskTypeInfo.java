/*
 * Carries a per-task-type snapshot of queue limits, counters and timing averages as a plain
 * mutable bean, and instances are collected into the list held by ThreadPoolInfo. Nothing here
 * computes or checks a value: each getter returns exactly what its setter last stored, and an
 * unset field keeps the Java default of 0, false or null.
 */
package kd.bos.unifiedthreadpool.helper.vo;

public class TaskTypeInfo {
    
    private String taskName;
    
    private int priority;
    
    private int taskQueueMaxSize;
    
    /**
     * Only stored; no value of this int is interpreted within this class.
     */
    private int limitType;
    
    /**
     * Held as a String, unlike the int limits beside it, so it is copied as given with no parsing
     * or range check, and it stays null until set.
     */
    private String maxThreadLimit;
    
    /**
     * The two totals are long counters, while the thread and waiting counts below are int.
     */
    private long executedTotalCount;
    
    private long rejectedTotalCount;
    
    //当前活动线程数
    private int activeThreadCount;
    
    private int waitingTaskCount;
    
    /**
     * Both averages are whole milliseconds in a long, so whoever fills them in must round away any
     * fraction.
     */
    private long executeAvgMilliTime;
    
    private long inQueueAvgMilliTime;
    
    /**
     * These two flags have no effect inside this class, and both start as false.
     */
    private boolean immutable;

    private boolean canRun;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }

    public void setTaskQueueMaxSize(int taskQueueMaxSize) {
        this.taskQueueMaxSize = taskQueueMaxSize;
    }

    public int getLimitType() {
        return limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public String getMaxThreadLimit() {
        return maxThreadLimit;
    }

    public void setMaxThreadLimit(String maxThreadLimit) {
        this.maxThreadLimit = maxThreadLimit;
    }

    public long getExecutedTotalCount() {
        return executedTotalCount;
    }

    public void setExecutedTotalCount(long executedTotalCount) {
        this.executedTotalCount = executedTotalCount;
    }

    public long getRejectedTotalCount() {
        return rejectedTotalCount;
    }

    public void setRejectedTotalCount(long rejectedTotalCount) {
        this.rejectedTotalCount = rejectedTotalCount;
    }

    public int getActiveThreadCount() {
        return activeThreadCount;
    }

    public void setActiveThreadCount(int activeThreadCount) {
        this.activeThreadCount = activeThreadCount;
    }

    public int getWaitingTaskCount() {
        return waitingTaskCount;
    }

    public void setWaitingTaskCount(int waitingTaskCount) {
        this.waitingTaskCount = waitingTaskCount;
    }

    public long getExecuteAvgMilliTime() {
        return executeAvgMilliTime;
    }

    public void setExecuteAvgMilliTime(long executeAvgMilliTime) {
        this.executeAvgMilliTime = executeAvgMilliTime;
    }
    
    public long getInQueueAvgMilliTime() {
        return inQueueAvgMilliTime;
    }

    public void setInQueueAvgMilliTime(long inQueueAvgMilliTime) {
        this.inQueueAvgMilliTime = inQueueAvgMilliTime;
    }

    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    public boolean isCanRun() {
        return canRun;
    }

    public void setCanRun(boolean canRun) {
        this.canRun = canRun;
    }
}
