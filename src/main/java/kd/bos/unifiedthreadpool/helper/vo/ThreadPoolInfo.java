/*
 * Bundles a point-in-time description of one thread pool for reporting: where it runs, its
 * configured and current thread counts, task totals and load, plus one TaskTypeInfo per task type.
 * Like TaskTypeInfo it is a mutable bean whose accessors store and return fields unchanged, so
 * every figure is filled in by the caller and nothing is derived or cross-checked here.
 */
package kd.bos.unifiedthreadpool.helper.vo;

import java.util.List;

import kd.bos.unifiedthreadpool.utils.TimeUnit;

public class ThreadPoolInfo {
    
    private String poolName;
    
    private String cloudId;
    
    private String cloudDes;
    
    private String appName;
    
    private String ipPort;
    
    private int minThreadNum;
    
    private int maxThreadNum;
    
    private int activeThreadNum;
    
    /**
     * The overflow counts are kept apart from minThreadNum and maxThreadNum, and no relation
     * between any of them is enforced here.
     */
    private int overflowThreadNum;
    
    private int maxOverflowThreadNum;
    
    private int currentThreadNum;
    
    private long executedTotalCount;
    
    private long rejectedTotalCount;
    
    private int waitingTaskCount;
    
    /**
     * The number alone has no scale; it is read together with threadIdeTimeUnit, which is the
     * project's own TimeUnit type rather than the java.util.concurrent one, and that unit stays
     * null until set.
     */
    private long threadIdeTime;
    
    private TimeUnit threadIdeTimeUnit;
    
    /**
     * Set independently of taskTypeList, so nothing keeps it equal to that list's size; a caller
     * that fills both must keep them consistent.
     */
    private int taskTypeNum;
    
    /**
     * A double with no stated range; no ratio is computed in this class, so its scale is whatever
     * the filling code uses.
     */
    private double threadLoad;
    
    /**
     * Has no access modifier, so code in this package can read or replace it directly as well as
     * through the accessors; it is null until set.
     */
    List<TaskTypeInfo> taskTypeList;

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudDes() {
        return cloudDes;
    }

    public void setCloudDes(String cloudDes) {
        this.cloudDes = cloudDes;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIpPort() {
        return ipPort;
    }

    public void setIpPort(String ipPort) {
        this.ipPort = ipPort;
    }

    public int getMinThreadNum() {
        return minThreadNum;
    }

    public void setMinThreadNum(int minThreadNum) {
        this.minThreadNum = minThreadNum;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public int getActiveThreadNum() {
        return activeThreadNum;
    }

    public void setActiveThreadNum(int activeThreadNum) {
        this.activeThreadNum = activeThreadNum;
    }

    public int getOverflowThreadNum() {
        return overflowThreadNum;
    }

    public void setOverflowThreadNum(int overflowThreadNum) {
        this.overflowThreadNum = overflowThreadNum;
    }

    public int getMaxOverflowThreadNum() {
        return maxOverflowThreadNum;
    }

    public void setMaxOverflowThreadNum(int maxOverflowThreadNum) {
        this.maxOverflowThreadNum = maxOverflowThreadNum;
    }

    public int getCurrentThreadNum() {
        return currentThreadNum;
    }

    public void setCurrentThreadNum(int currentThreadNum) {
        this.currentThreadNum = currentThreadNum;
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

    public int getWaitingTaskCount() {
        return waitingTaskCount;
    }

    public void setWaitingTaskCount(int waitingTaskCount) {
        this.waitingTaskCount = waitingTaskCount;
    }

    public long getThreadIdeTime() {
        return threadIdeTime;
    }

    public void setThreadIdeTime(long threadIdeTime) {
        this.threadIdeTime = threadIdeTime;
    }

    public TimeUnit getThreadIdeTimeUnit() {
        return threadIdeTimeUnit;
    }

    public void setThreadIdeTimeUnit(TimeUnit threadIdeTimeUnit) {
        this.threadIdeTimeUnit = threadIdeTimeUnit;
    }

    public int getTaskTypeNum() {
        return taskTypeNum;
    }

    public void setTaskTypeNum(int taskTypeNum) {
        this.taskTypeNum = taskTypeNum;
    }

    public double getThreadLoad() {
        return threadLoad;
    }

    public void setThreadLoad(double threadLoad) {
        this.threadLoad = threadLoad;
    }

    public List<TaskTypeInfo> getTaskTypeList() {
        return taskTypeList;
    }

    /**
     * Stores the given list reference as is, so later changes the caller makes to that list show
     * up in this object, and passing null is accepted.
     */
    public void setTaskTypeList(List<TaskTypeInfo> taskTypeList) {
        this.taskTypeList = taskTypeList;
    }
    
}
