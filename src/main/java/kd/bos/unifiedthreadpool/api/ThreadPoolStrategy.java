package kd.bos.unifiedthreadpool.api;

import java.util.List;

import kd.bos.unifiedthreadpool.tasktype.TaskType;

/**
 * ThreadPool Strategy
 *
 */
public interface ThreadPoolStrategy {

    /**
     * Set the minimum number of core threads of the thread pool.
     * @param minThreadNum
     * @return
     */
    ThreadPoolStrategy setMinThreadNum(int minThreadNum);

    /**
     * Set the maximum number of core threads in the thread pool.
     * @param maxThreadNum
     * @return
     */
    ThreadPoolStrategy setMaxThreadNum(int maxThreadNum);

    /**
     * Set the maximum number of threads in the overflow pool.
     * @param overflowThreadNum
     * @return
     */
    ThreadPoolStrategy setOverflowThreadNum(int overflowThreadNum);

    /**
     * Set the idle overflow threads to be recycled after few minutes.
     * @param threadIdeMinutes
     * @return
     */
    ThreadPoolStrategy setThreadIdeMinutes(long threadIdeMinutes);

    /**
     * Set the rejected handler.
     * @param handler
     * @return
     */
    ThreadPoolStrategy setRejectedExecutionHandler(
            PoolRejectedExecutionHandler handler);

    /**
     * Registers several task types at once and returns this strategy for chaining.
     */
    ThreadPoolStrategy register(List<TaskType> taskTypes);

    /**
     * Registers a single task type and returns this strategy for chaining.
     */
    ThreadPoolStrategy register(TaskType taskType);

    /**
     * Checks the configured values. ThreadPoolFactory calls it only after the region and pool name
     * are set.
     */
    boolean validate();
}
