package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

/**
 * The handler for rejected task.
 *
 */
public interface PoolRejectedExecutionHandler {
    /**
     * Method that may be invoked by a
     * {@link ThreadPoolExecutor} when
     * {@link ThreadPoolExecutor#execute execute} cannot
     * accept a task.  This may occur when the pool has reached the max and overflow thread pool size
     * and the task queue has filled up the max queue size and the specified object times out when the
     * task is placed in the task queue.
     *
     */
    void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
