/*
 * Reads and reconfigures the pools registered in ThreadPoolManager. The read methods turn each
 * ThreadPoolExecutor into a ThreadPoolInfo through newForInfo, copying strategy limits, live
 * counters and per-task-type statistics. setThreadPoolConfig goes the other way: it rebuilds a
 * ThreadPoolStrategyImpl and its FullTaskType list from a ThreadPoolInfo and passes the validated
 * strategy to ThreadPoolManager.changeThreadPoolStrategy. In both directions, a task type's
 * maxThreadLimit text holds a rate for RATE limits and a thread count otherwise.
 */
package kd.bos.unifiedthreadpool.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.ThreadPoolStrategyException;
import kd.bos.unifiedthreadpool.helper.vo.TaskTypeInfo;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.unifiedthreadpool.tasktype.FullTaskType;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * Thread pool helper. This helper has the following functions :
 * 1.Get information about all thread pool in the current node.
 * 2.Obtain the thread pool for the specified party.
 * 3.Delete the thread pool for the specified party.
 * 4.Change the policy of the thread pool of the specified party.
 *
 */
public class ThreadPoolHelper {

    /**
     * Get thread pool info according the region and poolName.
     *
     * @param cloudId
     * @param poolName
     * @return
     */
    public static ThreadPoolInfo getThreadPoolInfo(final String cloudId, final String poolName) {
        // The pool must exist. ThreadPoolManager.getExecutor calls delegate() on the lookup
        // result, so an unknown region/name pair throws NullPointerException.
        ThreadPoolExecutor executor = ThreadPoolManager.getExecutor(cloudId, poolName);
        return newForInfo(executor);
    }

    /**
     * Delete specified thread pool.
     *
     * @param region
     * @param poolName
     * @return
     */
    public static boolean removeThreadPool(String region, String poolName){
        // Returns true only when a registry entry was removed. This call just drops the map entry
        // and does not shut the executor down.
        return ThreadPoolManager.removeThreadPool(region, poolName);
    }

    /**
     * Gets the information for all thread pools.
     */
    public static List<ThreadPoolInfo> getAllThreadPoolInfo() {
        // The list follows ConcurrentHashMap iteration order, not registration order.
        List<ThreadPoolExecutor> executors = ThreadPoolManager.getAllExecutor();
        List<ThreadPoolInfo> infoList = new ArrayList<>(executors.size());
        for(ThreadPoolExecutor executor:executors){
            infoList.add(newForInfo(executor));
        }
        return infoList;
    }

    /**
     * Change the policy for the specified thread pool.
     *
     * @param poolConfig
     */
    public static void setThreadPoolConfig(ThreadPoolInfo poolConfig) {
        String cloudId = poolConfig.getCloudId();
        String poolName = poolConfig.getPoolName();
        // An unknown pool is rejected with POOL_NOT_CREATED before any of the supplied values are
        // parsed.
        if(!ThreadPoolManager.exist(cloudId, poolName)){
            throw new ThreadPoolStrategyException(PoolErrorCode.POOL_NOT_CREATED,
                    "Region:[" + cloudId + "] poolName:[" + poolName
                            + "] The thread pool has not been created!");
        }

        // Only thread counts and idle minutes are taken from the info here; the task types are
        // attached below.
        ThreadPoolStrategyImpl strategy = ThreadPoolStrategyImpl.build()
                .setMinThreadNum(poolConfig.getMinThreadNum())
                .setMaxThreadNum(poolConfig.getMaxThreadNum())
                .setOverflowThreadNum(poolConfig.getOverflowThreadNum())
                .setThreadIdeMinutes(poolConfig.getThreadIdeTime())
                ;

        List<TaskTypeInfo> typeInfoList = poolConfig.getTaskTypeList();
        // An absent or empty task type list is rejected before any FullTaskType is built.
        if(typeInfoList == null || typeInfoList.size() == 0){
            throw new ThreadPoolStrategyException(PoolErrorCode.ILLEGAL_TASK_TYPE,
                    " taskTypeList cannot be empty!");
        }

        List<FullTaskType> typeList = new ArrayList<>(typeInfoList.size());

        for(TaskTypeInfo typeInfo:typeInfoList){
            // The limit type code chooses how the maxThreadLimit text is parsed below.
            ThreadLimitedModel limitType = ThreadLimitedModel.getTaskLimitEnum(typeInfo.getLimitType());

            boolean isRate = ThreadLimitedModel.RATE == limitType;

            String maxThreadLimit = typeInfo.getMaxThreadLimit();
            // For example, RATE with "0.5" gives rate 0.5 and maxNum 0, while a count limit of "8"
            // gives rate 0 and maxNum 8. Text that is not numeric throws NumberFormatException
            // before the pool is touched.
            float rate = isRate ? Float.parseFloat(maxThreadLimit) : 0.0f;
            int maxNum = isRate ? 0 : Integer.parseInt(maxThreadLimit);
            FullTaskType type = FullTaskType.build()
                    .setName(typeInfo.getTaskName())
                    .setPriority(Priority.getByLevel(typeInfo.getPriority()))
                    .setLimitType(limitType)
                    .setMaxThreadRate(rate)
                    .setMaxThreadNum(maxNum)
                    .setTaskQueueMaxSize(typeInfo.getTaskQueueMaxSize())
                    .setImmutable(typeInfo.isImmutable())
                    .setCanRun(typeInfo.isCanRun())
                    ;
            typeList.add(type);
        }

        // validate runs on the complete strategy, with its task types attached, before the
        // strategy reaches the live pool.
        strategy.setFullTaskTypeList(typeList);
        strategy.validate();

        // Dynamically change the strategy of the thread pool.
        ThreadPoolManager.changeThreadPoolStrategy(cloudId,
                poolName, strategy);
    }


    private static ThreadPoolInfo newForInfo(ThreadPoolExecutor executor){
        ThreadPoolInfo info = new ThreadPoolInfo();
        ThreadPoolStrategyImpl strategy = executor.getStrategy();
        info.setPoolName(executor.getPoolName());
        info.setCloudId(executor.getRegion());
        info.setCloudDes(executor.getDescription());
        int maxThreadNum = strategy.getMaxThreadNum();
        int currentThreadNum = executor.getPoolSize();
        // Threads beyond the core maximum are counted as overflow threads: a pool size of 12 with
        // a max of 10 gives 2, and a pool size of 8 gives 0.
        int overflowThreadNum = currentThreadNum > maxThreadNum ? currentThreadNum - maxThreadNum : 0;

        int activeCount = executor.getActiveCount();
        long completedCount = executor.getCompletedTaskCount();
        // Each counter is read separately from a running pool, so together they are not one atomic
        // snapshot.
        int waitingCount = executor.getQueue().size();

        // Load is active threads over max threads, rounded up to two places: 7 of 10 gives 0.7,
        // and 1 of 3 (0.333…) gives 0.34. A max of 0 gives an infinite or NaN ratio, which
        // BigDecimal.valueOf rejects with NumberFormatException.
        double load = (double)activeCount/maxThreadNum;
        BigDecimal bg = BigDecimal.valueOf(load).setScale(2, RoundingMode.UP);
        load = bg.doubleValue();
        info.setMinThreadNum(strategy.getMinThreadNum());
        info.setMaxThreadNum(strategy.getMaxThreadNum());
        info.setCurrentThreadNum(currentThreadNum);
        info.setOverflowThreadNum(overflowThreadNum);
        info.setMaxOverflowThreadNum(strategy.getOverflowThreadNum());

        info.setActiveThreadNum(activeCount);
        info.setWaitingTaskCount(waitingCount);
        info.setExecutedTotalCount(completedCount);
        info.setRejectedTotalCount(executor.getRejectedTaskCount());

        info.setThreadIdeTime(strategy.getThreadIdeMinutes());
        info.setThreadLoad(load);

        // Adds the task type information.
        Collection<FullTaskType> typeList = executor.getQueue().getAllTaskType();
        info.setTaskTypeNum(typeList.size());

        List<TaskTypeInfo> typeInfoList = new ArrayList<>(typeList.size());

        for(FullTaskType type:typeList){
            ThreadLimitedModel limitType = type.getLimitType();
            // This encoding is the inverse of the parsing in setThreadPoolConfig, so a returned
            // info can be edited and fed back in.
            String maxThreadLimit = ThreadLimitedModel.RATE == limitType ?
                    String.valueOf(type.getMaxThreadRate()) : String.valueOf(type.getMaxThreadNum());
            TaskTypeInfo tti = new TaskTypeInfo();
            tti.setTaskName(type.getName());
            tti.setLimitType(type.getLimitType().getType());
            tti.setMaxThreadLimit(maxThreadLimit);
            tti.setTaskQueueMaxSize(type.getTaskQueueMaxSize());
            tti.setPriority(type.getPriority().getLevel());

            tti.setRejectedTotalCount(type.getRejectedTotalCount());
            tti.setExecutedTotalCount(type.getExecutedTotalCount());
            tti.setActiveThreadCount(type.getActiveThreadCount());
            tti.setWaitingTaskCount(type.getQueueSize());
            tti.setExecuteAvgMilliTime(type.getExecuteAvgMilliTime());
            tti.setInQueueAvgMilliTime(type.getInQueueAvgMilliTime());
            tti.setImmutable(type.isImmutable());
            tti.setCanRun(type.isCanRun());
            typeInfoList.add(tti);
        }
        info.setTaskTypeList(typeInfoList);
        return info;
    }

}
